/*
 * Checks the evaluation measures on inputs small enough to work out by hand. The measures are
 * held-out perplexity, topic variance, coherence, NPMI and PMI over a three-document corpus,
 * reading of assignment files, and label ranking from a PMI matrix. Models with chosen counts come
 * from Fixtures.model, so each expected value follows directly from those counts.
 */
package csdc.nlp.lda.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csdc.nlp.lda.util.ModelFileReader;
import csdc.nlp.lda.util.TopicCoherenceMeasure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

class EvaluationTest {

    @TempDir
    Path dir;

    // a: 经济 市场, b: 经济 法律, c: 市场
    private Documents threeDocuments() throws IOException {
        // The three texts hold five tokens in all and are read from the test's own temporary
        // folder.
        Files.write(dir.resolve("a.txt"), "经济 市场".getBytes(UTF_8));
        Files.write(dir.resolve("b.txt"), "经济 法律".getBytes(UTF_8));
        Files.write(dir.resolve("c.txt"), "市场".getBytes(UTF_8));
        return Fixtures.read(dir);
    }

    @Test
    void perplexityLeavesTheModelCountsAsTheyWere() throws IOException {
        // Twelve training texts, four per theme, and three held-out texts, one per theme, each set
        // from its own seeded generator.
        Documents train = Fixtures.read(Fixtures.corpus(dir.resolve("train"), 0, 12));
        Documents test = Fixtures.read(Fixtures.corpus(dir.resolve("test"), 12, 15));
        AliasLDA lda = Fixtures.trained(train);
        // Each row is cloned, since cloning only the outer array would share rows with the model
        // and hide any change.
        int[][] nkt = Arrays.stream(lda.getNkt()).map(int[]::clone).toArray(int[][]::new);
        int[] nktSum = lda.getNktSum().clone();

        // Perplexity must fall between 1 and the vocabulary size, and the evaluator must leave the
        // model's topic-term counts and their sums as it found them.
        double perplexity = new LeftToRightEvaluator(lda, false).perplexity(test, train, 5);

        assertTrue(perplexity > 1 && perplexity < train.i2wList.size(), "perplexity " + perplexity);
        assertArrayEquals(nkt, lda.getNkt());
        assertArrayEquals(nktSum, lda.getNktSum());
    }

    @Test
    void varianceIsZeroForEqualTopicsAndGrowsWithTheirDistance() {
        // One document with one token in each topic, so only the topic-term rows differ between
        // the three models.
        int[][] nmk = {{1, 1}};
        double equal = new VarianceEvaluator(Fixtures.model(new int[][]{{5, 5}, {5, 5}}, nmk)).variance();
        double near = new VarianceEvaluator(Fixtures.model(new int[][]{{6, 4}, {4, 6}}, nmk)).variance();
        // Equal rows give 0, and rows of 6 and 4 lie closer together than rows of 10 and 0, so
        // their variance is smaller.
        double far = new VarianceEvaluator(Fixtures.model(new int[][]{{10, 0}, {0, 10}}, nmk)).variance();

        assertEquals(0, equal, 1e-12);
        assertTrue(0 < near && near < far);
    }

    @Test
    void coherenceAndNpmiOfTopWords() throws IOException {
        Documents documents = threeDocuments();
        int economy = documents.w2iMap.get("经济"), market = documents.w2iMap.get("市场"), law = documents.w2iMap.get("法律");
        List<Integer>[] topWords = new List[]{List.of(economy, market), List.of(law, economy)};

        TopicCoherenceMeasure coherence = new TopicCoherenceMeasure(documents.docs);
        // 经济 in 2 documents, with 市场 in 1; 法律 in 1, with 经济 in 1
        assertEquals(Math.log(2.0 / 3), coherence.calculateCofTopic(topWords[0]), 1e-12);
        // The average over the two topics is log(2/3)/2, so the second topic, 法律 then 经济, scores
        // 0.
        assertEquals(Math.log(2.0 / 3) / 2, coherence.calculateAverageCofTopics(topWords), 1e-12);

        // 市场 and 经济 meet in 1 of 3 documents, each is 2 of 5 tokens; 法律 (1 token) and 经济 meet in 1
        double npmiMarket = (Math.log(1.0 / 3 / 2 * 5 / 2 * 5) + 0.2) / (Math.log(3) + 0.2);
        double npmiLaw = (Math.log(1.0 / 3 / 1 * 5 / 2 * 5) + 0.2) / (Math.log(3) + 0.2);
        assertEquals(npmiMarket, new NPMI(new List[]{topWords[0]}, documents).averageNPMI(), 1e-12);
        // 法律 and 市场 never meet and score -1; the sum is averaged over the topics
        assertEquals((npmiMarket + npmiLaw - 1 + npmiLaw) / 2,
                new NPMI(new List[]{List.of(economy, market, law), topWords[1]}, documents).averageNPMI(), 1e-12);
    }

    @Test
    void pmiOfWordsAndCollocations() throws IOException {
        Documents documents = threeDocuments();
        int economy = documents.w2iMap.get("经济"), market = documents.w2iMap.get("市场"), law = documents.w2iMap.get("法律");

        // The two bigrams are the same words in both orders and become the matrix columns in list
        // order.
        INDArray pmi = new PMI(documents, List.of(new Bigram(economy, market), new Bigram(market, economy))).getPmi();

        // Rows follow the three-word vocabulary and columns the two bigrams.
        assertArrayEquals(new long[]{3, 2}, pmi.shape());
        // 经济 市场 is in 1 document of 3, 1 of 2 adjacent pairs; 经济 is 2 of 5 tokens; both meet in 1 document, plus one
        assertEquals(Math.log(2.0 / 3 / 1 * 2 / 2 * 5), pmi.getDouble(economy, 0), 1e-5);
        // Rows are indexed by term id, so each lookup goes through w2iMap rather than a fixed
        // position.
        assertEquals(Math.log(1.0 / 3 / 1 * 2 / 1 * 5), pmi.getDouble(law, 0), 1e-5);
        // LabelRanker takes the matrix as PMI makes it
        AliasLDA lda = Fixtures.model(new int[][]{{9, 1, 1}, {1, 1, 9}}, new int[][]{{1, 1}});
        // Only the length is checked here; the ranking itself is tested with a chosen matrix
        // below.
        assertEquals(2, new LabelRanker(lda, pmi).getTopKOfTopic(0, 2).length);
    }

    @Test
    void readZOfTabSeparatedAssignments() throws IOException {
        Path file = dir.resolve("z.txt");
        // A blank line gives an empty list, and numbers after the prefix may have several digits.
        Files.write(file, "S:1\tS:2\tS:12\n\nS:3\n".getBytes(UTF_8));

        assertEquals(List.of(List.of(1, 2, 12), List.of(), List.of(3)), ModelFileReader.readZ(file.toFile()));
    }

    @Test
    void labelRankerPutsTheMostDiscriminativeLabelsFirst() {
        // Each topic puts almost all its mass on one word. A topic's score for a label is
        // therefore close to that word's row entry less half the label's column sum, as the score
        // comments show.
        AliasLDA lda = Fixtures.model(new int[][]{{1000, 0, 0}, {0, 1000, 0}, {0, 0, 1000}}, new int[][]{{1, 1, 1}});
        // rows are words, columns labels; the column sums are 5, 5, 3, 3
        INDArray pmi = Nd4j.create(new double[][]{{5, 1, 0, 3}, {0, 4, 1, 0}, {0, 0, 2, 0}});

        LabelRanker ranker = new LabelRanker(lda, pmi);

        // topic 0 scores about 5-2.5, 1-2.5, 0-1.5, 3-1.5
        assertArrayEquals(new int[]{0, 3}, ranker.getTopKOfTopic(0, 2));
        // topic 1 about -2.5, 1.5, -0.5, -1.5
        assertArrayEquals(new int[]{1, 2, 3, 0}, ranker.getTopKOfTopic(1, 4));
        // topic 2 about -2.5, -2.5, 0.5, -1.5
        assertArrayEquals(new int[]{2}, ranker.getTopKOfTopic(2, 1));
        // no more than the four labels
        assertArrayEquals(new int[]{1, 2, 3, 0}, ranker.getTopKOfTopic(1, 6));
        // topic 0 about 2, 1.5, 0, 0.5: the last label beats the third
        INDArray later = Nd4j.create(new double[][]{{4, 3, 0, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        assertArrayEquals(new int[]{0, 1, 3}, new LabelRanker(lda, later).getTopKOfTopic(0, 3));
    }
}
