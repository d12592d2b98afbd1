/*
 * Builds a topic-model corpus from a directory tree of text files. Each file is read into a
 * DocumentText: its words are tokenized, lowercased, and stripped of stopwords and noise words.
 * Each DocumentText is then turned into a Document, an array of integer term ids taken from the
 * shared vocabulary in w2iMap and i2wList. Word and document counts gathered while reading let
 * filterExtreme drop rare or overly common terms, renumber the rest and rebuild every Document.
 * The object is serialized with writeDocuments and restored with readDocuments, and
 * updateDocuments appends new files against the existing vocabulary.
 */
package csdc.nlp.lda.model;

import csdc.nlp.lda.util.FileUtil;
import csdc.nlp.lda.util.Stopwords;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Documents implements Serializable {

 	private static final long serialVersionUID = 1561432240219491867L;
 	
 	public List<Document> docs;
 	
 	/**
 	 * Maps a bare file name, with its directories stripped, to its position in docs. Two files
 	 * with the same name in different folders share one key, and the later one wins.
 	 */
 	public Map<String, Integer> d2iMap;
	
	/**
	 * Term to id. Ids stay dense from 0 to size-1, and i2wList is the inverse mapping, so position
	 * i holds the term with id i.
	 */
	public Map<String, Integer> w2iMap;

 	public Map<String, Integer> p2iMap;

	public List<String> i2wList;

 	private transient List<DocumentText> documentTexts;

	/**
	 * termCountMap counts every occurrence of a term in the corpus, while termDocCountMap counts
	 * the documents that contain the term at least once.
	 */
	public Map<String, Integer> termCountMap;
	public Map<String, Integer> termDocCountMap;
	/**
	 * Cache for getNumTokens, where zero means not yet counted.
	 */
	private long numTokens = 0;
	
	public Documents() {
		docs = new ArrayList<Document>();
		documentTexts = new ArrayList<DocumentText>();
		w2iMap = new HashMap<String, Integer>();
		i2wList = new ArrayList<String>();
		termCountMap = new HashMap<String, Integer>();
		termDocCountMap = new HashMap<String, Integer>();
	}

 	public static void writeDocuments(Documents o, String path) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(new File(path));
			 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(o);

			oos.flush();
		}
	}
	
	public static Documents readDocuments(String path) throws IOException, ClassNotFoundException {
    	Documents documents;
    	try (FileInputStream fis = new FileInputStream(new File(path));
    		 ObjectInputStream ois = new ObjectInputStream(fis)) {
    		documents = (Documents) ois.readObject();
    	}

 		// The word lists must be restored first, and d2iMap is then recomputed from the restored
 		// docs.
 		documents.reconstructDocumentTexts();
		documents.constructDocument2IndexMap();		
    	return documents;
	}

	public void readDocs(String docsPath) {
		// If the path is not a readable directory, listFiles returns null and this loop throws
		// NullPointerException. Each nested call also runs updateDocs, and the top-level call's
		// final rebuild covers every file read.
		for(File docFile: new File(docsPath).listFiles()){
			if(docFile.isDirectory()){
				readDocs(docFile.getAbsolutePath());
			}
			else{
				DocumentText documentText = new DocumentText(docFile.getAbsolutePath(), w2iMap, i2wList, termCountMap, termDocCountMap);
				documentTexts.add(documentText);
			}
		}

		updateDocs();
	}

	public void filterExtreme(int noBelow, double noAbove) {
		// For example, with noBelow 2, noAbove 0.5 and 10 documents, a term found in 1 document or
		// in 6 or more is removed, and a term found in exactly 5 is kept.
		List<String> termsToRemove = termDocCountMap.keySet().stream().
				filter(t -> termDocCountMap.get(t) < noBelow || termDocCountMap.get(t) > noAbove * docs.size())
				.collect(Collectors.toList());
		// The old ids are collected before the w2iMap entries are removed below.
		List<Integer> indexToRemove = termsToRemove.stream().map(w2iMap::get).collect(Collectors.toList());

		System.out.println("filter out " + termsToRemove.size() + " terms, params: {" + noBelow + ", " + noAbove + "}.");

		// clear w2iMap, termCountMap and termDocCountMap
		for (String term: termsToRemove) {
			w2iMap.remove(term);
			termCountMap.remove(term);
			termDocCountMap.remove(term);
		}

		// The surviving terms are compacted in place and keep their order. For example, removing
		// id 1 from [a, b, c, d] gives [a, c, d], so c becomes 1 and d becomes 2.
		int pos = 0;
		for (int i = 0; i < i2wList.size(); i++) {
			if (!indexToRemove.contains(i)) {
				i2wList.set(pos++, i2wList.get(i));
			}
		}

		// The copy drops the stale tail, and every survivor then gets its new position as its id.
		i2wList = new ArrayList<String>(i2wList.subList(0, pos));
		for (int i = 0; i < i2wList.size(); i++) {
			w2iMap.put(i2wList.get(i), i);
		}

		// Removed words are no longer in w2iMap, so the rebuilt Documents skip them.
		updateDocs();
	}

	private void updateDocs() {
		docs.clear();
		// Resetting the cache makes the next getNumTokens call recount the rebuilt documents.
		numTokens = 0;

		for (DocumentText documentText: documentTexts) {
			docs.add(new Document(documentText, w2iMap));
		}

		constructDocument2IndexMap();
	}

	/**
	 * After deserialization documentTexts is null because it is transient, so it is rebuilt from
	 * the id arrays and the documents' names.
	 */
	public void reconstructDocumentTexts() {
		if (documentTexts == null) {
			documentTexts = docs.stream()
					.map(document -> new DocumentText(document, i2wList))
					.collect(Collectors.toList());
		}
	}
 	
	public void constructDocument2IndexMap(){
		int i = 0;
		d2iMap = new HashMap<String, Integer>();		
		for(Document document : docs){
			String name = document.getDocName();
			// Splits on slash or backslash so the key matches docFile.getName(), which
			// updateDocuments checks against.
			String[] array = name.split("/|\\\\");
			name =  array[array.length - 1];			
			d2iMap.put(name, i);
			i++;
		}
	}

	/**
	 * Adds only files whose bare name is not already in d2iMap. Their words are mapped through the
	 * existing vocabulary, and no new term ids are created. Their texts join the others, so a later
	 * rebuild keeps them.
	 */
	public void updateDocuments(String path) throws IOException {
		reconstructDocumentTexts();
		for (File docFile: new File(path).listFiles()) {
			if (docFile.isDirectory()) {
				updateDocuments(docFile.getAbsolutePath());
			} else {
				String name = docFile.getName();
				if (!d2iMap.containsKey(name)) {
					DocumentText documentText = new DocumentText(docFile.getAbsolutePath(), this);
					documentTexts.add(documentText);
					docs.add(new Document(documentText, w2iMap));
					// The cache is cleared so the next count includes the added document.
					numTokens = 0;
					d2iMap.put(name, docs.size() - 1);
				}
			}
		}
	}

 	/**
 	 * The count is cached once it is nonzero, and recounted after the documents are rebuilt or added
 	 * to. An empty corpus is recounted on every call.
 	 */
 	public long getNumTokens() {
		if (numTokens == 0) {
			for(Document doc : docs){
				// Counts the id arrays, so the total reflects tokens left after vocabulary
				// filtering.
				numTokens += doc.docWords.length;
			}
		}

		return numTokens;
	}

	public int getTermFreq(int term) {
		// term is an id, and a word with no recorded count yields 0.
		String word = i2wList.get(term);
		return termCountMap.getOrDefault(word, 0);
	}
	
	/**
	 * Holds a document's words as strings, so its ids can be recomputed whenever the vocabulary is
	 * renumbered.
	 */
	private class DocumentText {

		String[] docWords; // input doc
		
		private String docName;

		/** Constructor cloning from existing documents */
		public DocumentText(Document document, List<String> i2wList) {
			docName = document.getDocName();
			// Requires i2wList to match the ids stored in docWords.
			docWords = Arrays.stream(document.docWords).map(i2wList::get).collect(Collectors.toList())
					.toArray(new String[document.docWords.length]);
		}
		
		/**
		 * Constructor of Document with the document file.
		 * @param docName
		 */
		public DocumentText(String docName,
							Map<String, Integer> w2iMap,
							List<String> i2wList,
							Map<String, Integer> termCountMap,
							Map<String, Integer> termDocCountMap) {
			/* read the doc */
			this.docName = docName;				
			ArrayList<String> docLines = new ArrayList<String>();
			ArrayList<String> words = new ArrayList<String>();
			FileUtil.readLines(this.docName, docLines);

			for (String line: docLines) {
				// Tokens from all lines are appended to one list.
				FileUtil.tokenizeAndLowerCase(line, words);
			}

			for (int i = 0; i < words.size(); i++) {
				if (Stopwords.isStopword(words.get(i))|| isNoiseWord(words.get(i))) {
					words.remove(i);
					// Stepping back rechecks the element that shifted into slot i after the
					// removal.
					i--;
				}
			}

			docWords = words.toArray(new String[words.size()]);

			for (int i = 0; i < words.size(); i++) {
				String word = words.get(i);
				if (!w2iMap.containsKey(word)) {
					// new Word
					int newIndex = w2iMap.size();
					w2iMap.put(word, newIndex);
					i2wList.add(word);
					termCountMap.put(word, new Integer(1));
				} else {
					termCountMap.put(word, termCountMap.get(word) + 1);
				}

				// This increments the enclosing Documents' cache, and updateDocs later resets it
				// to zero.
				numTokens++;
			}

			// A set counts each term once per document. For example, the words model, model, data
			// add 1 to both model and data.
			Set<String> uniqueTerms = new HashSet<>();
			Arrays.stream(docWords).forEach(uniqueTerms::add);
			uniqueTerms.forEach(t -> {
						int count = termDocCountMap.getOrDefault(t, 0);
						count++;
						termDocCountMap.put(t, count);
					}
			);
			
			words.clear();
		}

		public DocumentText(String docName, Documents documents) {
			/* read the doc */
			this.docName = docName;
			ArrayList<String> docLines = new ArrayList<String>();
			ArrayList<String> words = new ArrayList<String>();
			FileUtil.readLines(this.docName, docLines);

			for (String line: docLines) {
				FileUtil.tokenizeAndLowerCase(line, words);
			}

			// docWords keeps every token, including words outside the vocabulary, and Document
			// drops those when it maps through w2iMap. No stopword or noise filtering is done
			// here, and numTokens is left untouched.
			docWords = words.toArray(new String[words.size()]);

			for (int i = 0; i < words.size(); i++) {
				String word = words.get(i);
				if (!documents.w2iMap.containsKey(word)) {
					// skip out-of-vocabulary words.
					words.remove(i);
					i--;
				} else {
					documents.termCountMap.put(word, documents.termCountMap.get(word) + 1);
				}
			}

			// only the words kept in the vocabulary count toward document frequency
			Set<String> uniqueTerms = new HashSet<>(words);
			uniqueTerms.forEach(t -> {
						int count = termDocCountMap.getOrDefault(t, 0);
						count++;
						termDocCountMap.put(t, count);
					}
			);

			words.clear();
		}
		
		// a word is noise unless it is made of letters only or of Chinese characters
		private boolean isNoiseWord(String word){
			word = word.toLowerCase().trim();    
		    // A single character counts as noise unless it is Chinese. For example, "a" and "x1"
		    // are noise, while "ab" is not.
		    if (word.matches(".")) {
		        if (!isChinese(word))
		            return true;
		        else
		            return false;
		    } else if (word.matches("[a-zA-Z]+")) {
		        return false;
		    } else if (isChinese(word)) {
		        return false;
		    } else
		        return true;
		}
		
	    private boolean isChinese(String s) {
	        // Matches one or more characters from the CJK Unified Ideographs range.
	        return s.matches("[\\u4E00-\\u9FBF]+");
	    }
	}
	
	/**
	 * Serializable form of a document as term ids. year and projectId stay null until their
	 * setters are called.
	 */
	public static class Document implements Serializable{
		
		private static final long serialVersionUID = 5038873475744009852L;
		public Integer[] docWords;
		private String docName;
		private Integer year;
		private String projectId;

		/**
		 * Constructor of Document with the translated array and the token-index mapping.
		 */
		public Document(DocumentText documentText, Map<String, Integer> w2iMap){
			this.docName = documentText.docName;

			int length = documentText.docWords.length;
			List<Integer> terms = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				String word = documentText.docWords[i];
				// Words missing from w2iMap are skipped, so docWords can be shorter than the
				// text's word array.
				if (w2iMap.containsKey(word)) {
					terms.add(w2iMap.get(word));
				}
			}
			this.docWords = terms.toArray(new Integer[terms.size()]);				
		}

		public String getDocName() {
			return docName;
		}
		
		public Integer getYear(){
			return year;
		}

		public String getProjectId() {
			return projectId;
		}

		public void setYear(Integer year) {
			this.year = year;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}
	}

}
