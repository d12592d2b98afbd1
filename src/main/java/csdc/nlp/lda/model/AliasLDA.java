package csdc.nlp.lda.model;

import csdc.nlp.lda.util.AliasSampler;
import csdc.nlp.lda.util.ModelParameters;

import java.io.Serializable;

/**
 * Alias LDA: a sparse document part over the topics of the document, and a word part drawn from
 * stale alias samples, corrected by a Metropolis-Hastings test. Only the drawn samples are kept,
 * so the model serializes without its alias tables.
 */
public class AliasLDA extends AbstractSamplingLDA implements Serializable {
    private static final long serialVersionUID = 1L;

    int[][] Sw; // K alias samples of qw for every term
    int[] unusedSampleCntOfSw;
    double[][] qw; // normalized word part of every term
    double[] Qw; // its mass

    public AliasLDA(ModelParameters modelParameters) {
        super(modelParameters, "alias");
    }

    @Override
    public void initializeModel(Documents docSet) {
        super.initializeModel(docSet);
        // The unused counts start at 0, so the first draw of each term builds its tables.
        Sw = new int[V][K];
        unusedSampleCntOfSw = new int[V];
        qw = new double[V][K];
        Qw = new double[V];
    }

    /**
     * The topic-word count of kTopic and term, as every part of the sampler reads it.
     */
    protected double calculateNkt(int kTopic, int term) {
        return nkt[kTopic][term];
    }

    @Override
    protected void sampleTopicZ(int m, int n) {
        int t = doc[m][n];
        int oldTopic = z[m][n];

        // The token's own assignment is taken out first, so both parts and the acceptance ratio
        // see the counts without it.
        nmk[m][oldTopic]--;
        nkt[oldTopic][t]--;
        nmkSum[m]--;
        nktSum[oldTopic]--;
        // mTopics holds only topics with a nonzero count, and the document part sums over just
        // these.
        if (nmk[m][oldTopic] == 0) {
            mTopics[m].remove(oldTopic);
        }

        int newTopic = aliasSampleNewTopic(m, t, oldTopic);

        nmk[m][newTopic]++;
        nkt[newTopic][t]++;
        nmkSum[m]++;
        nktSum[newTopic]++;
        mTopics[m].add(newTopic);
        z[m][n] = newTopic;
    }

    private int aliasSampleNewTopic(int m, int t, int oldTopic) {
        // Tables are rebuilt only after all K samples are used; until then they reflect older
        // counts, which the acceptance test corrects.
        if (unusedSampleCntOfSw[t] <= 0) {
            updateQwPart(t);
        }
        double[] pdw = new double[K];
        double Pdw = 0;
        // Only the document's topics get a document weight; the rest stay 0. With no topics left,
        // Pdw is 0 and the word part is always taken.
        for (int k : mTopics[m]) {
            pdw[k] = nmk[m][k] * (calculateNkt(k, t) + beta) / (nktSum[k] + beta * V);
            Pdw += pdw[k];
        }
        for (int k : mTopics[m]) {
            pdw[k] /= Pdw;
        }
        int newTopic = -1;
        // The document part is chosen with probability Pdw / (Pdw + Qw[t]).
        if (Pdw / (Pdw + Qw[t]) > Math.random()) { // from the document's own topics
            int lastTopic = -1;
            double rand = Math.random();
            double sum = 0.0;
            for (Integer k : mTopics[m]) {
                lastTopic = k;
                sum += pdw[k];
                if (rand < sum) {
                    newTopic = k;
                    break;
                }
            }
            // Rounding can leave rand at or above the last sum; the last topic seen is then taken.
            if (newTopic == -1) {
                newTopic = lastTopic;
            }
        } else { // from the stale word part
            // Samples are taken from the end, counting down to 0.
            newTopic = Sw[t][--unusedSampleCntOfSw[t]];
        }

        // Metropolis-Hastings acceptance ratio
        double pi = (nmk[m][newTopic] + alpha) * (calculateNkt(newTopic, t) + beta) * (nktSum[oldTopic] + beta * V)
                / (nmk[m][oldTopic] + alpha) / (calculateNkt(oldTopic, t) + beta) / (nktSum[newTopic] + beta * V)
                * (Pdw * pdw[oldTopic] + Qw[t] * qw[t][oldTopic]) / (Pdw * pdw[newTopic] + Qw[t] * qw[t][newTopic]);
        // A ratio of 1 or more always accepts; a rejected proposal keeps the old topic.
        if (pi < Math.random()) {
            newTopic = oldTopic;
        }
        return newTopic;
    }

    // renews qw and Qw of term t and draws K alias samples from it
    private void updateQwPart(int t) {
        Qw[t] = 0;
        for (int k = 0; k < K; k++) {
            // alpha stands in for the document count, giving the word part of (nmk + alpha).
            qw[t][k] = alpha * (calculateNkt(k, t) + beta) / (nktSum[k] + beta * V);
            Qw[t] += qw[t][k];
        }
        for (int k = 0; k < K; k++) {
            qw[t][k] /= Qw[t];
        }
        AliasSampler aliasSampler = new AliasSampler(qw[t]);
        for (int i = 0; i < K; i++) {
            Sw[t][i] = aliasSampler.generateSample();
        }
        unusedSampleCntOfSw[t] = K;
    }
}
