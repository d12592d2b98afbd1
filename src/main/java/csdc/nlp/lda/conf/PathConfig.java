package csdc.nlp.lda.conf;

/**
 * Paths of the data files, relative to the project root.
 */
public class PathConfig {

	// 同义词词林 (GBK): lines "code word word ...", split by single spaces
	public static String SimilarityWordsPath = "data/synonyms.txt";

	// a serialized List<Project>
	public static String ProjectsPath = "data/projects.obj";
}
