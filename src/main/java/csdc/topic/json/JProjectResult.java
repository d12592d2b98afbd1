/*
 * Lombok bean pairing a project id and discipline with a probability.
 */
package csdc.topic.json;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class JProjectResult {
    private String projectId;
    private String discipline;
    private double prob;
}
