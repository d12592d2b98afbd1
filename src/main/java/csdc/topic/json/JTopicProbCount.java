/*
 * Lombok bean holding a delta and integer-keyed counts per probability.
 */
package csdc.topic.json;

import lombok.Data;

import java.util.Map;

@Data
public class JTopicProbCount {
    private double delta;

    // 每个概率的频数
    private Map<Integer, Integer> probCounts;
}
