/*
 * Lombok bean naming a topic by index and discipline, with its probability.
 */
package csdc.topic.json;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class JTopicResult {
    private int index;
    private String discipline;
    private double prob;
}
