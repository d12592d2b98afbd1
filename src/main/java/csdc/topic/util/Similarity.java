/*
 * Cosine similarity of two vectors through Commons Math, wrapping the arrays without copying them.
 */
package csdc.topic.util;

import org.apache.commons.math3.linear.ArrayRealVector;

public class Similarity {

	private Similarity() {}

	// 余弦相似度
	public static double cosineSimilarty(double[] a, double[] b) {
		return new ArrayRealVector(a, false).cosine(new ArrayRealVector(b, false));
	}
}
