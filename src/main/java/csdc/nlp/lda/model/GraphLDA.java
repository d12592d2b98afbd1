package csdc.nlp.lda.model;

import csdc.nlp.lda.util.AliasSampler;
import csdc.nlp.lda.util.ModelParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Topic sampler that mixes a document part Pdw and a word part Qw smoothed over similar terms,
 * then corrects the mixed proposal with a Metropolis-Hastings test. S must hold one map per term
 * index, and every key in it must be a valid term index.
 */
public class GraphLDA extends AbstractSamplingLDA implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each token averages topic counts over this many neighbors drawn from S, so qwS and the pdw
     * sums always divide by 5.
     */
    private final int SN = 5; // sample neighbor number
    Map<Integer, Double>[] S; // n x n, S[i][j] is similarity of word i and word j
    double[][] matrixS; // similarities of term i to each of its neighbors
    int[][] termNeighbors; // store indices of neighboring terms
    /**
     * Lets a change to Qw of one term reach only the terms whose QwS includes it, instead of a
     * full recompute.
     */
    Set<Integer>[] reverse_Neighbors; // get all terms that have term_i as neighbor. [Set Net, Set Science, ...] Science appears in Gen("无意义")'s similarity array, so it is in reverse_Neighbors[Gen]
    transient AliasSampler[] aliasSamplersForS; // to sample from S matrix
    /**
     * Integer division, so with 2.5 neighbors per term on average Nw is 2.
     */
    int Nw; // average neighbor count per term

    // instance variables
    int[] neighbors; // store the neighbors generated from S[w]
    double[] QwSArr; // QwS = sum_s S(w,s)Qw(s)
    double[] QwArr; // store Qw for every word
    double[][] qwArr; // normalized qw for every word

    int[][] qwSamples; // store K+Nw samples for every term
    /**
     * Counts down from K+Nw; the sample at index count-1 is used next, and at zero the table is
     * rebuilt.
     */
    int[] unusedSampleCntOfQwSamples;

    // store the results generated in sampleFromPdwPart
    double[] pdwS; // dim=K, normalized pdw values of the topics of the current document
    /**
     * Sum of the unnormalized pdw values, kept after normalizing because the proposal mix and the
     * acceptance ratio both weight by it.
     */
    double PdwS;  // PdwS = sum_s Pdw(s)

    public GraphLDA(ModelParameters modelParameters, @NotNull Map<Integer, Double>[] S) {
        super(modelParameters, "graph-optimized");
        this.S = S;
    }

    /**
     * No-argument form with no S; initializeModel reads S[i] for every term and would fail on it.
     */
    public GraphLDA() {
    }

    @Override
    public void initializeModel(Documents docSet) {
        super.initializeModel(docSet);

        matrixS = new double[V][];
        termNeighbors = new int[V][];
        reverse_Neighbors = new HashSet[V];
        aliasSamplersForS = new AliasSampler[V];

        // initialize reverse_Neighbors
        for (int i = 0; i < V; i++) {
            reverse_Neighbors[i] = new HashSet<>();
        }

        neighbors = new int[SN]; // create buffer array

        double totalNeighborCount = 0;
        for (int i = 0; i < V; i++) {
            Map<Integer, Double> termSimLine = S[i];
            // A term with an empty map gets empty arrays and an alias sampler over zero weights;
            // sampling its neighbors then depends on how AliasSampler handles that.
            int neighborCount = termSimLine.keySet().size(); // the size of the neighbor count of term i
            totalNeighborCount += neighborCount;
            matrixS[i] = new double[neighborCount];
            termNeighbors[i] = new int[neighborCount];
            int j = 0;
            for (Integer term : termSimLine.keySet()) {
                matrixS[i][j] = termSimLine.get(term);
                termNeighbors[i][j] = term;
                // Records that term i uses this term, so updateQwS can find i when this term's Qw
                // changes.
                reverse_Neighbors[term].add(i);
                j++;
            }
            aliasSamplersForS[i] = new AliasSampler(matrixS[i]);
        }
        // Computed before qwSamples is allocated, since each term's sample table holds K+Nw
        // entries.
        this.Nw = (int) (totalNeighborCount / V);


        // initialize Qw related variables
        QwArr = new double[V];
        qwArr = new double[V][];
        for (int i = 0; i < V; i++) {
            qwArr[i] = new double[K];
        }

        qwSamples = new int[V][];
        for (int i = 0; i < V; i++) {
            qwSamples[i] = new int[K + Nw];
        }

        unusedSampleCntOfQwSamples = new int[V];

        for (int i = 0; i < V; i++) {
            // Must run before computeQwS, which reads QwArr of every neighbor.
            updateQwPartForTerm(i); // normalized qw
        }

        QwSArr = new double[V];
        computeQwS();

        // initialize pdwS
        pdwS = new double[K];
    }

    // the samplers over S are not serialized, so a model read back rebuilds them from matrixS
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        aliasSamplersForS = new AliasSampler[V];
        for (int i = 0; i < V; i++) {
            aliasSamplersForS[i] = new AliasSampler(matrixS[i]);
        }
    }

    @Override
    protected void sampleTopicZ(int m, int n) {
        int term = doc[m][n];

        // draw sample from Qw(.) distribution
        int newTopicQ = sampleFromQwPart(term);

        // sample from P(k|d)
        int oldTopic = z[m][n];

        // sub the countings to exclude the current word and topic in the counts
        nmk[m][oldTopic]--;
        nkt[oldTopic][term]--;
        nktSum[oldTopic]--;

        // Must follow the decrements so pdw leaves out the current token. It also fills neighbors,
        // which qwS reads in computePi.
        int newTopicP = sampleFromPdwPart(m, term);

        int newTopic;
        // Chooses between the two parts in proportion to their mass. For example, PdwS 3 and QwS 1
        // pick Pdw with probability 0.75.
        if (PdwS / (PdwS + QwSArr[term]) > Math.random()) { // from Pdw
            newTopic = newTopicP;
        } else { // from Qw
            newTopic = newTopicQ;
        }

        // The ratio of new to old true weights times the ratio of old to new proposal weights.
        // When it is 1 or more the move is always kept.
        double pi = computePi(oldTopic, newTopic, m, term);
        if(pi < Math.random()) {
            newTopic = oldTopic;
        }

        // update local counting
        nmk[m][newTopic]++;
        nkt[newTopic][term]++;
        nktSum[newTopic]++;
        // mTopics is a set, so adding an existing topic changes nothing. The old topic is dropped
        // once its count reaches zero, so the pdw loops see only topics present in the document.
        mTopics[m].add(newTopic); // !!! do not forget it
        if(nmk[m][oldTopic]==0) {
            mTopics[m].remove(oldTopic);
        }
        z[m][n] = newTopic;
    }

    // Metropolis-Hastings acceptance ratio
    private double computePi(int oldTopic, int newTopic, int m, int term) {
        return ((nmk[m][newTopic]+alpha)*(nkt[newTopic][term]+beta)*(nktSum[oldTopic]+beta*V))
                /((nmk[m][oldTopic]+alpha)*(nkt[oldTopic][term]+beta)*(nktSum[newTopic]+beta*V))
                *((PdwS*pdwS[oldTopic]+QwSArr[term]*qwS(oldTopic))
                /(PdwS*pdwS[newTopic]+QwSArr[term]*qwS(newTopic)));
    }

    private double qwS(int topic) {
        double q = 0;
        for(int neighbor: neighbors) {
            q += qwArr[neighbor][topic];
        }
        q /= SN;
        return q;
    }

    /**
     * The function below is pdwS.
     * PdwS is the normalizing constant.<br>
     */
    private int sampleFromPdwPart(int m, int term) {
        // generate SN neighbors for the term as follows
        sampleNeighbors(term);

        PdwS = 0;
        // topics absent from the document get 0, since computePi also reads the topic Qw proposes
        Arrays.fill(pdwS, 0);
        for(Integer k: mTopics[m]) {
            double nktS = 0;
            for (int neighbor : neighbors) {
                nktS += nkt[k][neighbor];
            }
            nktS /= SN;
            pdwS[k] = nmk[m][k] * (nktS + beta) / (nktSum[k] + beta * V);
            PdwS += pdwS[k];
        }
        for(Integer k: mTopics[m]) {
            pdwS[k] /= PdwS;
        }

        // draw sample
        int newTopic = -1;
        int lastTopic = -1;
        double rand = Math.random();
        double sum = 0;
        for (Integer k : mTopics[m]) {
            lastTopic = k;
            sum += pdwS[k];
            if (rand < sum) {
                newTopic = k;
                break;
            }
        }
        // Rounding can leave the running sum just under rand, so the last topic is used as a
        // fallback.
        if (newTopic == -1) {
            newTopic = lastTopic; // fall back to the last iterated topic
        }

        return newTopic;
    }

    /**
     * generate SN neighbor indices for input term. <br>The returned neighbors are stored in class level variable <b>neighbors</b>.</br>
     * @param term
     * @return
     */
    private int[] sampleNeighbors(int term) {
        for (int i = 0; i < SN; i++) {
            // Draws with replacement, weighted by similarity, so one neighbor may appear several
            // times among the 5.
            neighbors[i] = termNeighbors[term][aliasSamplersForS[term].generateSample()];
        }
        return neighbors;
    }

    /**
     * Changes only appear in 1)qwArr[term], 2)QwArr[term], 3)qwSamples[term]
     * This method is to <b>update</b> the Qw(.) partial for the input term index.<br>
     * It includes updating Qw and qw, and redrawing K+Nw samples from qw.<br>
     *
     * @param term term index
     */
    private void updateQwPartForTerm(int term) {
        QwArr[term] = 0;
        for (int k = 0; k < K; k++) {
            // Unnormalized qw for topic k. QwArr keeps the total mass, then the loop below
            // normalizes qwArr.
            qwArr[term][k] = alpha * (nkt[k][term] + beta) / (nktSum[k] + beta*V);
            QwArr[term] += qwArr[term][k];
        }

        for (int k = 0; k < K; k++) {
            qwArr[term][k] /= QwArr[term];
        }

        AliasSampler aliasSampler = new AliasSampler(qwArr[term]);
        for(int i = 0; i < K+Nw; i++) {
            qwSamples[term][i] = aliasSampler.generateSample();
        }
        // A fresh table holds K+Nw draws. They are reused until spent, so qw may be stale for up
        // to K+Nw draws.
        unusedSampleCntOfQwSamples[term] = K+Nw;
    }

    /**
     * compute QwS
     */
    private void computeQwS() {
        for (int i = 0; i < V; i++) {
            QwSArr[i] = 0;
            for (int j = 0; j < termNeighbors[i].length; j++) {
                QwSArr[i] += matrixS[i][j] * QwArr[termNeighbors[i][j]];
            }
        }
    }

    /**
     * update QwS of terms which has <b>term</b> as one of its neighbor<br/>
     * Only executes right after renewing QwArr[term] for specific term
     * @param term term index
     */
    private void updateQwS(int term, double QwOld) {
        for (int neighbor : reverse_Neighbors[term]) {
            // Changes only by the difference in Qw, weighted by S[neighbor][term], instead of
            // summing all neighbors again.
            QwSArr[neighbor] += S[neighbor].get(term) * (QwArr[term] - QwOld);
        }
    }

    /**
     * Draw sample from Q(.) distribution<br><br/>
     * <em>Instead of drawing a single sample from the distribution, K+Nw samples are drawn at once and used up one by one; the table is renewed when they run out.</em>
     * @param term term index
     * @return new Topic
     */
    private int sampleFromQwPart(int term) {
        // sample a neighbor of term, and v is its index
        int v = termNeighbors[term][aliasSamplersForS[term].generateSample()];
        // deal with qwSamples[v]
        if (unusedSampleCntOfQwSamples[v] <= 0) {
            // The old mass is kept so updateQwS can apply the difference after the refresh.
            double QwOld = QwArr[v];
            updateQwPartForTerm(v);
            updateQwS(v, QwOld);
        }
        // draw a topic
        return qwSamples[v][--unusedSampleCntOfQwSamples[v]];
    }
}
