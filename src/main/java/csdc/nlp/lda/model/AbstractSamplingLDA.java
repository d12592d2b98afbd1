package csdc.nlp.lda.model;

import csdc.nlp.lda.util.ModelParameters;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the sampling LDA models: the counts of a topic assignment z for every token, a random
 * start, and Gibbs sweeps over every token through sampleTopicZ.
 */
public abstract class AbstractSamplingLDA implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String samplingMethodName;
    protected int K, V, M; // topics, vocabulary size, documents
    protected double alpha, beta;
    protected int iteration;

    protected int[][] doc; // term ids of document m
    protected int[][] z; // topic of token n of document m
    protected int[][] nmk; // document-topic counts
    protected int[][] nkt; // topic-term counts
    protected int[] nmkSum;
    protected int[] nktSum;
    protected Set<Integer>[] mTopics; // topics present in document m

    public AbstractSamplingLDA() {
    }

    public AbstractSamplingLDA(ModelParameters modelParameters, String samplingMethodName) {
        this.samplingMethodName = samplingMethodName;
        this.K = modelParameters.topicNum;
        this.alpha = modelParameters.alpha;
        this.beta = modelParameters.beta;
        this.iteration = modelParameters.iteration;
    }

    /**
     * Starts from zero documents so addDocuments fills every one. nkt is sized by V here, so
     * documents added later may only use term ids below V.
     */
    public void initializeModel(Documents docSet) {
        V = docSet.i2wList.size();
        M = 0;
        doc = new int[0][];
        z = new int[0][];
        nmk = new int[0][];
        nmkSum = new int[0];
        // A raw array, since Java cannot create an array of Set<Integer>.
        mTopics = new HashSet[0];
        nkt = new int[K][V];
        nktSum = new int[K];
        addDocuments(docSet);
    }

    /**
     * Gibbs sweeps over every token, from startIteration up to the configured iteration count.
     */
    public void inferenceModel(Documents docSet, int startIteration) {
        // A startIteration at or past iteration runs no sweep.
        for (int i = startIteration; i < iteration; i++) {
            for (int m = 0; m < M; m++) {
                for (int n = 0; n < doc[m].length; n++) {
                    sampleTopicZ(m, n);
                }
            }
        }
    }

    /**
     * Covers the documents that Documents.updateDocuments appended, then samples again.
     */
    public void updateModel(Documents docSet) {
        // Sweeps restart at 0 and resample the old documents as well as the added ones.
        addDocuments(docSet);
        inferenceModel(docSet, 0);
    }

    // gives every token of the documents from M on a random topic
    protected void addDocuments(Documents docSet) {
        // Documents below oldM keep their arrays and counts; copyOf pads the new slots, which the
        // loop then fills.
        int oldM = M;
        M = docSet.docs.size();
        doc = Arrays.copyOf(doc, M);
        z = Arrays.copyOf(z, M);
        nmk = Arrays.copyOf(nmk, M);
        nmkSum = Arrays.copyOf(nmkSum, M);
        mTopics = Arrays.copyOf(mTopics, M);
        for (int m = oldM; m < M; m++) {
            doc[m] = Arrays.stream(docSet.docs.get(m).docWords).mapToInt(Integer::intValue).toArray();
            int N = doc[m].length;
            z[m] = new int[N];
            nmk[m] = new int[K];
            mTopics[m] = new HashSet<>();
            for (int n = 0; n < N; n++) {
                // Math.random() lies in [0, 1), so topic is 0..K-1.
                int topic = (int) (Math.random() * K);
                z[m][n] = topic;
                nmk[m][topic]++;
                nkt[topic][doc[m][n]]++;
                nktSum[topic]++;
                mTopics[m].add(topic);
            }
            // Every token holds a topic, so the document total is its length.
            nmkSum[m] = N;
        }
    }

    protected abstract void sampleTopicZ(int m, int n);

    public double[][] getPhi() {
        double[][] phi = new double[K][V];
        for (int k = 0; k < K; k++) {
            for (int t = 0; t < V; t++) {
                // Smoothed by beta, each row sums to 1: with nkt 3, nktSum 10, V 5 and beta 0.1,
                // phi is 3.1 / 10.5, about 0.295.
                phi[k][t] = (nkt[k][t] + beta) / (nktSum[k] + V * beta);
            }
        }
        return phi;
    }

    public double[][] getTheta() {
        double[][] theta = new double[M][K];
        for (int m = 0; m < M; m++) {
            for (int k = 0; k < K; k++) {
                // A document with no tokens gets 1/K for every topic.
                theta[m][k] = (nmk[m][k] + alpha) / (nmkSum[m] + K * alpha);
            }
        }
        return theta;
    }

    public int getK() {
        return K;
    }

    public int getV() {
        return V;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getBeta() {
        return beta;
    }

    /**
     * The live count arrays, not copies; changing them changes the model.
     */
    public int[][] getNkt() {
        return nkt;
    }

    public int[] getNktSum() {
        return nktSum;
    }
}
