package csdc.nlp.lda.model;

import csdc.nlp.lda.conf.PathConfig;
import csdc.nlp.lda.util.ModelParameters;
import csdc.nlp.lda.util.SynSet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Random;

/**
 * Test corpora and models with chosen counts.
 */
public class Fixtures {

    /**
     * Eight words per theme, matching random.nextInt(8) below.
     */
    static final String[][] THEMES = {
            {"经济", "增长", "市场", "金融", "投资", "货币", "economy", "finance"},
            {"教育", "学生", "教师", "课程", "学校", "教学", "education", "teacher"},
            {"法律", "法院", "审判", "司法", "律师", "宪法", "law", "court"}};

    /**
     * Writes texts from..to-1 as doc{i}.txt, text i on theme i % 3, with stop words and noise.
     */
    public static Path corpus(Path dir, int from, int to) throws IOException {
        Files.createDirectories(dir);
        // Seeded by from, so the same range always writes the same texts and training and test
        // texts differ.
        Random random = new Random(from);
        for (int i = from; i < to; i++) {
            // 我们的, the commas, " the " and " 2024 !" are noise that reading drops, leaving 30
            // theme words per text.
            StringBuilder text = new StringBuilder("我们的");
            for (int n = 0; n < 30; n++) {
                text.append(THEMES[i % 3][random.nextInt(8)]).append(n % 2 == 0 ? "，" : " the ");
            }
            Files.write(dir.resolve("doc" + i + ".txt"), (text + " 2024 !").getBytes("UTF-8"));
        }
        return dir;
    }

    public static Documents read(Path dir) {
        Documents documents = new Documents();
        documents.readDocs(dir.toString());
        return documents;
    }

    /**
     * The synonym sets of the documents read from these lines, written to file as GBK.
     */
    public static SynSet synSet(Documents documents, Path file, String lines) throws IOException {
        Files.write(file, lines.getBytes(Charset.forName("GBK")));
        // The static path is swapped only for this constructor and restored in finally, so later
        // tests read the shipped file.
        String shipped = PathConfig.SimilarityWordsPath;
        PathConfig.SimilarityWordsPath = file.toString();
        try {
            return new SynSet(documents);
        } finally {
            PathConfig.SimilarityWordsPath = shipped;
        }
    }

    /**
     * An Alias LDA model of three topics trained on the documents.
     */
    public static AliasLDA trained(Documents documents) {
        ModelParameters parameters = new ModelParameters();
        // Only the topic count is set; other parameters keep the ModelParameters defaults.
        parameters.topicNum = 3;
        AliasLDA lda = new AliasLDA(parameters);
        lda.initializeModel(documents);
        lda.inferenceModel(documents, 0);
        return lda;
    }

    /**
     * An Alias LDA model with these topic-term and document-topic counts.
     */
    public static AliasLDA model(int[][] nkt, int[][] nmk) {
        ModelParameters parameters = new ModelParameters();
        parameters.topicNum = nkt.length;
        AliasLDA lda = new AliasLDA(parameters);
        // Only counts are set: doc, z and mTopics stay null, so the model serves phi, theta and
        // counts but cannot sample.
        lda.V = nkt[0].length;
        lda.M = nmk.length;
        lda.nkt = nkt;
        lda.nktSum = new int[lda.K];
        // Totals are summed from the rows so phi and theta rows sum to 1.
        for (int k = 0; k < lda.K; k++) {
            for (int count : nkt[k]) {
                lda.nktSum[k] += count;
            }
        }
        lda.nmk = nmk;
        lda.nmkSum = new int[lda.M];
        for (int m = 0; m < lda.M; m++) {
            for (int count : nmk[m]) {
                lda.nmkSum[m] += count;
            }
        }
        return lda;
    }

    /**
     * An engine over d0 经济 市场 (project p0, 2010), d1 法律 法院 (p1, 2010) and d2 经济 法律 (p2, 2012),
     * whose topic 0 is on 经济 市场, topic 1 on 法律 法院, topic 2 on 经济 and 法律, and document m on topic m.
     */
    public static LDAModelEngine engine(Path dir) throws IOException {
        String[] texts = {"经济 市场", "法律 法院", "经济 法律"};
        int[] years = {2010, 2010, 2012};
        String[] words = {"经济", "市场", "法律", "法院"};
        int[][] counts = {{50, 40, 10, 0}, {10, 0, 60, 30}, {40, 10, 40, 10}};
        Files.createDirectories(dir);
        for (int m = 0; m < 3; m++) {
            Files.write(dir.resolve("d" + m + ".txt"), texts[m].getBytes("UTF-8"));
        }
        Documents documents = read(dir);
        // A fresh map holding only the three projects.
        documents.p2iMap = new HashMap<>();
        int[][] nkt = new int[3][4];
        int[][] nmk = new int[3][3];
        for (int m = 0; m < 3; m++) {
            // Reading order need not follow file names, so each document's index is looked up.
            int index = documents.d2iMap.get("d" + m + ".txt");
            documents.docs.get(index).setYear(years[m]);
            documents.docs.get(index).setProjectId("p" + m);
            documents.p2iMap.put("p" + m, index);
            // Document dm puts all of its 10 tokens on topic m.
            nmk[index][m] = 10;
            for (int w = 0; w < 4; w++) {
                // counts[m] gives 经济, 市场, 法律, 法院 in that order for topic m.
                nkt[m][documents.w2iMap.get(words[w])] = counts[m][w];
            }
        }
        // The same corpus serves as training and test set.
        LDAModelEngine engine = new LDAModelEngine(documents, documents);
        engine.setLda(model(nkt, nmk));
        return engine;
    }
}
