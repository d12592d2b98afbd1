/*
 * AliasLDA variant whose topic-word count for a term is a weighted sum over the term's neighbours
 * in S.
 */
package csdc.nlp.lda.model;

import csdc.nlp.lda.util.ModelParameters;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class NaiveGraphLDA extends AliasLDA implements Serializable {

    Map<Integer, Double>[] S;

    public NaiveGraphLDA(ModelParameters modelParameters, @NotNull Map<Integer, Double>[] S) {
        super(modelParameters);
        this.samplingMethodName = "graph";
        this.S = S;
    }

    /**
     * An empty S[term] yields 0; the term's own count enters only if S[term] lists it.
     */
    @Override
    protected double calculateNkt(int kTopic, int term) {
        double nktS = 0;
        for (Map.Entry<Integer, Double> sEntry : S[term].entrySet()) {
            nktS += sEntry.getValue() * nkt[kTopic][sEntry.getKey()];
        }
        return nktS;
    }
}
