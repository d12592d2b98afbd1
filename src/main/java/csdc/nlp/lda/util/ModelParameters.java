/*
 * Holds the LDA hyperparameters with their defaults and lets a parameter file overwrite them, one
 * tab-separated name and value per line.
 */
package csdc.nlp.lda.util;

import java.util.ArrayList;

/**
 * 此类用来管理LDAModel中可能出现的超参数 
 */
public class ModelParameters {
	
	public float alpha = 0.5f;
	public float beta = 0.1f; //default 0.1

	public int topicNum = 100;
	public int iteration = 100;
	public int saveStep = 10;
	public int beginSaveIters = 50;
	
	public static void getParametersFromFile(ModelParameters ldaParams, String parameterFile) {
		ArrayList<String> paramLines = new ArrayList<String>();
		FileUtil.readLines(parameterFile, paramLines);
		for (String line : paramLines) {
			String[] lineParts = line.split("\t");
			// The first field must match an enum constant exactly; any other name makes valueOf
			// throw IllegalArgumentException, and a valid name with no tab after it makes
			// lineParts[1] throw.
			switch (parameters.valueOf(lineParts[0])) {
			case alpha:
				ldaParams.alpha = Float.valueOf(lineParts[1]);
				break;
			case beta:
				ldaParams.beta = Float.valueOf(lineParts[1]);
				break;
			case topicNum:
				ldaParams.topicNum = Integer.valueOf(lineParts[1]);
				break;
			case iteration:
				ldaParams.iteration = Integer.valueOf(lineParts[1]);
				break;
			case saveStep:
				ldaParams.saveStep = Integer.valueOf(lineParts[1]);
				break;
			case beginSaveIters:
				ldaParams.beginSaveIters = Integer.valueOf(lineParts[1]);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Constant names mirror the field names, so a file line names the field it sets.
	 */
	private static enum parameters {
		alpha, beta, topicNum, iteration, saveStep, beginSaveIters
	}
}
