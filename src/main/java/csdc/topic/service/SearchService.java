/*
 * Ranks LDA topics and projects against a free-text query, a topic or a project, using each
 * model's phi (topic-word) and theta (document-topic) matrices and the training set's word and
 * project index maps. The two text searches segment the query with HanLP and score candidates
 * across every discipline engine in the map. They group candidates by how many query words passed
 * a 1/V cutoff, sort each group by score, and emit the groups from most matched words down,
 * stopping at k. The topic and similar-project searches use one engine and return at most size
 * project IDs, best first.
 */
package csdc.topic.service;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.common.Term;

import csdc.nlp.lda.model.AbstractSamplingLDA;
import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.json.JProjectResult;
import csdc.topic.json.JTopicResult;
import csdc.topic.util.Similarity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class SearchService {

    public List<JTopicResult> searchTopicsByText(String text, Integer k, Map<String, LDAModelEngine> engineMap) {
        // hanlp分词
        List<Term> terms = HanLP.segment(text);
        // Every segmented token is kept. Tokens missing from a discipline's vocabulary are dropped
        // per engine below, and a repeated token counts once per occurrence.
        List<String> words = new ArrayList<>();
        for (Term term : terms) {
            words.add(term.word);
        }
        Map<Integer, List<JTopicResult>> disciplineTops = new HashMap<>();
        // 遍历所有学科
        for (Map.Entry<String, LDAModelEngine> entry : engineMap.entrySet()) {
            String discipline = entry.getKey();
            LDAModelEngine engine = entry.getValue();
            AbstractSamplingLDA model = engine.getLda();
            Documents docSet = engine.getTrainSet();
            // 词表大小
            int V = model.getV();
            // 最低概率阈值
            double average = 1.0 / V;
            // 传入词语系列 转下标
            List<Integer> indexes = new ArrayList<>();
            for (String word : words) {
                Integer index = docSet.w2iMap.get(word);
                if (index != null) {
                    indexes.add(index);
                }
            }
            // 主题-词语频率 矩阵
            double[][] phi = model.getPhi();
            // 所有传入词的有效个数
            int wordsLength = indexes.size();
            // A discipline whose vocabulary contains none of the query words contributes no
            // topics.
            if (wordsLength == 0) {
                continue;
            }
            // 所有主题
            for (int i = 0; i < phi.length; i++) {
                // 当前主题针对该搜索的概率
                double probability = 1;
                // 当前主题针对该搜索的贡献度
                int size = wordsLength;
                // Multiplies the phi values of the passing words and counts them in size. For
                // example, values 0.01, 0.0005 and 0.02 with cutoff 0.001 give probability 0.0002
                // and size 2.
                for (Integer index : indexes) {
                    double prob = phi[i][index];
                    // 仅积累概率值前提下才累计贡献度
                    if (prob >= average) {
                        probability *= prob;
                    } else {
                        size--;
                    }
                }
                // 构造当前主题的JTopic对象
                JTopicResult topicResult = new JTopicResult(i, discipline, probability);
                // 该词对当前主题无贡献
                if (size == 0) {
                    continue;
                }
                // 贡献度不同的主题分开排序
                List<JTopicResult> wordTop = disciplineTops.get(size);
                if (wordTop == null) {
                    wordTop = new ArrayList<>();
                }
                wordTop.add(topicResult);
                disciplineTops.put(size, wordTop);
            }
        }
        // 贡献度不同的主题单独排序
        for(Map.Entry<Integer, List<JTopicResult>> entry: disciplineTops.entrySet()) {
            // Sorts each group by descending product. Equal products keep their insertion order,
            // since Collections.sort is stable.
            Collections.sort(entry.getValue(), new Comparator<JTopicResult>() {
                @Override
                public int compare(JTopicResult o1, JTopicResult o2) {
                    if (o1.getProb() > o2.getProb()) {
                        return -1;
                    } else if (o1.getProb() == o2.getProb()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        // Groups are emitted from the largest passing-word count down, so any topic matching more
        // words ranks above every topic matching fewer, whatever its product.
        List<Integer> keys = new ArrayList<>(disciplineTops.keySet());
        // 按key排序
        Collections.sort(keys);
        // 改为降序
        Collections.reverse(keys);
        // 筛选指定数量
        List<JTopicResult> results = new ArrayList<>();
        int i = 0;
        for (Integer key: keys) {
            List<JTopicResult> part = disciplineTops.get(key);
            // 返回所有主题
            if (k == null) {
                results.addAll(part);
            } else {
                int size = part.size();
                // 返回k个主题
                if (i + size > k) {
                    results.addAll(part.subList(0, k - i));
                    break;
                } else {
                    i += size;
                    results.addAll(part);
                }
            }
        }
        return results;
    }

    public List<JProjectResult> searchProjectsByText(String text, Integer k, Map<String, LDAModelEngine> engineMap) {
        // hanlp分词
        List<Term> terms = HanLP.segment(text);
        List<String> words = new ArrayList<>();
        for (Term term : terms) {
            words.add(term.word);
        }
        Map<Integer, List<JProjectResult>> disciplineTops = new HashMap<>();
        // 遍历所有学科
        for (Map.Entry<String, LDAModelEngine> entry : engineMap.entrySet()) {
            String discipline = entry.getKey();
            LDAModelEngine engine = entry.getValue();
            AbstractSamplingLDA model = engine.getLda();
            int V = model.getV();
            double average = 1.0 / V;
            Documents docSet = engine.getTrainSet();
            Map<String, Integer> w2iMap = docSet.w2iMap;
            // 主题-词语分布矩阵
            double[][] phi = model.getPhi();
            // 文档-主题分布矩阵
            double[][] theta = model.getTheta();
            // 词语下标集合
            List<Integer> indexes = new ArrayList<>();
            for (String word : words) {
                // 词语转下标
                Integer index = w2iMap.get(word);
                // 忽略主题词以外的词
                if (index != null) {
                    indexes.add(index);
                }
            }
            if (indexes.size() == 0) {
                continue;
            }
            // 遍历所有项目
            for (String projectId: docSet.p2iMap.keySet()) {
                // 文档-搜索词相似度
                double similarity = 1;
                int size = indexes.size();
                // 该项目下标
                int docId = docSet.p2iMap.get(projectId);
                for (Integer index : indexes) {
                    // 单个搜索词的相关概率
                    double word_probability = 0;
                    // 遍历所有主题 计算该词的相关概率
                    for (int i = 0; i < phi.length; i++) {
                        // 第i个主题下该词的概率
                        word_probability += phi[i][index] * theta[docId][i];
                    }
                    // 只计算大于阈值的词的概率贡献
                    if (word_probability >= average) {
                        similarity *= word_probability;
                    } else {
                        size--;
                    }
                }
                JProjectResult projectResult = new JProjectResult(projectId, discipline, similarity);
                if (size == 0) {
                    continue;
                }
                // 贡献度不同的项目分开排序
                List<JProjectResult> wordTop = disciplineTops.get(size);
                if (wordTop == null) {
                    wordTop = new ArrayList<>();
                }
                wordTop.add(projectResult);
                disciplineTops.put(size, wordTop);
            }
        }
        // Sorting, group order and cutting at k follow searchTopicsByText exactly.
        for (Map.Entry<Integer, List<JProjectResult>> entry: disciplineTops.entrySet()) {
            // 贡献度不同的项目单独排序
            Collections.sort(entry.getValue(), new Comparator<JProjectResult>() {
                @Override
                public int compare(JProjectResult o1, JProjectResult o2) {
                    if (o1.getProb() > o2.getProb()) {
                        return -1;
                    } else if (o1.getProb() == o2.getProb()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        List<Integer> keys = new ArrayList<>(disciplineTops.keySet());
        // 按key排序
        Collections.sort(keys);
        // 改为降序
        Collections.reverse(keys);
        // 筛选指定数量
        List<JProjectResult> results = new ArrayList<>();
        int i = 0;
        for (Integer key: keys) {
            List<JProjectResult> part = disciplineTops.get(key);
            // 返回所有项目
            if (k == null) {
                results.addAll(part);
            } else {
                int size = part.size();
                // 返回k个项目
                if (i + size > k) {
                    results.addAll(part.subList(0, k - i));
                    break;
                } else {
                    i += size;
                    results.addAll(part);
                }
            }
        }
        return results;
    }

    /**
     * 输入主题ID， 获得最相关topK项目
     *
     * @param topicId
     * @param size
     * @param engine
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public List<String> searchProjectsByTopic(int topicId, final int size, LDAModelEngine engine)
            throws IOException, ClassNotFoundException {
        AbstractSamplingLDA model = engine.getLda();
        Documents docSet = engine.getTrainSet();
        // 文档-主题分布矩阵
        double[][] theta = model.getTheta();
        int K = model.getK();
        // 结果结合
        Map<String, Double> probabilities = new HashMap<>();
        // 遍历所有项目
        for (String projectId: docSet.p2iMap.keySet()) {
            int docId = docSet.p2iMap.get(projectId);
            double projectProb = theta[docId][topicId];
            probabilities.put(projectId, projectProb);
        }

        List<String> projectIds = new ArrayList<>(docSet.p2iMap.keySet());
        // 去除无用的项目，加快排序速度
        Iterator<String> iterator = projectIds.iterator();
        while (iterator.hasNext()) {
            double prob = probabilities.get(iterator.next());
            // Drops projects whose share of the topic is below the uniform 1/K, for example below
            // 0.05 when K = 20, so fewer IDs are sorted.
            if (prob < 1.0 / K) {
                iterator.remove();
            }
        }
        // 排序
        Collections.sort(projectIds, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                double p1 = probabilities.get(o1);
                double p2 = probabilities.get(o2);
                if (p1 > p2) {
                    return -1;
                } else if (p1 == p2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Returns a subList view of the sorted list, holding at most size IDs.
        int length = Math.min(projectIds.size(), size);
        return projectIds.subList(0, length);
    }

    /**
     * 输入一个项目ID，返回相似的项目
     *
     * @param projectId
     * @param size
     * @param engine
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public List<String> searchSimilarProjects(String projectId, final int size, LDAModelEngine engine)
            throws IOException, ClassNotFoundException {
        AbstractSamplingLDA model = engine.getLda();
        Documents docSet = engine.getTrainSet();
        // get document-topic matrix
        double[][] theta = model.getTheta();
        // 判断是否在项目表中
        Set<String> projectIds = docSet.p2iMap.keySet();
        // An unknown project ID gives an empty list, not an error.
        if (!projectIds.contains(projectId)) {
            return new ArrayList<>();
        }
        // 原始项目对应的下标
        int r_docId = docSet.p2iMap.get(projectId);
        // 相似度集合
        Map<String, Double> similarities = new HashMap<>();
        // 遍历所有项目下标
        for (String id : projectIds) {
            int docId = docSet.p2iMap.get(id);
            // 余弦相似度
            double cossim = Similarity.cosineSimilarty(theta[docId], theta[r_docId]);
            similarities.put(id, cossim);
        }

        Set<String> ids= docSet.p2iMap.keySet();
        List<String> results = new ArrayList<>();
        for (String id : ids) {
            // Keeps only other projects of positive cosine similarity.
            if (!id.equals(projectId) && similarities.get(id) > 0) {
                results.add(id);
            }
        }

        Collections.sort(results, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                double p1 = similarities.get(o1);
                double p2 = similarities.get(o2);
                if (p1 > p2) {
                    return -1;
                } else if (p1 == p2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        int length = Math.min(results.size(), size);
        // At most size IDs, highest similarity first, as a view of results.
        return results.subList(0, length);
    }

}
