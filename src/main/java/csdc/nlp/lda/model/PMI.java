/*
 * Builds a vocabulary-by-collocation PMI matrix from a document set. The constructor counts word
 * tokens, matching adjacent-word bigrams and document co-occurrence, turns them into log ratios,
 * then drops the counters so only the matrix stays held.
 */
package csdc.nlp.lda.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

public class PMI {

    private Documents documents;
    private List<Bigram> collocations;

    private int W, L, D;
    private long num_w_all, num_l_all;
    private int[] num_w, num_l;
    private INDArray num_wl;
    private INDArray pmi;

    public PMI(Documents documents, List<Bigram> collocations) {
        this.documents = documents;
        this.collocations = collocations;
        countFrequency();
        calculatePMI();
        clean();
    }

    /**
     * Runs last; getPmi is the only remaining output.
     */
    private void clean() {
        num_w = null;
        num_l = null;
        num_wl = null;
    }

    public INDArray getPmi() {
        return pmi;
    }

    private void calculatePMI() {
        pmi = Nd4j.create(W, L);
        for (int w = 0; w < W; w++) {
            for (int l = 0; l < L; l++) {
                // pmi = log((num_wl/D) / ((num_l/num_l_all) * (num_w/num_w_all))), the joint from
                // document counts and the marginals from token counts.
                pmi.put(w, l, Math.log(1. * num_wl.getDouble(w, l) / D / num_l[l] * num_l_all / num_w[w] * num_w_all));
            }
        }
    }

    private void countFrequency() {
        //compute num(w)
        W = documents.i2wList.size();
        L = collocations.size();
        D = documents.docs.size();
        // Dense W by D and D by L arrays, so memory grows with vocabulary and collocations times
        // documents.
        double[][] c_num_wd = new double[W][D];
        num_w = new int[W];

        for (int d = 0; d < D; d++) {
            Documents.Document document = documents.docs.get(d);
            Integer[] tokens = document.docWords;
            int len = tokens.length;
            for (int i = 0; i < len; i++) {
                c_num_wd[tokens[i]][d] += 1;
                num_w[tokens[i]]++;
            }
            num_w_all += len;
        }

        //compute num(l)
        double[][] c_num_dl = new double[D][L];
        num_l = new int[L];

        // Index lookup relies on Bigram's equals and hashCode.
        Map<Bigram, Integer> bigramIndex = new HashMap<>();
        for (int l = 0; l < L; l++) {
            bigramIndex.put(collocations.get(l), l);
        }

        for (int d = 0; d < D; d++) {
            Documents.Document document = documents.docs.get(d);
            Integer[] tokens = document.docWords;
            int len = tokens.length;
            // Every adjacent pair is tested; num_l_all counts all of them, matched or not.
            for (int i = 0; i < len - 1; i++) {
                int w1 = tokens[i];
                int w2 = tokens[i + 1];
                Bigram bigram = new Bigram(w1, w2);
                int l = bigramIndex.getOrDefault(bigram, -1);
                if (l != -1) {
                    c_num_dl[d][l] += 1;
                    num_l[l]++;
                }
            }
            num_l_all += len - 1;
        }

        //compute num(w,l) as the number of documents containing both, plus one
        for (int w = 0; w < W; w++) {
            for (int d = 0; d < D; d++) {
                c_num_wd[w][d] = c_num_wd[w][d] > 0 ? 1 : 0;
            }
        }
        for (int d = 0; d < D; d++) {
            for (int l = 0; l < L; l++) {
                c_num_dl[d][l] = c_num_dl[d][l] > 0 ? 1 : 0;
            }
        }
        // Once binarized, wd (W x D) times dl (D x L) counts documents holding both; a word in
        // documents 1 and 3 with a bigram in 3 and 4 gives 1, then 2 after the add.
        INDArray wd = Nd4j.create(c_num_wd);
        INDArray dl = Nd4j.create(c_num_dl);
        num_wl = wd.mmul(dl);
        num_wl.addi(1);
    }

}
