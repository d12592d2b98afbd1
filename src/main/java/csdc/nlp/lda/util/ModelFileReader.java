package csdc.nlp.lda.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Util method to read LDA Model files
 * 
 */
public class ModelFileReader {
	
	private ModelFileReader() {}

	/**
	 * Read z in HDP model, in format:
	 * 
	 * <code>
	 * S:1   S:2   S:2   S:1   S:1   S:3   S:4   S:2   S:2   S:3   S:1   S:3   S:1   S:4 
	 * </code>
	 */
	public static List<List<Integer>> readZ(File file) throws IOException {
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			String line;
			List<List<Integer>> Z = new ArrayList<List<Integer>>();
			// Each line becomes one inner list, so an empty line gives an empty list and the
			// document count stays aligned with the line count.
			while ((line = bufferedReader.readLine())!= null) {
				List<Integer> Zd = new ArrayList<Integer>();
				Z.add(Zd);
				Scanner scanner = new Scanner(line);
				// Tokens must be tab separated. Any token without a colon makes val[1] throw
				// ArrayIndexOutOfBoundsException.
				scanner.useDelimiter("\t");
				while (scanner.hasNext()) {
					String[] val = scanner.next().split(":");
					Zd.add(Integer.valueOf(val[1]));
				}
			}
			return Z;
		}
	}
	
}
