/*
 * Trains and checks the LDA samplers over a shared synthetic corpus that is read once for the
 * whole class. It holds 24 training texts and 6 held-out texts, cycling over three themes. The
 * engine tests run a training method; assertTrained then checks that the kept model has the lowest
 * score among the candidates tried and that its distributions are normalized. assertCounts
 * rebuilds the counts from the assignments z and compares them. Other tests drive GraphLDA,
 * GibbsSynLDA and NaiveGraphLDA directly through their package-visible fields, so the class must
 * stay in the model package.
 */
package csdc.nlp.lda.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csdc.nlp.lda.util.ModelParameters;
import csdc.nlp.lda.util.RandomSGenerator;
import csdc.nlp.lda.util.SimilarityMatrixNormalizer;
import csdc.nlp.lda.util.SynSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LDAModelEngineTest {

    @TempDir
    static Path dir;
    static Documents train, test;

    @BeforeAll
    static void corpus() throws IOException {
        // Texts 0 to 23 give eight per theme and 24 to 29 give two per theme. Each generator is
        // seeded with the first index, so both corpora come out the same on every run.
        train = Fixtures.read(Fixtures.corpus(dir.resolve("train"), 0, 24));
        test = Fixtures.read(Fixtures.corpus(dir.resolve("test"), 24, 30));
    }

    /**
     * The distinct K values of the engine's score records; repeated K collapse in the set.
     */
    private static Set<Integer> triedK(LDAModelEngine engine) {
        return Arrays.stream(engine.getScoreRecords()).map(LDAModelEngine.ScoreRecord::getK).collect(Collectors.toSet());
    }

    // the chosen model is one of those tried, with the lowest score, and its distributions sum to 1
    private static void assertTrained(LDAModelEngine engine) {
        AbstractSamplingLDA lda = engine.getLda();
        assertTrue(triedK(engine).contains(lda.getK()));
        assertEquals(engine.getModelScore().getK(), lda.getK());
        // compareTo at most 0 against every record means the chosen score is a minimum of those
        // tried. Every record also needs a perplexity above 1 and a positive variance.
        for (LDAModelEngine.ScoreRecord record : engine.getScoreRecords()) {
            assertTrue(record.getPerplexity() > 1 && record.getVariance() > 0);
            assertTrue(engine.getModelScore().compareTo(record) <= 0);
        }
        // Each phi row is (nkt + beta) / (nktSum + V * beta) over V terms, so it sums to 1
        // whatever the counts, up to rounding.
        for (double[] row : lda.getPhi()) {
            assertEquals(1, Arrays.stream(row).sum(), 1e-9);
        }
        // Theta has one row per training document; only the first row's sum is checked.
        double[][] theta = lda.getTheta();
        assertEquals(train.docs.size(), theta.length);
        assertEquals(1, Arrays.stream(theta[0]).sum(), 1e-9);
    }

    // the counts agree with z, and mTopics, which the alias and graph samplers read, holds the topics of each document
    private static void assertCounts(AbstractSamplingLDA lda) {
        // nktSum is rebuilt by adding up each document's topic histogram taken from z, so any
        // count that drifted from the assignments shows up.
        int[] nktSum = new int[lda.K];
        for (int m = 0; m < lda.M; m++) {
            int[] nmk = new int[lda.K];
            Arrays.stream(lda.z[m]).forEach(k -> nmk[k]++);
            assertArrayEquals(nmk, lda.nmk[m]);
            // GibbsSynLDA is exempt from the mTopics check. The other samplers must drop a topic
            // from the set as soon as its count in the document reaches 0.
            if (!(lda instanceof GibbsSynLDA)) {
                assertEquals(IntStream.range(0, lda.K).filter(k -> nmk[k] > 0).boxed().collect(Collectors.toSet()),
                        lda.mTopics[m]);
            }
            IntStream.range(0, lda.K).forEach(k -> nktSum[k] += nmk[k]);
        }
        assertArrayEquals(nktSum, lda.nktSum);
        // Only the grand total of nkt is compared, not each cell.
        assertEquals(IntStream.of(nktSum).sum(), Arrays.stream(lda.nkt).flatMapToInt(IntStream::of).sum());
    }

    @Test
    void trainAliasLdaChoosesKAndSurvivesSerialization() throws IOException, ClassNotFoundException {
        LDAModelEngine engine = new LDAModelEngine(train, test);
        engine.trainAliasLda();

        assertTrained(engine);
        // eight candidates and eight around the best, less those already tried
        assertTrue(engine.getScoreRecords().length > 8);
        assertCounts(engine.getLda());

        // The whole engine goes through Java serialization and back, so everything reachable from
        // it, the model's counts and stored alias samples included, must be Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(engine);
        }
        LDAModelEngine read = (LDAModelEngine) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // assertArrayEquals on double[][] compares every element exactly, so phi must come back
        // bit for bit from the restored counts.
        assertArrayEquals(engine.getLda().getPhi(), read.getLda().getPhi());
        assertEquals(engine.getScoreRecords().length, read.getScoreRecords().length);
        // the read model samples on
        read.getLda().inferenceModel(read.getTrainSet(), 95);
        // Sweeps from index 95 up to the configured iteration count, after which the deserialized
        // z and counts must still agree.
        assertCounts(read.getLda());
    }

    @Test
    void trainGraphLdaWithRandomAndNormalizedSimilarities() throws IOException {
        int V = train.i2wList.size();
        LDAModelEngine engine = new LDAModelEngine(train, test);
        // GraphLDA is trained first on random similarity maps sized to the vocabulary,
        // unnormalized.
        engine.trainGraphLda(RandomSGenerator.randomS(V, 3));
        assertTrained(engine);

        Map<Integer, Double>[] S = RandomSGenerator.randomS(V, 4);
        // The second run normalizes fresh maps with SimilarityMatrixNormalizer and hands them to a
        // new engine.
        SimilarityMatrixNormalizer.normalize(V, 0.8, S);
        engine = new LDAModelEngine(train, test);
        engine.trainGraphLda(S);
        assertTrained(engine);
    }

    @Test
    void trainGibbsSynLdaWithTheSynonymFile() throws IOException {
        LDAModelEngine engine = new LDAModelEngine(train, test);
        // new SynSet(train) reads the synonym file at PathConfig.SimilarityWordsPath, so this test
        // needs that data file.
        engine.trainGibbsSynLDA(new SynSet(train));

        assertTrained(engine);
        // Exactly the eight candidates 10 to 80 are tried for this sampler, with no extra K around
        // the best.
        assertEquals(Set.of(10, 20, 30, 40, 50, 60, 70, 80), triedK(engine));
        assertCounts(engine.getLda());
    }

    @Test
    void graphLdaGivesTopicsAbsentFromTheDocumentNoPdwWeight() throws IOException {
        // next to documents of thirty words, a document of one word holds a single topic
        Path folder = Fixtures.corpus(dir.resolve("graph"), 0, 3);
        // In a one-token document, sampleTopicZ removes the only token before drawing, so the
        // document briefly holds no topics.
        Files.write(folder.resolve("one.txt"), "经济".getBytes(UTF_8));
        Documents documents = Fixtures.read(folder);
        ModelParameters parameters = new ModelParameters();
        parameters.topicNum = 3;
        GraphLDA lda = new GraphLDA(parameters, RandomSGenerator.randomS(documents.i2wList.size(), 3));
        lda.initializeModel(documents);

        // Two sweeps are run by hand instead of inferenceModel, so the document's topics can be
        // copied before each token is sampled; the copy still holds the token's old topic.
        for (int i = 0; i < 2; i++) {
            for (int m = 0; m < lda.M; m++) {
                for (int n = 0; n < lda.doc[m].length; n++) {
                    Set<Integer> topics = new HashSet<>(lda.mTopics[m]);
                    lda.sampleTopicZ(m, n);
                    for (int k = 0; k < lda.K; k++) {
                        // pdwS from the last draw may be nonzero only on topics the document held
                        // before that draw.
                        assertTrue(topics.contains(k) || lda.pdwS[k] == 0);
                    }
                }
            }
        }
    }

    @Test
    void gibbsSynLdaGivesWordsWithoutSynonymsGroupsPastTheSynonymLines() throws IOException {
        // the synonym lines stand past the vocabulary size
        StringBuilder lines = new StringBuilder();
        // One hundred filler lines of words outside the vocabulary push the real synonym lines to
        // indexes 100 and 101.
        for (int i = 0; i < 100; i++) {
            lines.append("Zz").append(i).append("= 词").append(i).append('\n');
        }
        lines.append("Da01= 经济 增长\nDa02= 经济 市场 金融\n");
        SynSet synSet = Fixtures.synSet(train, dir.resolve("synonyms.txt"), lines.toString());
        // 经济 is on both lines, so w2c lists both line indexes in file order.
        assertEquals(List.of(100, 101), synSet.w2c.get(train.w2iMap.get("经济")));
        ModelParameters parameters = new ModelParameters();
        parameters.topicNum = 3;
        // 20 sweeps keep the test short.
        parameters.iteration = 20;
        GibbsSynLDA lda = new GibbsSynLDA(parameters, synSet);

        lda.initializeModel(train);
        lda.inferenceModel(train, 0);

        Set<Integer> synonymWords = Set.of("经济", "增长", "市场", "金融").stream().map(train.w2iMap::get).collect(Collectors.toSet());
        for (int m = 0; m < lda.M; m++) {
            for (int n = 0; n < lda.doc[m].length; n++) {
                int group = lda.doc_group[m][n];
                // A token's group is 100 or 101 exactly when its word is one of the four synonym
                // words; no other word's token lands in those two groups.
                assertEquals(synonymWords.contains(lda.doc[m][n]), group == 100 || group == 101);
            }
        }
        assertCounts(lda);
    }

    @Test
    void updateModelKTrainsOnlyNewK() throws IOException {
        LDAModelEngine engine = new LDAModelEngine(train, test);
        engine.trainGibbsSynLDA(new SynSet(train));

        // 10 was tried by the earlier training and is not repeated; 15 and 25 are new and join the
        // records, which stay ordered by K.
        engine.updateModelK(new int[]{10, 15, 25});

        int[] ks = Arrays.stream(engine.getScoreRecords()).mapToInt(LDAModelEngine.ScoreRecord::getK).toArray();
        // Ten records: the eight from training plus 15 and 25.
        assertArrayEquals(new int[]{10, 15, 20, 25, 30, 40, 50, 60, 70, 80}, ks);
        assertTrained(engine);
    }

    @Test
    void naiveGraphLdaTrains() {
        ModelParameters parameters = new ModelParameters();
        parameters.topicNum = 3;
        int V = train.i2wList.size();
        Map<Integer, Double>[] S = RandomSGenerator.randomS(V, 3);
        // The model is built directly with normalized random similarities, without an engine or
        // candidate K.
        SimilarityMatrixNormalizer.normalize(V, 0.5, S);
        NaiveGraphLDA lda = new NaiveGraphLDA(parameters, S);

        lda.initializeModel(train);
        lda.inferenceModel(train, 0);

        assertCounts(lda);
        for (double[] row : lda.getPhi()) {
            assertEquals(1, Arrays.stream(row).sum(), 1e-9);
        }
        // After sampling, all three topics still occur among the assignments.
        assertEquals(new HashSet<>(List.of(0, 1, 2)), Arrays.stream(lda.z).flatMapToInt(IntStream::of).boxed().collect(Collectors.toSet()));
    }
}
