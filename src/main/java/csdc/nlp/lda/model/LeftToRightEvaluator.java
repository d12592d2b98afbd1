/*
 * Estimates held-out perplexity with a left-to-right particle method over trained topic-word
 * counts. perplexity maps test words to training ids and calls evaluate, which scores each word in
 * order through wordProb and then assigns it a topic via reSample. Topic draws use a
 * Metropolis-Hastings step whose proposal mixes the document's own topics with a cached per-word
 * alias table. nkt and nktSum are written in place while a document runs and restored by its final
 * removal loop.
 */
package csdc.nlp.lda.model;

import csdc.nlp.lda.util.AliasSampler;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeftToRightEvaluator implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LeftToRightEvaluator.class);

    private int K, V;
    private double alpha, alphaSum, beta, betaSum;
    private int[][] nkt;
    private int[] nktSum;
    private int[][] Sw;
    private int[] unusedSampleCntOfSw;
    /**
     * Per word: normalized dense proposal, its unnormalized total, up to K pre-drawn alias samples
     * and how many remain; all persist across documents.
     */
    private double[][] qw;
    private double[] Qw;

    private boolean samplePrev;

    public LeftToRightEvaluator(AbstractSamplingLDA model, boolean samplePrev) {
        this(model.getK(), model.getV(), model.getAlpha(), model.getBeta(), model.getNkt(), model.getNktSum(),
                samplePrev);
    }

    public LeftToRightEvaluator(int K, int V, double alpha, double beta, int[][] nkt, int[] nktSum,
                                boolean samplePrev) {
        this.K = K;
        this.V = V;
        this.alpha = alpha;
        this.alphaSum = alpha * K;
        this.beta = beta;
        this.betaSum = beta * V;
        this.nkt = nkt;
        this.nktSum = nktSum;
        this.Sw = new int[V][K];
        this.unusedSampleCntOfSw = new int[V];
        this.qw = new double[V][K];
        this.Qw = new double[V];
        this.samplePrev = samplePrev;
    }

    public double perplexity(Documents testSet, Documents trainSet, int R) {
        double totalLogLikelihood = 0;
        long totalTerms = 0;
        for (Documents.Document document : testSet.docs) {
            // Words absent from the training vocabulary are dropped and not counted in the
            // denominator.
            int[] terms = Stream.of(document.docWords)
                    .mapToInt(term -> trainSet.w2iMap.getOrDefault(testSet.i2wList.get(term), -1))
                    .filter(term -> term != -1)
                    .toArray();
            totalLogLikelihood += evaluate(terms, R);
            totalTerms += terms.length;
        }
        // If no test word is known, totalTerms is 0 and the result is NaN.
        return Math.exp(-totalLogLikelihood / totalTerms);
    }

    private double evaluate(int[] terms, int R) {
        long time = System.currentTimeMillis();
        int length = terms.length;

        int[] z = new int[length];
        int nmk[] = new int[K];
        Set<Integer> mTopics = new HashSet<>();
        double l = 0;

        for (int n = 0; n < length; n++) {
            double pn = wordProb(R, n, terms, z, nmk, mTopics, samplePrev);
            l += Math.log(pn);

            // z starts at 0, so each position is first added with topic 0 and at once resampled.
            addTopicAssign(nmk, mTopics, terms[n], z[n]);
            reSample(terms[n], z, n, nmk, mTopics);
        }

        for (int n = 0; n < length; n++) {
            removeTopicAssign(nmk, mTopics, terms[n], z[n]);
        }

        LOGGER.debug("#token\tlikelihood\tprob\ttime");
        LOGGER.debug(length + "\t" + l + "\t" + Math.exp(l / length) + "\t" + (System.currentTimeMillis() - time));
        return l;
    }

    private double wordProb(int R, int n, int[] terms, int[] z, int[] nmk, Set<Integer> mTopics, boolean samplePrev) {
        double pn = 0;
        for (int r = 0; r < R; r++) {
            // Without samplePrev, earlier positions are resampled only when n is a multiple of 20;
            // otherwise all R rounds see the same counts and pn equals one round's value.
            if (samplePrev || n % 20 == 0) {
                for (int v = 0; v < n; v++) {
                    reSample(terms[v], z, v, nmk, mTopics);
                }
            }

            double pwn = 0;
            for (int k = 0; k < K; k++) {
                // Here nmk sums to n, since only positions before n are assigned, so the first
                // factor is a distribution over topics.
                double pwn_k = (alpha + nmk[k]) / (alphaSum + n) * (nkt[k][terms[n]] + beta) / (nktSum[k] + betaSum);
                pwn += pwn_k;
            }
            pn += pwn;
        }
        pn /= R;
        return pn;
    }

    private void reSample(int term, int[] z, int pos, int[] nmk, Set<Integer> mTopics) {
        int oldTopic = z[pos];
        removeTopicAssign(nmk, mTopics, term, oldTopic);
        int newTopic = aliasSampleNewTopic(nmk, mTopics, term, z[pos]);
        addTopicAssign(nmk, mTopics, term, newTopic);
        z[pos] = newTopic;
    }

    private void addTopicAssign(int[] nmk, Set<Integer> mTopics, int t, int newTopic) {
        nmk[newTopic]++;
        nkt[newTopic][t]++;
        nktSum[newTopic]++;
        mTopics.add(newTopic);
    }

    private void removeTopicAssign(int[] nmk, Set<Integer> mTopics, int t, int oldTopic) {
        nmk[oldTopic]--;
        nkt[oldTopic][t]--;
        nktSum[oldTopic]--;
        if (nmk[oldTopic] == 0) {
            mTopics.remove(oldTopic);
        }
    }

    private int aliasSampleNewTopic(int[] nmk, Set<Integer> mTopics, int t, int oldTopic) {
        // A per-word alias table is rebuilt only after its K samples are used up.
        if (unusedSampleCntOfSw[t] <= 0) { //sample count run out
            updateQwPart(t);
        }
        double[] pdw = new double[K];
        double Pdw = 0;
        for (int k : mTopics) {
            // Sparse part: weights for topics present in the document; Pdw keeps their total and
            // pdw is normalized below.
            pdw[k] = nmk[k] * (nkt[k][t] + beta) / (nktSum[k] + beta * V);
            Pdw += pdw[k];
        }
        for (int k : mTopics) {
            pdw[k] /= Pdw;
        }
        int newTopic = -1;
        // The sparse part is chosen with probability Pdw/(Pdw+Qw[t]), e.g. 0.75 for Pdw=3 and
        // Qw[t]=1; with no topics in the document Pdw is 0 and the alias table is always used.
        if (Pdw / (Pdw + Qw[t]) > Math.random()) { //sample from the document's own topics
            int lastTopic = -1;
            double rand = Math.random();
            double sum = 0.0;
            for (Integer k : mTopics) {
                lastTopic = k;
                sum += pdw[k];
                if (rand < sum) {
                    newTopic = k;
                    break;
                }
            }
            // Rounding can leave rand at or above the final sum; the last visited topic is taken
            // then.
            if (newTopic == -1) {
                newTopic = lastTopic;
            }
        } else {
            newTopic = Sw[t][--unusedSampleCntOfSw[t]];
        }

        //Metropolis-Hastings acceptance ratio
        double pi = (nmk[newTopic] + alpha) * (nkt[newTopic][t] + beta) * (nktSum[oldTopic] + beta * V) / (nmk[oldTopic] + alpha) / (nkt[oldTopic][t] + beta) /
                (nktSum[newTopic] + beta * V) * (Pdw * pdw[oldTopic] + Qw[t] * qw[t][oldTopic]) / (Pdw * pdw[newTopic] + Qw[t] * qw[t][newTopic]);

        // pi is true weight of new over old times proposal weight of old over new, proposal weight
        // being Pdw*pdw[k] + Qw[t]*qw[t][k]; pi of 1 or more always accepts.
        if (pi < Math.random()) {
            newTopic = oldTopic;
        }

        return newTopic;
    }

    private void updateQwPart(int t) {
        Qw[t] = 0;
        for (int k = 0; k < K; k++) {
            // The dense proposal weights every topic by alpha, ignoring document counts; it is
            // normalized below while Qw[t] keeps the total.
            qw[t][k] = alpha * (nkt[k][t] + beta) / (nktSum[k] + beta * V);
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

    /**
     * Draws a topic by inverse CDF over the full conditional; if rounding leaves rand above every
     * cumulative value, K-1 is returned.
     */
    private int gibbsSampleNewTopic(int[] nmk, int t) {
        double[] prob = new double[K];
        double probSum = 0;
        for (int k = 0; k < K; k++) {
            prob[k] = (nkt[k][t] + beta) / (nktSum[k] + betaSum) * (nmk[k] + alpha);
            probSum += prob[k];
        }
        for (int k = 0; k < K; k++) {
            prob[k] /= probSum;
        }
        for (int k = 1; k < K; k++) {
            prob[k] += prob[k - 1];
        }
        double rand = Math.random();
        int newTopic = -1;
        for (int k = 0; k < K; k++) {
            if (rand < prob[k]) {
                newTopic = k;
                break;
            }
        }
        if (newTopic == -1) {
            newTopic = K - 1;
        }
        return newTopic;
    }

}
