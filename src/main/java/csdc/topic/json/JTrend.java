/*
 * Lombok data bean holding a year-to-project-count map, the int K, and JTopicTrend values, singly
 * and as a list.
 */
package csdc.topic.json;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 用于储存专题内的历年项目数、研究热点
 *
 *
 */

@Data
public class JTrend {
    private Map<Integer, Integer> yearProjectsNum;
    private int K;
    private List<JTopicTrend> topicTrends;
    private JTopicTrend topicTrend;
}
