/*
 * Rescales each row of a sparse similarity matrix in place so its off-diagonal weights sum to
 * lambda and its diagonal holds 1 - lambda, then drops zero entries.
 */
package csdc.nlp.lda.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Normalize similarity matrix
 */
public class SimilarityMatrixNormalizer {
	
	/**
	 *
	 * @param V # of vocabulary in total
	 * @param lambda coefficient
	 * @param unnormalizedS Similarity Matrix
	 */
	public static void normalize (int V, double lambda, Map<Integer, Double>[] unnormalizedS) {

		Map<Integer, Double>[] S = unnormalizedS;
		for (int i = 0; i < V; i++) {
			// Calculate sum
			double sum = 0;
			for(int j:S[i].keySet()) {
				if (i == j) {
					continue;
				}
				double similarity = S[i].get(j);
				sum += similarity;
			}
			if (sum == 0) {
				S[i].put(i, 1.0);
			} else {
				S[i].put(i, 1 - lambda);//强行令自身的相似度满足概率公式
				for(int j:S[i].keySet()) {
					if (i == j) {
						continue;
					}
					double similarity = S[i].get(j);
					// With lambda 0.8, weights 2 and 6 become 0.2 and 0.6, beside a diagonal of
					// 0.2.
					S[i].put(j, similarity * lambda / sum);
				}
			}
			//删去相似度为0的邻居
			Set<Integer> neighbors = new HashSet<>(S[i].keySet());
			for (Integer neighbor : neighbors) {
				if (S[i].get(neighbor) == 0) {
					S[i].remove(neighbor);
				}
			}
		}

	}

}
