/*
 * Checks three utilities in isolation. The alias sampler's draw frequencies must match the
 * distribution it was built from. The normalizer rewrites each similarity row in place. The
 * parameter reader overrides only the fields named in a tab-separated file.
 */
package csdc.nlp.lda.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void aliasSamplerDrawsFollowTheDistribution() {
        // The zero last entry must get almost no draws. With 200000 draws, a tolerance of 0.01 per
        // index leaves room for sampling noise.
        double[] distribution = {0.1, 0.2, 0.3, 0.4, 0.0};
        AliasSampler sampler = new AliasSampler(distribution);
        int draws = 200000;
        int[] counts = new int[distribution.length];
        for (int i = 0; i < draws; i++) {
            counts[sampler.generateSample()]++;
        }
        for (int i = 0; i < distribution.length; i++) {
            assertEquals(distribution[i], (double) counts[i] / draws, 0.01);
        }
    }

    @Test
    void normalizedRowsSumToOneWithLambdaOnTheNeighbours() {
        Map<Integer, Double>[] S = new HashMap[3];
        S[0] = new HashMap<>(Map.of(1, 2.0, 2, 6.0));
        S[1] = new HashMap<>(Map.of(0, 0.0, 1, 0.5));
        S[2] = new HashMap<>(Map.of(0, 1.0, 1, 0.0, 2, 0.7));

        // With lambda 0.8, each term keeps 1 - 0.8 = 0.2 for itself and spreads 0.8 over its
        // neighbours by weight. Row 0's neighbours sum to 2.0 + 6.0 = 8, so term 1 gets 0.8 * 2 /
        // 8 = 0.2 and term 2 gets 0.8 * 6 / 8 = 0.6.
        SimilarityMatrixNormalizer.normalize(3, 0.8, S);

        assertEquals(3, S[0].size());
        assertEquals(0.2, S[0].get(0), 1e-12);
        assertEquals(0.2, S[0].get(1), 1e-12);
        assertEquals(0.6, S[0].get(2), 1e-12);
        // no neighbour weight: all on the term itself, the zero neighbour dropped
        assertEquals(Map.of(1, 1.0), S[1]);
        // Row 2's own entry of 0.7 is replaced by 0.2, and term 0, its only nonzero neighbour,
        // takes the whole 0.8.
        assertEquals(0.2, S[2].get(2), 1e-12);
        assertEquals(0.8, S[2].get(0), 1e-12);
        assertEquals(2, S[2].size());
    }

    @Test
    void parametersAreReadFromTheFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("parameters.txt");
        Files.write(file, "alpha\t0.25\niteration\t7\ntopicNum\t12\n".getBytes(UTF_8));
        ModelParameters parameters = new ModelParameters();

        ModelParameters.getParametersFromFile(parameters, file.toString());

        assertEquals(0.25f, parameters.alpha);
        assertEquals(7, parameters.iteration);
        assertEquals(12, parameters.topicNum);
        // beta is not in the file, so it keeps the value a new ModelParameters starts with.
        assertEquals(0.1f, parameters.beta);
    }
}
