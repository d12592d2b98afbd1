/*
 * Trains LDA models over a range of topic counts K and keeps the one with the lowest perplexity
 * divided by variance. Each train method picks a ladder of K candidates from the training set
 * size, trains and scores one model per K, and records every score in scoreRecords while the best
 * model and its score are kept in lda and modelScore. The alias and graph paths then call
 * accurateModel, which trains a finer grid of K around the best candidate through updateModelK.
 * updateModelK merges the new scores into scoreRecords, sorted by K, and may replace the best
 * model.
 */
package csdc.nlp.lda.model;

import csdc.nlp.lda.conf.ConstantConfig;
import csdc.nlp.lda.util.ModelParameters;
import csdc.nlp.lda.util.SynSet;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * input training set and testing set.<br>
 * set lda type and find the best k for the lda; best k has the lowest <code>perplexity/variance</code>.<br>
 * return the lda model.<br>
 * aim at providing the user with a best model with best ks
 */
public class LDAModelEngine  implements Serializable{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(LDAModelEngine.class);
    private final Documents trainSet; // training set
    private final Documents testSet; // testing set
    /**
     * Best model found so far; it stays paired with modelScore, and both change only together in
     * the train loops.
     */
    private AbstractSamplingLDA lda; // model to ouput
    private ScoreRecord modelScore;  // model score
    /**
     * One record per trained K; after updateModelK it is sorted by ascending K.
     */
    private ScoreRecord[] scoreRecords;
    /**
     * These ladders are static and shared by every engine; accurateModel also reads the gap
     * between their first two entries to size its finer step.
     */
    private static int[] K_large = {30, 60, 90, 120, 150, 180, 210}; // only when number of docs is big, it makes sense
    private static int[] K_middle = {20, 40, 60, 80, 100, 120, 140};
    private static int[] K_small = {10, 20, 30, 40, 50, 60, 70, 80};

    @Data
    public static class ScoreRecord implements Comparable<ScoreRecord>, Serializable {
        private static final long serialVersionUID = 1L;
        int K;
        private double perplexity;
        private double variance;
        private double perplexity_variance;

        public ScoreRecord(int K) {
            this.K = K;
        }

        @Override
        public int compareTo(@NotNull ScoreRecord o) {
            double v = this.perplexity_variance-o.getPerplexity_variance();
            if (v < 0) {
                return -1;
            } else if (v > 0) {
                return 1;
            } else {
                return 0;
            }
        }
     }

    public LDAModelEngine(Documents trainSet, Documents testSet) {
        this.trainSet = trainSet;
        this.testSet = testSet;
    }

    public void trainAliasLda() throws IOException {
        // Sets of 1000 or more documents use K_large, 200 to 999 use K_middle, and anything
        // smaller uses K_small.
        int trainSetSize = trainSet.docs.size();
        int[] KCandidates;
        if (trainSetSize >= 1000) {
                KCandidates = K_large;
        } else if (trainSetSize >= 200) {
                KCandidates = K_middle;
        } else {
                KCandidates = K_small;
        }
        this.scoreRecords = new ScoreRecord[KCandidates.length];

        for (int i = 0; i < KCandidates.length; i++) {
            long start = System.currentTimeMillis();

            // initialize model
            int K = KCandidates[i];
            ModelParameters ldaParams = new ModelParameters();
            // The parameter file is read afresh for each K, so every model starts from the same
            // settings and only topicNum differs.
            ModelParameters.getParametersFromFile(ldaParams, ConstantConfig.LDA_PARAMETER_FILE);
            ldaParams.topicNum = K;
            AbstractSamplingLDA currentLDA = new AliasLDA(ldaParams);
            currentLDA.initializeModel(trainSet);
            currentLDA.inferenceModel(trainSet, 0);

            ScoreRecord currentScore = new ScoreRecord(K);
            LeftToRightEvaluator leftToRightEvaluator = new LeftToRightEvaluator(currentLDA, false);
            double perplexity = leftToRightEvaluator.perplexity(testSet, trainSet, 20);
            LOGGER.info("K: {} perplexity: {}", K, perplexity);
            currentScore.setPerplexity(perplexity);
            VarianceEvaluator varianceEvaluator = new VarianceEvaluator(currentLDA);
            double variance = varianceEvaluator.variance();
            LOGGER.info("K: {} variance: {}", K, variance);
            currentScore.setVariance(variance);
            // Lower is better; a zero variance with a positive perplexity gives Infinity, which
            // compareTo ranks after every finite score.
            double perplexity_variance = perplexity/variance;
            LOGGER.info("K: {} perplexity_variance: {}", K, perplexity_variance);
            currentScore.setPerplexity_variance(perplexity_variance);

            this.scoreRecords[i] = currentScore;
            // The null check on lda runs first, so modelScore is never dereferenced before it is
            // set; on a tie the earlier, smaller K is kept.
            if (this.lda == null || modelScore.compareTo(currentScore) > 0) {
                this.lda = currentLDA;
                this.modelScore = currentScore;
            }

            LOGGER.debug("K: {} time: {}", K, System.currentTimeMillis()-start);
        }
        // Refines the search around the best K from the ladder; scoreRecords must already hold
        // every ladder score here.
        accurateModel(KCandidates);
    }

    public void trainGraphLda(Map<Integer, Double>[] sparsity_matrix) throws IOException {
        int trainSetSize = trainSet.docs.size();
        int[] KCandidates;
        if (trainSetSize >= 1000) {
                KCandidates = K_large;
        } else if (trainSetSize >= 200) {
                KCandidates = K_middle;
        } else {
                KCandidates = K_small;
        }
        this.scoreRecords = new ScoreRecord[KCandidates.length];

        for (int i = 0; i < KCandidates.length; i++) {
            long start = System.currentTimeMillis();

            // initialize model
            int K = KCandidates[i];
            ModelParameters ldaParams = new ModelParameters();
            ModelParameters.getParametersFromFile(ldaParams, ConstantConfig.LDA_PARAMETER_FILE);
            ldaParams.topicNum = K;
            // The same similarity map array is passed to the model for every K.
            AbstractSamplingLDA currentLDA = new GraphLDA(ldaParams, sparsity_matrix);
            currentLDA.initializeModel(trainSet);
            currentLDA.inferenceModel(trainSet, 0);

            ScoreRecord currentScore = new ScoreRecord(K);
            LeftToRightEvaluator leftToRightEvaluator = new LeftToRightEvaluator(currentLDA, false);
            double perplexity = leftToRightEvaluator.perplexity(testSet, trainSet, 20);
            LOGGER.info("K: {} perplexity: {}", K, perplexity);
            currentScore.setPerplexity(perplexity);
            VarianceEvaluator varianceEvaluator = new VarianceEvaluator(currentLDA);
            double variance = varianceEvaluator.variance();
            LOGGER.info("K: {} variance: {}", K, variance);
            currentScore.setVariance(variance);
            double perplexity_variance = perplexity/variance;
            LOGGER.info("K: {} perplexity_variance: {}", K, perplexity_variance);
            currentScore.setPerplexity_variance(perplexity_variance);

            this.scoreRecords[i] = currentScore;
            if (this.lda == null || modelScore.compareTo(currentScore) > 0) {
                this.lda = currentLDA;
                this.modelScore = currentScore;
            }

            LOGGER.debug("K: {} time: {}", K, System.currentTimeMillis()-start);
        }
        accurateModel(KCandidates);
    }

    /**
     * To train and generate the best LDA model. It tunes the hyper-parameters.
     * @param synSet
     * @throws IOException
     */
    public void trainGibbsSynLDA(SynSet synSet) throws IOException {
        // start is taken once before the loop, so each time logged at the end of an iteration is
        // the total elapsed since the method began.
        long start = System.currentTimeMillis();
        int trainSetSize = trainSet.docs.size();
        int[] KCandidates;
        if (trainSetSize >= 1000) {
            KCandidates = K_large;
        } else if (trainSetSize >= 200) {
            KCandidates = K_middle;
        } else {
            KCandidates = K_small;
        }
        this.scoreRecords = new ScoreRecord[KCandidates.length];

        // This loop mirrors trainAliasLda with GibbsSynLDA models, but the method ends without the
        // accurateModel pass, so only the ladder values are tried.
        for (int i = 0; i < KCandidates.length; i++) {
            // initialize model
            ModelParameters ldaParams = new ModelParameters();
            ModelParameters.getParametersFromFile(ldaParams, ConstantConfig.LDA_PARAMETER_FILE);
            ldaParams.topicNum = KCandidates[i];
            int K = KCandidates[i];
            AbstractSamplingLDA currentLDA = new GibbsSynLDA(ldaParams, synSet);
            currentLDA.initializeModel(trainSet);
            currentLDA.inferenceModel(trainSet, 0);

            // score the model
            ScoreRecord currentScore = new ScoreRecord(K);
            LeftToRightEvaluator leftToRightEvaluator = new LeftToRightEvaluator(currentLDA, false);
            double perplexity = leftToRightEvaluator.perplexity(testSet, trainSet, 20);
            LOGGER.info("K: {} perplexity: {}", K, perplexity);
            currentScore.setPerplexity(perplexity);
            VarianceEvaluator varianceEvaluator = new VarianceEvaluator(currentLDA);
            double variance = varianceEvaluator.variance();
            LOGGER.info("K: {} variance: {}", K, variance);
            currentScore.setVariance(variance);
            double perplexity_variance = perplexity/variance;
            LOGGER.info("K: {} perplexity_variance: {}", K, perplexity_variance);
            currentScore.setPerplexity_variance(perplexity_variance);

            this.scoreRecords[i] = currentScore;
            if (this.lda == null || modelScore.compareTo(currentScore) > 0) {
                this.lda = currentLDA;
                this.modelScore = currentScore;
            }

            LOGGER.debug("K: {} time: {}", KCandidates[i], System.currentTimeMillis()-start);
        }
    }

    // trains the 8 K values around the best K found so far
    private void accurateModel(int[] KCandidates) throws IOException {
        LOGGER.info("start extension k");
        // Finds the record with the smallest perplexity_variance; the array has one entry per
        // ladder value, so it is never empty here.
        ScoreRecord min = Arrays.stream(this.scoreRecords).min(Comparator.comparing(scoreRecord -> scoreRecord.getPerplexity_variance())).get();
        int mink = min.K;
        // The step is one fifth of the ladder spacing: 6 for K_large, 4 for K_middle and 2 for
        // K_small.
        int step = (KCandidates[1] - KCandidates[0])/5;
        int[] extensionK = new int[8];
        int m = 0;
        // Offsets run from -4 to +4 steps around mink with zero skipped, filling exactly the 8
        // slots; for example mink 40 with step 2 gives 32, 34, 36, 38, 42, 44, 46, 48.
        for (int i = 0; i < 9; i++) {
            int exK = mink + step * (i-4);
            if (exK != mink)  {
                extensionK[m++] = exK;
            }
        }
        updateModelK(extensionK);
        LOGGER.info("extension k over");
    }

    public void updateModelK(int[] KCandidates) throws IOException {
        // The set of K values already trained is built once before the loop, so only K values
        // present in scoreRecords at the start of the call are skipped; scoreRecords must be
        // non-null, meaning a train method has already run.
        Set<Integer> trainedK = Arrays.stream(this.scoreRecords).map(scoreRecord -> scoreRecord.getK()).collect(Collectors.toSet());
        int start_index = this.scoreRecords.length;
        // The copy is sized for the worst case in which every candidate is new; slots for skipped
        // K stay null until the array is trimmed below.
        ScoreRecord[] newRecords = Arrays.copyOf(this.scoreRecords, start_index + KCandidates.length);

        for (int i = 0; i < KCandidates.length; i++) {
            int K = KCandidates[i];
            if (trainedK.contains(K)) {
                LOGGER.info("K: {} has been trained", K);
                continue;
            }

            long start = System.currentTimeMillis();

            // initialize model
            ModelParameters ldaParams = new ModelParameters();
            ModelParameters.getParametersFromFile(ldaParams, ConstantConfig.LDA_PARAMETER_FILE);
            ldaParams.topicNum = K;
            // Every model trained here is an AliasLDA, whichever train method filled scoreRecords.
            AbstractSamplingLDA currentLDA = new AliasLDA(ldaParams);
            currentLDA.initializeModel(trainSet);
            currentLDA.inferenceModel(trainSet, 0);

            ScoreRecord currentScore = new ScoreRecord(K);
            LeftToRightEvaluator leftToRightEvaluator = new LeftToRightEvaluator(currentLDA, false);
            double perplexity = leftToRightEvaluator.perplexity(testSet, trainSet, 20);
            LOGGER.info("K: {} perplexity: {}", K, perplexity);
            currentScore.setPerplexity(perplexity);
            VarianceEvaluator varianceEvaluator = new VarianceEvaluator(currentLDA);
            double variance = varianceEvaluator.variance();
            LOGGER.info("K: {} variance: {}", K, variance);
            currentScore.setVariance(variance);
            double perplexity_variance = perplexity/variance;
            LOGGER.info("K: {} perplexity_variance: {}", K, perplexity_variance);
            currentScore.setPerplexity_variance(perplexity_variance);

            newRecords[start_index++] = currentScore;
            // The same best-model rule applies as in the ladder loops, so a finer K can replace
            // the model chosen earlier.
            if (this.lda == null || modelScore.compareTo(currentScore) > 0) {
                this.lda = currentLDA;
                this.modelScore = currentScore;
            }

            LOGGER.debug("K: {} time: {}", K, System.currentTimeMillis()-start);
        }
        // drop the unused slots of skipped K values
        newRecords = Arrays.copyOf(newRecords, start_index);
        // Sorting by K, not by score, interleaves the new records with the ladder records, so
        // scoreRecords reads as a curve over K.
        Arrays.sort(newRecords, Comparator.comparing(scoreRecord -> scoreRecord.getK()));
        this.scoreRecords = newRecords;
    }

    public Documents getTrainSet() {
        return trainSet;
    }

    public Documents getTestSet() {
        return testSet;
    }

    public AbstractSamplingLDA getLda() {
        return lda;
    }

    public void setLda(AbstractSamplingLDA lda) {
        this.lda = lda;
    }

    public ScoreRecord getModelScore() {
        return modelScore;
    }

    public void setModelScore(ScoreRecord modelScore) {
        this.modelScore = modelScore;
    }

    public ScoreRecord[] getScoreRecords() {
        return scoreRecords;
    }

    public void setScoreRecords(ScoreRecord[] scoreRecords) {
        this.scoreRecords = scoreRecords;
    }
}
