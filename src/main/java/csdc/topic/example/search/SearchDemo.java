package csdc.topic.example.search;

import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.service.SearchService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class SearchDemo {

    /**
     * args: the query text, then saved LDAModelEngine files, one a discipline, each named after its
     * discipline (法学.model). Prints the ten best topics and projects for the text.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        Map<String, LDAModelEngine> engineMap = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            File file = new File(args[i]);
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file))) {
                engineMap.put(file.getName().split("\\.")[0], (LDAModelEngine) objectInputStream.readObject());
            }
        }
        SearchService searchService = new SearchService();
        searchService.searchTopicsByText(args[0], 10, engineMap).forEach(System.out::println);
        searchService.searchProjectsByText(args[0], 10, engineMap).forEach(System.out::println);
    }
}
