/*
 * Lombok bean pairing a word with its index and probability, with no-argument and all-argument
 * constructors.
 */
package csdc.topic.json;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class JWordProb {
    int index;
    String word;
    double prob;
}
