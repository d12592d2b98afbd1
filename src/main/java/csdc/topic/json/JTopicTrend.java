/*
 * Wraps a topic with per-year weights, per-year project counts and a total weight, for API output.
 */
package csdc.topic.json;

import csdc.topic.entity.Topic;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * for API
 */
@Data
public class JTopicTrend {
    JTopic topic;
    Map<Integer, Double> yearWeight;
    Map<Integer, Integer> yearProjectCount;

    double weight;

    public JTopicTrend(Topic topic) {
        this.setTopic(new JTopic(topic));

        // LinkedHashMap keeps years in insertion order. Both maps start empty and weight starts at
        // zero, for callers to fill.
        Map<Integer, Double> yearWeight = new LinkedHashMap<Integer, Double>();
        this.setYearWeight(yearWeight);

        Map<Integer, Integer> yearProjectCount = new LinkedHashMap<Integer, Integer>();
        this.setYearProjectCount(yearProjectCount);

        this.setWeight(0);
    }
}
