/*
 * Scores topics by document co-occurrence of their top terms: the constructor turns each document
 * into a set of its word indices, calculateCofTopic sums a smoothed log conditional frequency over
 * term pairs, and calculateAverageCofTopics averages that score over topics.
 */
package csdc.nlp.lda.util;

import csdc.nlp.lda.model.Documents;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 计算结果Topic关于前若干个常见词的概率大小 注意：该计算在无Reference Corpus情况下使用，若有外部corpus，使用CP方法计算较好
 * 
 */
public class TopicCoherenceMeasure {

	private final Set<Integer>[] docTermSets;
	private final int numberOfDocs;

	@SuppressWarnings("unchecked")
	public TopicCoherenceMeasure(List<Documents.Document> documents) {
		docTermSets =
				documents
						.stream()
						.map(document -> {
							HashSet<Integer> set = new HashSet<>();
							Arrays.stream(document.docWords).forEach(set::add);
							return set;
						})
						.collect(Collectors.toList())
						.toArray(new HashSet[documents.size()]);
		numberOfDocs = docTermSets.length;

	}

	/**
	 * 计算在某一主题下K个最常见词语的共现概率
	 * 
	 * @param topTerms
	 *            该主题中概率最大的若干词语下标
	 * @return 共现概率值
	 */
	public double calculateCofTopic(List<Integer> topTerms) {
		int len = topTerms.size();
		double c = 0;
		// Fewer than two terms gives no pairs and a score of 0.
		for (int m = 1; m < len; m++) {
			for (int l = 0; l < m; l++) {
				int dml = 0;
				int dl = 0;
				for (int i = 0; i < this.numberOfDocs; i++) {
					if (docTermSets[i].contains(topTerms.get(l))) {
						dl++;
						if (docTermSets[i].contains(topTerms.get(m))) {
							dml++;
						}
					}
				}
				// Each pair adds log((D(l,m)+1)/(D(l)+1)); with term l in 4 documents and both
				// terms in 1, that is log(2/5) ≈ -0.92. The +1 avoids log 0, and since D(l,m) ≤
				// D(l) no term is positive.
				c += Math.log((dml + 1.0) / (dl + 1));
			}
		}
		return c;
	}

	/**
	 * 计算整个模型的平均共现概率
	 * 
	 * @param topTermsOfTopics
	 *            整个模型中，各个主题的关键词列表
	 * @return 整个模型的平均共现概率
	 */
	public double calculateAverageCofTopics(List<Integer>[] topTermsOfTopics) {
		return Arrays.stream(topTermsOfTopics)
							.map(topTerms -> this.calculateCofTopic(topTerms))
							.reduce(0.0, (a, b) -> a + b) / topTermsOfTopics.length;
	}

}
