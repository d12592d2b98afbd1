package csdc.nlp.lda.util;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.common.Term;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FileUtil {

	private FileUtil() {}

	/**
	 * Appends the UTF-8 lines of a file to lines.
	 */
	public static void readLines(String file, ArrayList<String> lines) {
		try {
			// Malformed UTF-8 makes readAllLines throw, rethrown here unchecked, and nothing is
			// appended.
			lines.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Segments the line with HanLP, the segmenter SearchService uses for queries, and appends each
	 * word lower-cased.
	 */
	public static void tokenizeAndLowerCase(String line, ArrayList<String> words) {
		for (Term term : HanLP.segment(line)) {
			// Chinese words are unchanged; Latin words merge with their case variants.
			words.add(term.word.toLowerCase());
		}
	}
}
