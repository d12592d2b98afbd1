/*
 * Ranks candidate labels per topic from a word-by-label PMI matrix and the model's topic-word
 * matrix. The constructor checks that the PMI rows match the vocabulary, multiplies phi by PMI
 * into a topic-by-label relevance matrix, then derives discriminative scores from it;
 * getTopKOfTopic reads one row of those scores.
 */
package csdc.nlp.lda.model;

import csdc.nlp.lda.util.HeapSelect;

import java.io.Serializable;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.jetbrains.annotations.NotNull;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

public class LabelRanker implements Serializable {

    private static final long serialVersionUID = 1L;
    int K, V, L;
    INDArray pmi, phi, relevanceScore, discriminativeScore;
    private static double MU = 1.;

    public LabelRanker(AbstractSamplingLDA lda, INDArray pmi) {
        this.K = lda.getK();
        this.V = lda.V;
        this.L = (int) pmi.size(1);
        if (V != pmi.size(0)) {
            throw new DimensionMismatchException(V, (int) pmi.size(0));
        }
        this.pmi = pmi;
        this.phi = Nd4j.create(lda.getPhi()).castTo(pmi.dataType());
        computeRelevanceScore();
        computeDiscriminativeScore();
    }

    public int[] getTopKOfTopic(int k, int topK) {
        Label[] labels = new Label[topK];
        HeapSelect<Label> heapSelect = new HeapSelect<>(labels);
        for (int l = 0; l < L; l++) {
            heapSelect.add(new Label(l, discriminativeScore.getDouble(k, l)));
        }
        heapSelect.sort();
        // with fewer than topK labels only the first L slots are filled
        int n = Math.min(topK, L);
        int[] rst = new int[n];
        for (int i = 0; i < n; i++) {
            rst[i] = labels[n - i - 1].label;
        }
        return rst;
    }

    private void computeRelevanceScore() {
        relevanceScore = phi.mmul(pmi);
    }

    /**
     * Each entry is relevance[k][l] minus MU/(K-1) times that label's relevance summed over all
     * topics, own row included; with K=3, MU=1 and a column of 2, 1, 0 the scores are 0.5, -0.5
     * and -1.5.
     */
    private void computeDiscriminativeScore() {
        discriminativeScore = relevanceScore.sum(true, 0).repeat(0, K).muli(-MU / (K - 1)).addi(relevanceScore);
    }

    private class Label implements Comparable<Label> {

        private int label;
        private double score;

        public Label(int label, double score) {
            this.label = label;
            this.score = score;
        }

        /**
         * A higher score compares as smaller, and signum keeps the result at -1, 0 or 1.
         */
        @Override
        public int compareTo(@NotNull Label o) {
            return (int) Math.signum(o.score - score);
        }
    }
}
