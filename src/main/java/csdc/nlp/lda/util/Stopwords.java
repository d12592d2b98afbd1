/*
 * Static stop word test backed by HanLP's core dictionary; the class has no instances.
 */
package csdc.nlp.lda.util;

import com.hankcs.hanlp.dictionary.stopword.CoreStopWordDictionary;

public class Stopwords {

	private Stopwords() {}

	// HanLP's core stop word dictionary
	public static boolean isStopword(String word) {
		return CoreStopWordDictionary.contains(word);
	}
}
