package csdc.nlp.lda.model;

import csdc.nlp.lda.util.AliasSampler;
import csdc.nlp.lda.util.ModelParameters;
import csdc.nlp.lda.util.SynSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LDA with Synonyms
 * Gibbs sampling
 */
public class GibbsSynLDA extends AbstractSamplingLDA implements Serializable {
	
	private static final long serialVersionUID = 1L;

	int[][] nkg; // topic-group counts
	int[] nkgSum;
	int[][] doc_group; 

	int G;
	Map<Integer, List<Integer>> w2g;
	Map<Integer, List<Integer>> g2w;

	transient Map<Integer, AliasSampler> w2s;

	int[] groupK;
	double[][] phikg;
	
	public GibbsSynLDA(ModelParameters modelParameters, SynSet synSet) {
		super(modelParameters, "gibbs_syn");

		this.w2g = synSet.w2c;
		this.g2w = synSet.c2w;
	}
	
	@Override
	public void initializeModel(Documents docSet) {		
		super.initializeModel(docSet);
		initial();
	}

	/**
	 * The appended documents get their synonym groups the way initial() gives them, then every
	 * document is sampled again from its current topics and groups.
	 */
	@Override
	public void updateModel(Documents docSet) {
		int oldM = M;
		addDocuments(docSet);
		addGroups(oldM);
		inferenceModel(docSet, 0);
	}

	// the group samplers are not serialized; randomGroup builds them again as words are sampled
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		w2s = new HashMap<>();
	}

	/**
	 * Resamples both the synonym group and the topic for one token. Its old counts are removed
	 * first so the token does not condition on itself.
	 */
	@Override
	protected void sampleTopicZ(int m, int n) {
		int t = doc[m][n];
		int oldGroup = doc_group[m][n];
		int oldTopic = z[m][n];

		nmk[m][oldTopic]--;
		nkt[oldTopic][doc[m][n]]--;
		nmkSum[m]--;
		nktSum[oldTopic]--;

		nkg[oldTopic][oldGroup]--; // remove z
		nkgSum[oldTopic]--;

		List<Integer> groups = w2g.get(t);
		int newGroup;
		// A word with several groups draws a fresh group from its alias sampler. A word with one
		// group keeps it.
		if (groups.size() > 1) { // has synonyms
			newGroup = groups.get(randomGroup(t, groups));
		} else {
			newGroup = oldGroup;
		}
		doc_group[m][n] = newGroup;
		
		int newTopic;
		double[] p = new double[K];

		for (int k = 0; k < K; k++) {
			// The first factor is the probability of the group under topic k, smoothed with
			// V*beta. The second is the probability of topic k within the document.
			p[k] = (nkg[k][newGroup] + beta) / (nkgSum[k] + V * beta) // topic-group part
					* (nmk[m][k] + alpha) / (nmkSum[m] + K * alpha); // document-topic part
		}

		for (int k = 1; k < K; k++) {
            p[k] += p[k-1];
        }

        // Draws from the cumulative weights. The clamp covers u landing at the total because of
        // rounding.
        double u = Math.random() * p[K-1];
        for (newTopic = 0; newTopic < K; newTopic++) {
            if (u < p[newTopic]) {
                break;
            }
        }
        if (newTopic >= K) newTopic--;


		nmk[m][newTopic]++;
		nkt[newTopic][doc[m][n]]++;
		nmkSum[m]++;
		nktSum[newTopic]++;

		// add counts for the new topic and group
		nkg[newTopic][newGroup]++;
		nkgSum[newTopic]++;

		z[m][n] = newTopic;
	}
	
	/**
	 * Group ids for words without synonyms are assigned above the largest synonym group id (a line
	 * of the synonym file), so they never collide with synonym groups, and nkg has room for them.
	 */
	private void initial() {
		G = g2w.keySet().stream().max(Integer::compare).orElse(-1) + 1;
		nkg = new int[K][G + V];
		nkgSum = new int[K];
		doc_group = new int[0][];

		w2s = new HashMap<>();
		addGroups(0);

		// group initial
		groupK = new int[G];
		for (int i = 0; i < G; i++) {
			int initTopic = (int) (Math.random() * K);
			groupK[i] = initTopic;
		}
	}

	// gives every token of the documents from index from on a synonym group, counted in nkg and nkgSum
	private void addGroups(int from) {
		doc_group = Arrays.copyOf(doc_group, M);
		for (int m = from; m < M; m++) {
			int N = doc[m].length;
			doc_group[m] = new int[N];
			for (int n = 0; n < N; n++) {
				int topic = z[m][n];
				int word = doc[m][n];
				List<Integer> groups = w2g.get(word);

				int ngroup;
				if (groups == null) {
					// new word and assign a new group.
					ngroup = G;
					// construct w2g index stuff.
					w2g.put(word, Arrays.asList(G++));
				} else {
					// word already exists and be assigned a group.
					if (groups.size() > 1) {
						// has synonyms
						int index = randomGroup(word, groups);
						ngroup = groups.get(index);
					} else {
						ngroup = groups.get(0);
					}
				}

				nkg[topic][ngroup]++;
				doc_group[m][n] = ngroup;
				nkgSum[topic]++;	
			}			
		}
	}
	
	// sample a group for the word, weighted by the size of each group
	private int randomGroup(int w, List<Integer> groups) {
		// Weights each candidate group by its member count. For example, groups of sizes 3 and 1
		// give probabilities 0.75 and 0.25. The sampler is cached per word and reused in
		// sampleTopicZ.
		AliasSampler aliasSampler = w2s.get(w);
		if (aliasSampler == null) {
			double[] prob = new double[groups.size()];
			double sum = 0;
			for (int i = 0; i < groups.size(); i++) {
				double weight = g2w.get(groups.get(i)).size();
				prob[i] = weight;
				sum += weight;
			}
			for (int i = 0; i < groups.size(); i++) {
				prob[i] /= sum;
			}
			aliasSampler = new AliasSampler(prob);
			w2s.put(w, aliasSampler);
		}

		return aliasSampler.generateSample();
	}	

}
