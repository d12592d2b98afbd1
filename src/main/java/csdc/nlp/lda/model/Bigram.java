package csdc.nlp.lda.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A pair of adjacent term ids, used as a map key.
 */
@Data
@AllArgsConstructor
public class Bigram {
    private int first;
    private int second;
}
