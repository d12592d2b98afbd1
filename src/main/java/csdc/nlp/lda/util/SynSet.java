/*
 * Indexes a synonym thesaurus against the corpus vocabulary: each line's leading code becomes a
 * category numbered by line order, and each listed word found in documents.w2iMap is linked both
 * ways between word index and category index.
 */
package csdc.nlp.lda.util;

import csdc.nlp.lda.conf.PathConfig;
import csdc.nlp.lda.model.Documents;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynSet {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynSet.class);
	
	private static final double[] similarityArray =
			{1, 2, 4, 8, 16, 32};
	
	public Map<Integer, List<Integer>> w2c;
	public Map<Integer, List<Integer>> c2w;
	private Map<String, Integer> c2i;
	private List<String> i2c;

	private Documents documents;
	
	public SynSet(Documents documents) throws IOException {
		this.documents = documents;
		w2c = new HashMap<>();
		c2w = new HashMap<>();
		c2i = new HashMap<>();
		i2c = new ArrayList<>();
		initialArguments(documents.w2iMap);
	}

	/**
	 * 从哈工大语义库中，提取出语义树结构，用于填充符合给定语料的语义矩阵。
	 * 本函数定义了如下map：
	 * w2c：给定词在语料中的下标，可查得该词属于哪些类别
	 * c2w：给定类别在结构中的下标，者查得该类别包含哪些词语
	 * c2i：给定层次化的类别名称，可以查得该类在结构中的下标
	 * i2c：给定类别在结构中的下标，可以查得该类别的名称
	 * @param w2iMap
	 * @throws IOException
	 */
	private void initialArguments(Map<String, Integer> w2iMap) throws IOException {
		String path = PathConfig.SimilarityWordsPath;
		// The file is decoded as GBK.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "GBK"))) {

			String line = null;
			int cindex = 0;
			while((line = bufferedReader.readLine()) != null) {
				String[] words = line.split(" ");
				String code = words[0];
				// cindex equals the list size, so add appends and i2c.get(n) is line n's code; a
				// repeated code keeps both entries in i2c while c2i keeps the later line.
				i2c.add(cindex, code);
				c2i.put(code, cindex);
				for(int i = 1; i < words.length; i++) {
					Integer index = w2iMap.get(words[i]);// 当前词在语料中的下标
					if(index != null) { // 去除未在语料中出现过的同义词
						// getOrDefault does not store the new list, so the put that follows is
						// what keeps it.
						List<Integer> codes = w2c.getOrDefault(index, new ArrayList<>());
						codes.add(cindex);
						w2c.put(index, codes);
						List<Integer> ws = c2w.getOrDefault(cindex, new ArrayList<>());
						ws.add(index);
						c2w.put(cindex, ws);
					}
				}
				++cindex;
			}
		}

		LOGGER.info("同义词词林提取完成！");
	}

}
