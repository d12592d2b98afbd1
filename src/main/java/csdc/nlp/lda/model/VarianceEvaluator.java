/*
 * Measures how spread out topics are: the mean squared Jensen-Shannon divergence of each
 * topic-word distribution from their per-word average, computed on first call and cached.
 */
package csdc.nlp.lda.model;

import csdc.nlp.lda.util.Divergence;

public class VarianceEvaluator {

    private int K, V;
    private double[][] phi;
    private double[] phiAvg;
    private Double variance = null;

    public VarianceEvaluator(AbstractSamplingLDA lda) {
        K = lda.getK();
        V = lda.getV();
        phi = lda.getPhi();
        phiAvg = new double[V];
        for (int v = 0; v < V; v++) {
            for (int k = 0; k < K; k++) {
                phiAvg[v] += phi[k][v];
            }
            // phiAvg[v] is the mean of phi[k][v] over all K topics.
            phiAvg[v] /= K;
        }
    }

    public double variance() {
        if (variance == null) {
            double var = 0;
            for (int k = 0; k < K; k++) {
                double js = Divergence.jensenShannonDivergence(phi[k], phiAvg);
                var += js * js;
            }
            var /= K;
            variance = var;
        }
        return variance;
    }

}
