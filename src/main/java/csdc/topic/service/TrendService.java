/*
 * Turns a trained LDA model into per-topic yearly trend data, then into time series handed to
 * ClassFier. topicTrendOverall walks every training project, looks up its year, and feeds each of
 * its K topic proportions from theta into updateTopicTrend. That method accumulates a
 * time-weighted total, a per-year weight sum and a per-year count of projects where the topic is
 * prominent, and topics are then ordered by the total. singleTopicTrendOverall does the same for
 * one topic index. The classifier methods use normalize to turn each topic's yearly project counts
 * into shares of that year's project total, either per discipline or across all engines in
 * engineMap.
 */
package csdc.topic.service;

import csdc.nlp.lda.model.AbstractSamplingLDA;
import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.entity.Topic;
import csdc.topic.json.JClassfier;
import csdc.topic.json.JTopicTrend;
import csdc.topic.json.JTrend;
import csdc.topic.util.ClassFier;
import csdc.topic.util.TimeSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrendService {
	
	@Autowired
	TopicService topicService;
	
	

	/**
	 * @param topN
	 * @param engine
	 * 以项目为单位，统计主题的整体趋势
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 */
	public JTrend topicTrendOverall(int topN, LDAModelEngine engine) throws IOException, ClassNotFoundException{
		AbstractSamplingLDA ldaModel = engine.getLda();
		Documents docSet = engine.getTrainSet();
		double[][] theta = ldaModel.getTheta();
		int K = ldaModel.getK();
		
		Set<String> modelIds = docSet.p2iMap.keySet();
		List<String> projectIds = new ArrayList<>(modelIds);
		
		//各年份项目的总数
		Map<Integer, Integer> yearProjectsNum = getYearProjectsNums(projectIds, docSet);
		JTrend trend = new JTrend();
		trend.setYearProjectsNum(yearProjectsNum);
		trend.setK(K);
		
		List<JTopicTrend> topicTrends = new ArrayList<>(K);
		// Each trend starts with a fresh Topic that carries only the index k, so no database
		// lookup happens here. The list position equals k until the sort below.
		for(int k = 0; k < K; ++k){
			Topic topic = new Topic();
			topic.setIndex(k);
			JTopicTrend jTopicTrend = new JTopicTrend(topic);
			topicTrends.add(jTopicTrend);
		}
		
		
		// 排序需要
		for(String id: projectIds){
			// projectIds come from p2iMap's own keys, so every lookup finds a row. Each project
			// updates all K topics, costing projects times K updates.
			int docId = docSet.p2iMap.get(id);
			int year =docSet.docs.get(docId).getYear();
			for(int k = 0; k < K; ++k){
				JTopicTrend topicTrend = topicTrends.get(k);
				updateTopicTrend(topicTrend, theta[docId][k], year, ldaModel);	
			}
		}
		
		Collections.sort(topicTrends, new Comparator<JTopicTrend>() {
			@Override
			public int compare(JTopicTrend o1, JTopicTrend o2) {
				double p1, p2;
				p1 = o1.getWeight();
				p2 = o2.getWeight();
				if(p1>p2)
					return -1;
				else if(p1 == p2)
					return 0;
				else
					return 1;
			}
		});
		// Truncates only when there are more than topN trends, leaving a subList view of the
		// sorted list.
		if(topicTrends.size() > topN)
			topicTrends = topicTrends.subList(0, topN);
		trend.setTopicTrends(topicTrends);
		
		return trend;
	}
	
	
	/**
	 * 更新年度主题的权重，以及对应的项目做统计
	 * @param topicTrend
	 * @param theta_mk
	 * @param year
	 * @param ldaModel
	 */
	private void updateTopicTrend(JTopicTrend topicTrend, double theta_mk, int year, AbstractSamplingLDA ldaModel){
		/*更新主题整体权重(加入了弱化时间跨度的指数函数系数)*/
		double weight = topicTrend.getWeight();
		int K = ldaModel.getK();
		// The factor e^(0.1*(year-2005)) favours recent projects. A 2015 project with proportion
		// 0.2 adds about 0.2*2.718 = 0.54, the same share in 2005 adds 0.2, and earlier years add
		// less.
		weight += theta_mk * Math.exp(0.1*(year-2005));
		topicTrend.setWeight(weight);
		
		/*各年份主题总的权重*/
		double percentage = 0.0;
		// Reads the running sum for this year, starting from 0.0 when the year is new.
		if(topicTrend.getYearWeight().get(year)!=null)
			percentage = topicTrend.getYearWeight().get(year);
		topicTrend.getYearWeight().put(year, percentage + theta_mk);
			
		/*各年份主题所在项目数*/
		if(theta_mk > 1.0/K){
			Integer cnt = topicTrend.getYearProjectCount().get(year);
			if(cnt == null)
				cnt = 0;
			topicTrend.getYearProjectCount().put(year, ++cnt);
		}
	}
	
	
	/**
	 * @param topicIndex
	 * @param engine
	 * 选取某一主题，进行整体趋势的分析
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 */
	public JTrend singleTopicTrendOverall(int topicIndex, LDAModelEngine engine) throws IOException, ClassNotFoundException{
		AbstractSamplingLDA ldaModel = engine.getLda();
		Documents docSet = engine.getTrainSet();
		Set<String> modelIds = docSet.p2iMap.keySet();
		List<String> projectIds = new ArrayList<>(modelIds);
		
		Map<Integer, Integer> yearProjectsNum = getYearProjectsNums(projectIds, docSet);
		JTrend trend = new JTrend();
		trend.setYearProjectsNum(yearProjectsNum);
		trend.setK(ldaModel.getK());
		
		Topic topic = new Topic();
		topic.setIndex(topicIndex);
		JTopicTrend jTopicTrend = new JTopicTrend(topic);
		double[][] theta = ldaModel.getTheta();
		// k stays fixed at topicIndex while i walks the projects. topicIndex must lie in 0..K-1,
		// or the theta access throws ArrayIndexOutOfBoundsException.
		for (int k=topicIndex,i=0;i<projectIds.size() ;i++){
			String id = projectIds.get(i);
			int docId = docSet.p2iMap.get(id);
			int year =docSet.docs.get(docId).getYear();
			updateTopicTrend(jTopicTrend, theta[docId][k], year, ldaModel);
		}
		
		
		trend.setTopicTrend(jTopicTrend);
		return trend;
	}
	
	
	
	/**
	 * @param projectIds
	 * @param docSet
	 * @return
	 * 返回一个映射：年份->项目数量
	 */
	public Map<Integer, Integer> getYearProjectsNums(List<String> projectIds, Documents docSet){
		Map<Integer, Integer> yearProjectsNums = new HashMap<>();
		Map<String, Integer> p2iMap = docSet.p2iMap;
		for(String projectId: projectIds){
			// Every id must be a key of p2iMap. An unknown id yields null, and unboxing it throws
			// NullPointerException.
			int year = docSet.docs.get(p2iMap.get(projectId)).getYear();
			Integer count = yearProjectsNums.get(year);
			if(count == null)
				count = 0;
			yearProjectsNums.put(year, ++count);
		}
		return yearProjectsNums;
	}
	
	
	/*
	 * 单个学科的主题，每个主题做一个分类器，根据满足条件的主题数量，判断主题趋势
	 */
	public JClassfier singleTrendClassFier(int range, LDAModelEngine engine) throws IOException, ClassNotFoundException{
		AbstractSamplingLDA ldaModel = engine.getLda();
		// Passing K as topN keeps every topic, so the classifier sees all K series, ordered by
		// weighted total.
		JTrend trend = topicTrendOverall(ldaModel.getK(), engine);
		List<JTopicTrend> topicTrends = trend.getTopicTrends();
		List<TimeSequence> sequences = new ArrayList<>();
		for(JTopicTrend jTopicTrend: topicTrends){
			// Each series divides a topic's yearly count of prominent projects by that year's
			// number of projects in the same model.
			double[] values = normalize(jTopicTrend.getYearProjectCount(), trend.getYearProjectsNum());
			TimeSequence timeSequence = new TimeSequence(jTopicTrend.getTopic().getIndex(), values);
			sequences.add(timeSequence);
		}
		ClassFier classFier = new ClassFier(sequences, range);
		return new JClassfier(classFier);
	}
	
	/**
	 * @param range 时间范围
	 * @param engineMap
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public JClassfier trendClassFierOverall(int range, Map<String, LDAModelEngine> engineMap) throws IOException, ClassNotFoundException{
		//key 是学科代码 ；value 是该学科的话题时间序列
		Map<String, List<TimeSequence>> sequences = new HashMap<>();
		//key 是年份； value是该年份的项目总数
		Map<Integer, Integer> allYearProjectsNum = new HashMap<>();
		Map<String, List<JTopicTrend>> disciplineTrends = new HashMap<>();
		for(Map.Entry<String, LDAModelEngine> entry: engineMap.entrySet()){
			AbstractSamplingLDA ldaModel = entry.getValue().getLda();
			JTrend trend = topicTrendOverall(ldaModel.getK(), entry.getValue());
			List<JTopicTrend> topicTrends = trend.getTopicTrends();
			
			// Sums yearly project totals over all engines, so allYearProjectsNum holds, for each
			// year, the number of projects in every model combined.
			for(Map.Entry<Integer, Integer> integerEntry: trend.getYearProjectsNum().entrySet()){
				int year = integerEntry.getKey();
				int num = integerEntry.getValue();
				Integer oldNum = allYearProjectsNum.get(year);
				if(oldNum == null)
					oldNum = 0;
				allYearProjectsNum.put(year, num + oldNum);
			}
			disciplineTrends.put(entry.getKey(), topicTrends);
		}
		
		//构造时间序列，并保存在sequences中
		for(Map.Entry<String, List<JTopicTrend>> entry: disciplineTrends.entrySet()){
			String discipline = entry.getKey();
			List<JTopicTrend> topicTrends = entry.getValue();
			List<TimeSequence> timeSequences = new ArrayList<>();
			for(JTopicTrend jTopicTrend: topicTrends){
				// Unlike singleTrendClassFier, counts are divided by the cross-discipline total,
				// so a topic's share reflects all projects of that year, not only its own
				// discipline's.
				double[] values = normalize(jTopicTrend.getYearProjectCount(), allYearProjectsNum);
				TimeSequence timeSequence = new TimeSequence(jTopicTrend.getTopic().getIndex(),discipline,  values);
				timeSequences.add(timeSequence);
			}
			sequences.put(discipline, timeSequences);
		}
		ClassFier classFier = new ClassFier(sequences, range);
		return new JClassfier(classFier);
	}
	
	
	
	/**
	 * Produces one value per year from 2006 up to the year before the current one, with index 0
	 * for 2006. Years with no prominent projects become 0, and years before 2006 are dropped. In
	 * both callers the counts and totals come from the same projects, so a year present in
	 * yearProbCount always has a total to divide by.
	 */
	private double[] normalize(Map<Integer, Integer> yearProbCount, Map<Integer, Integer> yearProjectsNum){
		// Uses the current calendar year, so the length of the series changes as the year turns.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
		double[] results = new double[year-2006 + 1];
		// j is the array slot and always equals i - 2006.
		int j = 0;
		for(int i = 2006; i<=year; ++i){
			Integer count = yearProbCount.get(i);
			if(count == null)
				results[j++] = 0;
			else 
				results[j++] = (double)count / yearProjectsNum.get(i);
		}
		return results;
	}

	
}
