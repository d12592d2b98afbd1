/*
 * Answers queries against a trained LDA model held by an LDAModelEngine, and reads or updates
 * stored Topic records through the injected ISamplingLdaDao. topTopics ranks one project's topics
 * by its row of the document-topic matrix theta and attaches the stored Topic for each index and
 * discipline. topWords ranks vocabulary words for one topic by its row of the topic-word matrix
 * phi. countTopicsProb builds a cumulative histogram of every phi value. The model and training
 * documents are passed in on each call, so the service keeps no model state of its own.
 */
package csdc.topic.service;

import csdc.nlp.lda.model.AbstractSamplingLDA;
import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.dao.ISamplingLdaDao;
import csdc.topic.entity.Topic;
import csdc.topic.enums.DisciplineType;
import csdc.topic.json.JTopic;
import csdc.topic.json.JTopicProbCount;
import csdc.topic.json.JWordProb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TopicService {
	@Resource
	ISamplingLdaDao dao;
	
	/**
	 * 取出top N 的topic
	 * @param projectId 
	 * @param topN
	 * @param discipline
	 * @param engine
	 * @return
	 */
	public List<JTopic> topTopics(String projectId, int topN, String discipline, LDAModelEngine engine){
		AbstractSamplingLDA lda = engine.getLda();
		Documents documents = engine.getTrainSet();
		Map<String, Integer> p2i = documents.p2iMap;
		double[][] theta = lda.getTheta();
		// The project id is mapped to its row in theta through the training set's p2iMap. A
		// project that was not in the training set has no row, so it is rejected with a
		// RuntimeException.
		Integer index = p2i.get(projectId);
		if(index == null) throw new RuntimeException("文档不存在");
		final double[] pmk = theta[index];
		int K = lda.getK();
		List<JTopic> topics = new ArrayList<>();
		// One database lookup is made per topic, so K topics cost K queries. Every topic is kept
		// before sorting, and topN only cuts the sorted list.
		for(int i = 0; i < K;++i){
			Topic topic = findTopicByIndex(i,discipline);
			JTopic topicInfo = new JTopic(topic);
			topicInfo.setProb(theta[index][i]);
			topics.add(topicInfo);
		}
		// Sorts by descending probability, read from pmk at each JTopic's getIndex(). Equal
		// probabilities compare as 0, so Collections.sort, being stable, leaves tied topics in
		// their prior order.
		Collections.sort(topics, new Comparator<JTopic>() {
			@Override
			public int compare(JTopic o1, JTopic o2) {
				double p1 = pmk[o1.getIndex()];
				double p2 = pmk[o2.getIndex()];
				if(p1>p2)
					return -1;
				else if(p1 == p2)
					return 0;
				else
					return 1;
			}
		});
		// The result is a subList view of the sorted list, and a topN larger than K returns all K
		// topics.
		int length = Math.min(topN, topics.size());
		return topics.subList(0, length);
	}
	
	public List<JWordProb> topWords(int index, int topN, LDAModelEngine engine){
		AbstractSamplingLDA ldaModel = engine.getLda();
		Documents documents = engine.getTrainSet();
		int V = ldaModel.getV();
		int K = ldaModel.getK();
		// Only the upper bound is checked: index must be below K for phi[index] to be a topic row.
		if(index >= K)
			throw new RuntimeException("主题序号不正确");
		double[] phi_t = ldaModel.getPhi()[index];
		List<JWordProb> wordProbList = new ArrayList<>(V);
		// Builds one entry per vocabulary word, pairing word id i with its string in i2wList and
		// its probability phi[index][i], so i2wList must hold at least V entries.
		for(int i = 0; i < V; ++i){
			wordProbList.add(new JWordProb(i, documents.i2wList.get(i), phi_t[i]));
		}
		Collections.sort(wordProbList, new Comparator<JWordProb>() {
			@Override
			public int compare(JWordProb o1, JWordProb o2) {
				double p1 = o1.getProb();
				double p2 = o2.getProb();
				if(p1>p2)
					return -1;
				else if(p1 == p2)
					return 0;
				else
					return 1;
			}
		});
		// Returns a subList view of the topN most probable words. topN must not exceed V, or
		// subList throws IndexOutOfBoundsException.
		return wordProbList.subList(0, topN);
	}
	
	
	
	
	/*
	 * 获取Jaccard相似度计算消耗的时间
	 */
	long timeJaccardSimilarity = 0;
	long timeWeightJaccardSimilarity = 0;
	public long getTimeJaccardSimilarity() {
		return timeJaccardSimilarity;
	}
	public long getTimeWeightJaccardSimilarity() {
		return timeWeightJaccardSimilarity;
	}
	

	public Topic findTopicByIndex(int index, String disciplineType){
		// The HQL condition combines the topic index with the DisciplineType matched to the given
		// value, placed in quotes, and the result of dao.query is returned as one Topic.
		String queryString = "from Topic t where t.index = " + index + " and t.disciplineType = " + "'" + DisciplineType.getByValue(disciplineType) + "'";
		return dao.query(Topic.class, queryString);
	}
	
	public Topic findTopicById(String topicId){
		return dao.findOne(Topic.class, topicId);
	}
	
	@Deprecated
	public JTopicProbCount countTopicsProb(double delta,  LDAModelEngine engine){
		AbstractSamplingLDA ldaModel = engine.getLda();
		double[][] phi = ldaModel.getPhi();
		JTopicProbCount topicProbCount = new JTopicProbCount();
		topicProbCount.setDelta(delta);
		Map<Integer, Integer> probCounts = new HashMap<Integer, Integer>();
		// Each phi value goes to bucket floor(value/delta). With delta 0.1, weight is 10, so a
		// value of 0.25 falls in bucket 2 and a value of exactly 1.0 lands in bucket 10.
		double weight = 1.0/delta;
		for(int i = 0; i < phi.length; ++i)
			for(int j = 0; j < phi[i].length; ++j){
				int position = (int)Math.floor(phi[i][j]*weight);
				Integer count = probCounts.get(position);
				count = count == null ? 1 : ++count;
				probCounts.put(position, count);
			}
		// Turns bucket counts into running totals for buckets 0 through (int)weight, so bucket i
		// ends up counting values below (i+1)*delta. Empty buckets in that range are stored as 0
		// so the chain of sums has no gaps. With delta 0.3, weight is 3.33 and the loop stops at
		// bucket 3.
		for(int i=1; i<=(int)weight; ++i){
			Integer pre =probCounts.get(i-1);
			if(pre == null){
				pre = 0;
				probCounts.put(i-1, 0);
			}
			Integer cur = probCounts.get(i);
			if(cur == null)
				cur = 0;
			probCounts.put(i, cur+pre);
		}
		topicProbCount.setProbCounts(probCounts);
		return topicProbCount;
	}
	
	public List<Topic> findAll(){
		return dao.query("from Topic t");
	}
	
	public void modify(Topic topic){
		dao.modify(topic);
	}
	
	
}
