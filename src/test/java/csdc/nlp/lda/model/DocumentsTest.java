/*
 * Tests reading a folder of texts into a Documents corpus, pruning its vocabulary, writing and
 * reading it as an object file, and adding files later. Each test writes small UTF-8 texts into a
 * fresh temporary folder. It then checks the vocabulary, each document's word ids, the per-term
 * counts and the token total.
 */
package csdc.nlp.lda.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentsTest {

    @TempDir
    Path dir;

    /**
     * Creates the folder first, so texts can go into subfolders.
     */
    private void write(Path folder, String name, String text) throws IOException {
        Files.createDirectories(folder);
        Files.write(folder.resolve(name), text.getBytes(UTF_8));
    }

    /**
     * Maps a document's ids back to words through d2iMap and i2wList, so tests can look documents
     * up by file name.
     */
    private List<String> words(Documents documents, String name) {
        return Arrays.stream(documents.docs.get(documents.d2iMap.get(name)).docWords)
                .map(documents.i2wList::get).collect(Collectors.toList());
    }

    @Test
    void readDocsDropsStopWordsAndNoiseAndCountsTerms() throws IOException {
        // Punctuation, English stop words, the number and tokens such as x1 are all expected to
        // drop out.
        write(dir, "a.txt", "我们的经济，市场和经济。The market of 2024 is x1 !");
        write(dir.resolve("sub"), "b.txt", "法律 law 市场");
        // b.txt sits in a subfolder, so reading must descend into it.
        Documents documents = Fixtures.read(dir);

        assertEquals(Set.of("经济", "市场", "market", "法律", "law"), Set.copyOf(documents.i2wList));
        documents.w2iMap.forEach((word, id) -> assertEquals(word, documents.i2wList.get(id)));
        assertEquals(List.of("经济", "市场", "经济", "market"), words(documents, "a.txt"));
        assertEquals(List.of("法律", "law", "市场"), words(documents, "b.txt"));
        // termCountMap counts tokens and termDocCountMap counts documents: 经济 occurs twice, both
        // times in a.txt, while 市场 occurs once in each file.
        assertEquals(2, documents.termCountMap.get("经济"));
        assertEquals(1, documents.termDocCountMap.get("经济"));
        assertEquals(2, documents.termDocCountMap.get("市场"));
        // 4 tokens in a.txt plus 3 in b.txt.
        assertEquals(7, documents.getNumTokens());
    }

    @Test
    void filterExtremeDropsRareAndCommonTermsAndReindexes() throws IOException {
        write(dir, "a.txt", "经济 市场 法律");
        write(dir, "b.txt", "经济 市场 教育");
        write(dir, "c.txt", "经济 法院 教育");
        Documents documents = Fixtures.read(dir);

        // Document counts out of 3 are 经济 3, 市场 2, 教育 2, 法律 1, 法院 1. Terms in fewer than 2
        // documents go, and so does 经济, whose share of 1.0 is above 0.9.
        documents.filterExtreme(2, 0.9);

        assertEquals(Set.of("市场", "教育"), Set.copyOf(documents.i2wList));
        // The two kept terms are renumbered 0 and 1, and every document's ids are rewritten to
        // match.
        assertEquals(Set.of(0, 1), Set.copyOf(documents.w2iMap.values()));
        documents.w2iMap.forEach((word, id) -> assertEquals(word, documents.i2wList.get(id)));
        assertEquals(List.of("市场"), words(documents, "a.txt"));
        assertEquals(List.of("市场", "教育"), words(documents, "b.txt"));
        assertEquals(List.of("教育"), words(documents, "c.txt"));
        // 1 + 2 + 1 tokens remain.
        assertEquals(4, documents.getNumTokens());
    }

    @Test
    void writeAndReadDocumentsKeepsTheCorpus() throws IOException, ClassNotFoundException {
        write(dir, "a.txt", "经济 市场 法律");
        write(dir, "b.txt", "经济 市场 教育");
        Documents documents = Fixtures.read(dir);
        String file = dir.resolve("docs.obj").toString();

        Documents.writeDocuments(documents, file);
        Documents read = Documents.readDocuments(file);

        // The read copy must keep vocabulary order and document indexes.
        assertEquals(documents.i2wList, read.i2wList);
        assertEquals(documents.d2iMap, read.d2iMap);
        assertEquals(words(documents, "b.txt"), words(read, "b.txt"));
        // the read corpus is rebuilt under its documents' names
        read.filterExtreme(1, 1.0);
        assertEquals(documents.d2iMap, read.d2iMap);
    }

    @Test
    void updateDocumentsAddsOnlyNewFilesAndNoNewTerms() throws IOException {
        write(dir.resolve("old"), "a.txt", "经济 市场");
        Documents documents = Fixtures.read(dir.resolve("old"));
        List<String> vocabulary = List.copyOf(documents.i2wList);
        // This a.txt shares its name with a document already read, so updateDocuments skips it and
        // only c.txt is added.
        write(dir.resolve("new"), "a.txt", "法律 法院");
        write(dir.resolve("new"), "c.txt", "经济 宪法 经济");

        documents.updateDocuments(dir.resolve("new").toString());

        assertEquals(2, documents.docs.size());
        // The vocabulary stays fixed: 宪法 in c.txt is dropped instead of getting a new id.
        assertEquals(vocabulary, documents.i2wList);
        assertEquals(List.of("经济", "市场"), words(documents, "a.txt"));
        assertEquals(List.of("经济", "经济"), words(documents, "c.txt"));
        // 1 from the old a.txt plus 2 from c.txt.
        assertEquals(3, documents.termCountMap.get("经济"));
        // a later rebuild keeps the added document
        documents.filterExtreme(1, 1.0);
        assertEquals(List.of("经济", "经济"), words(documents, "c.txt"));
    }
}
