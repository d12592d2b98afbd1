package csdc.topic.example.trend;

import csdc.topic.json.JTopicTrend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Trend实验
 */
public class TrendDemo {

    /**
     * Has an empty body, so printTrend is never called from here.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {

    }

    /**
     * Prints the label, the overall weight, then one line per year from 2006 to 2017 for weight
     * and project count, using 0 for missing years.
     */
    private static void printTrend(JTopicTrend topicTrend) {
        List<Integer> years = new ArrayList<>();
        for (int y = 2006; y < 2018; ++y) {
            years.add(y);
        }
        System.out.println(topicTrend.getTopic().getLabel());
        System.out.println(topicTrend.getWeight());
        years.forEach(year ->
                System.out.println(year + " " + topicTrend.getYearWeight().getOrDefault(year, 0.0)));
        years.forEach(year ->
                System.out.println(year + " " + topicTrend.getYearProjectCount().getOrDefault(year, 0)));
        System.out.println();
    }
}
