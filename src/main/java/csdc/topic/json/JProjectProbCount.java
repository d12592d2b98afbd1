/*
 * Lombok bean holding an amount, a delta and integer-keyed frequency counts.
 */
package csdc.topic.json;

import lombok.Data;

import java.util.Map;

@Data
public class JProjectProbCount {

    private int amount;

    private double delta;

    // 每个概率的频数
    private Map<Integer, Integer> probCounts;
}
