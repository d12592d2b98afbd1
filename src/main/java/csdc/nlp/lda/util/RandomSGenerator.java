/*
 * Builds a random sparse similarity matrix: each of the V rows gets neighborCount distinct other
 * words with random weights summing to lambda, plus a diagonal entry of 1 - lambda.
 */
package csdc.nlp.lda.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RandomSGenerator {
	
	private RandomSGenerator() {}
	
	/**
	 * 生成指定计算邻居邻接表矩阵
	 * @param V # of vocabulary in total
	 * @param neighborCount # of visible neighbors for each word
	 * @return Similarity Matrix
	 */
	public static Map<Integer, Double>[] randomS (int V, int neighborCount) {

		double lambda = 1.0;
		
		@SuppressWarnings("unchecked")
		Map<Integer, Double>[] S = new HashMap[V];
		
		for(int i=0;i<V;++i){
			
			S[i] = new HashMap<Integer, Double>(); 
			//生成的是邻接表的值
			double rands[] = new double[neighborCount];
			double sum = 0;
			for (int j = 0; j < rands.length; j++) {
				rands[j] = Math.random();
				sum += rands[j];
			}
			// Dividing by the sum turns draws 0.3 and 0.1 into 0.75 and 0.25; with lambda 1.0 the
			// diagonal gets 0.0.
			for (int j = 0; j < rands.length; j++) {
				rands[j] /= sum;
				rands[j] *= lambda;//满足概率论的要求
			}
			//生成邻接表序号
			List<Integer> neighbors = new ArrayList<Integer>();
			int rand;
			for (int j = 0; j < neighborCount; j++) {
				do {
					rand = (int) (Math.random() * V);
				} while (rand == i || neighbors.contains(rand));
				neighbors.add(rand);
			}
			//生成邻接表
			for (int j = 0; j < neighborCount; j++) {
				S[i].put(neighbors.get(j), rands[j]);
			}
			//将S的共有变量的相似度放置在对角线上
			S[i].put(i, 1 - lambda);
		}
		
		return S;
	}
	
}
