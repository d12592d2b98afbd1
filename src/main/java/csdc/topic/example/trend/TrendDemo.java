/*
 * Loads a serialized LDAModelEngine and asks TrendService for the overall topic trends, limited to
 * a count taken from the arguments. For each topic it prints the label and total weight, then the
 * weight and the project count for each year.
 */
package csdc.topic.example.trend;

import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.json.JTopicTrend;
import csdc.topic.service.TrendService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Trend实验
 */
public class TrendDemo {

    /**
     * args: a saved LDAModelEngine file whose documents are linked to projects, and the number of
     * topics to print, heaviest first.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        LDAModelEngine engine;
        // try-with-resources closes the stream once the engine is read; a file holding another
        // class fails the cast with ClassCastException.
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(args[0]))) {
            engine = (LDAModelEngine) objectInputStream.readObject();
        }
        // A second argument that is not a number makes parseInt throw NumberFormatException.
        new TrendService().topicTrendOverall(Integer.parseInt(args[1]), engine).getTopicTrends()
                .forEach(TrendDemo::printTrend);
    }

    private static void printTrend(JTopicTrend topicTrend) {
        List<Integer> years = new ArrayList<>();
        // Fixed span 2006 through 2017 inclusive, twelve years.
        for (int y = 2006; y < 2018; ++y) {
            years.add(y);
        }
        System.out.println(topicTrend.getTopic().getLabel());
        System.out.println(topicTrend.getWeight());
        // A year missing from a map prints 0.0 weight or 0 projects instead of being skipped.
        years.forEach(year ->
                System.out.println(year + " " + topicTrend.getYearWeight().getOrDefault(year, 0.0)));
        years.forEach(year ->
                System.out.println(year + " " + topicTrend.getYearProjectCount().getOrDefault(year, 0)));
        System.out.println();
    }
}
