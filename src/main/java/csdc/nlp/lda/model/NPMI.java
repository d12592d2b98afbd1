/*
 * Scores topic coherence by normalized PMI over each topic's top words. The constructor counts
 * per-word token frequencies and keeps every document's word list; averageNPMI then scores all
 * pairs of a topic's top words and divides the total by the topic count.
 */
package csdc.nlp.lda.model;

import java.util.Arrays;
import java.util.List;

public class NPMI {
    private Documents documents;
    private List<Integer>[] topWords;

    private int D, W;
    private long nums_all;
    private int[] nums;
    private List<Integer>[] docWords;

    private double lambda;

    public NPMI(List<Integer>[] topWords, Documents documents) {
        this.topWords = topWords;
        this.documents = documents;
        calculateFrequence();
        lambda = 0.2;
    }

    public double averageNPMI() {
        int k = topWords.length;
        double npmi = 0;
        for (int i = 0; i < k; i++) {
            int length = topWords[i].size();
            // Each unordered pair is taken once, so 10 top words give 45 pairs per topic.
            for (int j = 1; j < length; j++) {
                for (int l = 0; l < j; l++) {
                    int word1 = topWords[i].get(j);
                    int word2 = topWords[i].get(l);
                    double Pij = (double) calculatePij(word1, word2) / D;
                    // A pair never seen together scores -1; when Pij is positive both words occur,
                    // so their nums are nonzero.
                    if (Pij == 0) {
                        npmi += -1;
                    } else {
                        // The joint probability uses document counts over D, the marginals token
                        // counts over nums_all; lambda smooths numerator and denominator.
                        npmi += (Math.log(Pij / nums[word1] * nums_all / nums[word2] * nums_all) + lambda) / (-1 * Math.log(Pij) + lambda);
                    }
                }
            }
        }

        return npmi / k;
    }

    private void calculateFrequence() {
        D = documents.docs.size();
        W = documents.i2wList.size();
        nums = new int[W];
        docWords = new List[D];

        for (int i = 0; i < D; i++) {
            Documents.Document document = documents.docs.get(i);
            Integer[] tokens = document.docWords;
            docWords[i] = Arrays.asList(tokens);
            int len = tokens.length;
            for (int j = 0; j < len; j++) {
                nums[tokens[j]]++;
            }
            nums_all += len;
        }
    }

    private int calculatePij(int i, int j) {
        int num = 0;
        List<Integer> wordPair = Arrays.asList(i, j);
        for (int k = 0; k < D; k++) {
            // Every document is scanned for each pair.
            if (docWords[k].containsAll(wordPair)) {
                num++;
            }
        }
        return num;
    }


}
