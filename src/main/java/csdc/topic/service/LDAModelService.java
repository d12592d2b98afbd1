package csdc.topic.service;

import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.LDAModelEngine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LDAModelService {
    @Autowired
    DocumentService documentService;

    /*
     * Add new projects corpus and old corpus to sLDA
     */
    public void updateModel(String path, LDAModelEngine engine, String outputPath)
            throws IOException, ClassNotFoundException {
        // update train set
        Documents docSet = engine.getTrainSet();
        // read new documents
        docSet.updateDocuments(path);
        // Project links must be refreshed after new documents are added so new indexes get their
        // project ids.
        documentService.updateDocumentProjectInfo(docSet);
        // update model
        engine.getLda().updateModel(docSet);
        // update model file
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(outputPath))) {
            objectOutputStream.writeObject(engine);
        }
    }
}
