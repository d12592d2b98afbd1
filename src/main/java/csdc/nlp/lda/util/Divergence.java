/*
 * Hands the Jensen-Shannon divergence of two distributions to the Smile library.
 */
package csdc.nlp.lda.util;

public class Divergence {

	private Divergence() {}

	public static double jensenShannonDivergence(double[] x, double[] y) {
		return smile.math.Math.JensenShannonDivergence(x, y);
	}
}
