/*
 * Links LDA documents back to granted projects by file name, filling in each document's year and
 * project ID and rebuilding the project-to-document index p2iMap. updateProjectInfo treats every
 * entry of a directory as a serialized LDAModelEngine. It updates the engine's training set and
 * then its test set, and writes the engine back over the same file. updateDocumentProjectInfo does
 * the matching for one Documents set.
 */
package csdc.topic.service;

import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.entity.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentService {

    @Autowired
    LdaProjectService ldaProjectService;

    /**
     * path must name a directory. Each file is reopened for writing in place, so a failure during
     * writeObject leaves that file truncated.
     */
    public void updateProjectInfo(String path) throws IOException, ClassNotFoundException {
        File file = new File(path);
        File[] files = file.listFiles();
        for (File file1 : files) {
            // read object file
            LDAModelEngine modelEngine;
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file1))) {
                modelEngine = (LDAModelEngine) objectInputStream.readObject();
            }
            // Called on both sets before updateDocumentProjectInfo looks names up in their d2iMap.
            modelEngine.getTrainSet().constructDocument2IndexMap();
            modelEngine.getTestSet().constructDocument2IndexMap();
            // update project info
            updateDocumentProjectInfo(modelEngine.getTrainSet());
            updateDocumentProjectInfo(modelEngine.getTestSet());
            // rewrite object file
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file1))) {
                objectOutputStream.writeObject(modelEngine);
            }
            System.out.println(file1.getName());
        }
    }

    public void updateDocumentProjectInfo(Documents documents) throws IOException, ClassNotFoundException {
        // read projects list
        List<Project> projects = ldaProjectService.findGrantedProjects();

        List<Documents.Document> docs = documents.docs;
        // construct project to document map
        documents.p2iMap = new HashMap<>();
        for (Project project : projects) {
            String name = project.getCfile();
            if (name != null) {
                // Only the last path segment of cfile plus .txt is matched, so docs/2012/abc
                // becomes abc.txt. When two projects resolve to the same name, the first in query
                // order claims the document and the second is skipped.
                String[] array = name.split("/");
                name = array[array.length - 1] + ".txt";
                Integer index = documents.d2iMap.get(name);
                // 有些在d2i中找不到
                // a document already linked to this project stays in the rebuilt map
                if (index != null && (docs.get(index).getProjectId() == null
                        || project.getId().equals(docs.get(index).getProjectId()))) {
                    docs.get(index).setYear(project.getYear());
                    docs.get(index).setProjectId(project.getId());
                    documents.p2iMap.put(project.getId(), index);
                }
            }
        }
    }
}
