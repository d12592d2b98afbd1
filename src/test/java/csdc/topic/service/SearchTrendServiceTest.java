/*
 * Exercises the search, trend and topic-count services and the two demo entry points on a small
 * Fixtures engine. The engine is rebuilt in a fresh temporary directory before each test. The
 * services are created directly with new, not taken from a Spring context. Expected weights are
 * traced from the engine's own theta through row, so they follow the fixture's numbers.
 */
package csdc.topic.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csdc.nlp.lda.model.Fixtures;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.example.search.SearchDemo;
import csdc.topic.example.trend.TrendDemo;
import csdc.topic.json.JClassfier;
import csdc.topic.json.JProjectResult;
import csdc.topic.json.JTopicResult;
import csdc.topic.json.JTopicTrend;
import csdc.topic.json.JTrend;
import csdc.topic.util.TimeSequence;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchTrendServiceTest {

    @TempDir
    Path dir;
    LDAModelEngine engine;
    double[][] theta;

    @BeforeEach
    void engine() throws IOException {
        engine = Fixtures.engine(dir.resolve("docs"));
        theta = engine.getLda().getTheta();
    }

    /**
     * Looks up a project's theta row through its training index; an unknown id makes the unboxing
     * of the missing index throw.
     */
    private double[] row(String projectId) {
        return theta[engine.getTrainSet().p2iMap.get(projectId)];
    }

    @Test
    void topicsRankByMatchedWordsThenProbabilityAcrossDisciplinesCutAtK() {
        // The same engine under two discipline keys makes every topic appear twice, once per
        // discipline.
        Map<String, LDAModelEngine> engines = Map.of("法学", engine, "经济学", engine);
        SearchService searchService = new SearchService();

        // topic 2 holds both words above 1/V; topic 1 holds 法律 (0.60), topic 0 经济 (0.50)
        List<JTopicResult> all = searchService.searchTopicsByText("经济与法律", null, engines);
        assertEquals(List.of(2, 2, 1, 1, 0, 0), all.stream().map(JTopicResult::getIndex).collect(Collectors.toList()));
        assertEquals(Set.of("法学", "经济学"), all.subList(0, 2).stream().map(JTopicResult::getDiscipline).collect(Collectors.toSet()));
        // Topic 2's score multiplies its probabilities for the two matched words, each 40.1 /
        // 100.4, about 0.3994, giving about 0.1595.
        assertEquals(40.1 / 100.4 * 40.1 / 100.4, all.get(0).getProb(), 1e-9);

        // A limit of 3 cuts the six results after the third; the earlier null meant no cut.
        List<JTopicResult> top = searchService.searchTopicsByText("经济与法律", 3, engines);
        assertEquals(List.of(2, 2, 1), top.stream().map(JTopicResult::getIndex).collect(Collectors.toList()));
        // A word that no topic holds gives an empty list.
        assertTrue(searchService.searchTopicsByText("宪法", 3, engines).isEmpty());
    }

    @Test
    void projectsRankByMatchedWordsThenProbability() {
        SearchService searchService = new SearchService();
        Map<String, LDAModelEngine> engines = Map.of("法学", engine);

        List<JProjectResult> results = searchService.searchProjectsByText("经济与法律", null, engines);

        // null returns all three linked projects; a limit of 2 keeps the top two.
        assertEquals(List.of("p2", "p1", "p0"), results.stream().map(JProjectResult::getProjectId).collect(Collectors.toList()));
        assertEquals(2, searchService.searchProjectsByText("经济与法律", 2, engines).size());
    }

    @Test
    void projectsByTopicAndSimilarProjects() throws IOException, ClassNotFoundException {
        SearchService searchService = new SearchService();

        // only a project holding more than 1/K of the topic
        assertEquals(List.of("p1"), searchService.searchProjectsByTopic(1, 5, engine));
        // p0 is left out of its own similar projects, and an unknown id gives an empty list
        // instead of an error.
        List<String> similar = searchService.searchSimilarProjects("p0", 2, engine);
        assertEquals(Set.of("p1", "p2"), Set.copyOf(similar));
        assertTrue(searchService.searchSimilarProjects("p9", 2, engine).isEmpty());
    }

    @Test
    void topicTrendsWeighYearsAndCountProjects() throws IOException, ClassNotFoundException {
        TrendService trendService = new TrendService();

        JTrend trend = trendService.topicTrendOverall(2, engine);

        // p0 and p1 are from 2010 and p2 is from 2012, which gives these project counts per year.
        assertEquals(Map.of(2010, 2, 2012, 1), trend.getYearProjectsNum());
        assertEquals(3, trend.getK());
        assertEquals(2, trend.getTopicTrends().size());
        JTopicTrend first = trend.getTopicTrends().get(0);
        assertEquals(2, first.getTopic().getIndex());
        // Each year's summed theta for topic 2 is scaled by its own factor, e^0.5 for 2010 and
        // e^0.7 for 2012, and the products are added.
        assertEquals((row("p0")[2] + row("p1")[2]) * Math.exp(0.5) + row("p2")[2] * Math.exp(0.7), first.getWeight(), 1e-12);
        assertEquals(row("p0")[2] + row("p1")[2], first.getYearWeight().get(2010), 1e-12);
        // Project counts differ from weights: topic 2 counts one project, in 2012, even though
        // 2010 also carries weight.
        assertEquals(Map.of(2012, 1), first.getYearProjectCount());

        JTopicTrend single = trendService.singleTopicTrendOverall(1, engine).getTopicTrend();
        assertEquals(1, single.getTopic().getIndex());
        assertEquals(Map.of(2010, 1), single.getYearProjectCount());
        assertEquals(row("p2")[1], single.getYearWeight().get(2012), 1e-12);
    }

    @Test
    void trendClassifiersClassEveryTopicSequence() throws IOException, ClassNotFoundException {
        TrendService trendService = new TrendService();
        // The sequence length depends on the current calendar year, so the expectation is computed
        // the same way rather than fixed.
        int years = Calendar.getInstance().get(Calendar.YEAR) - 2006;

        JClassfier single = trendService.singleTrendClassFier(5, engine);
        // Class index 1 is the flat class, named 平稳 here.
        assertEquals(List.of("上升", "平稳", "下降"), List.copyOf(single.getClassNames().values()));
        // nothing in the last five years: every topic is flat
        assertEquals(Set.of(0, 1, 2), single.getClassDatas()[1].stream().map(TimeSequence::getId).collect(Collectors.toSet()));
        assertEquals(years, single.getClassDatas()[1].get(0).getData().length);

        // Two disciplines with three topics each give six sequences, each named by its discipline.
        JClassfier overall = trendService.trendClassFierOverall(5, Map.of("法学", engine, "经济学", engine));
        List<TimeSequence> sequences = Arrays.stream(overall.getClassDatas()).flatMap(List::stream).collect(Collectors.toList());
        assertEquals(6, sequences.size());
        assertEquals(Set.of("法学", "经济学"), sequences.stream().map(TimeSequence::getName).collect(Collectors.toSet()));
    }

    @Test
    void countTopicsProbGivesRunningCountsByBucket() {
        // With a width of 0.1, key i counts the phi values below (i + 1) * 0.1, so counts never
        // shrink as the key grows.
        Map<Integer, Integer> counts = new TopicService().countTopicsProb(0.1, engine).getProbCounts();

        // phi under 0.1: 0.001 twice; under 0.2: also 0.1006 four times; all twelve under 1.1
        assertEquals(2, counts.get(0));
        assertEquals(6, counts.get(1));
        assertEquals(12, counts.get(10));
    }

    @Test
    void demosPrintSearchResultsAndTrends() throws IOException, ClassNotFoundException {
        Path file = dir.resolve("法学.model");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.toFile()))) {
            out.writeObject(engine);
        }
        // System.out is swapped to capture each demo's output separately and restored in finally
        // so later tests print normally. UTF-8 keeps the Chinese text decodable.
        PrintStream stdout = System.out;
        ByteArrayOutputStream search = new ByteArrayOutputStream();
        ByteArrayOutputStream trend = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(search, true, "UTF-8"));
            // SearchDemo takes the query text and the model file; TrendDemo takes the model file
            // and "1".
            SearchDemo.main(new String[]{"经济与法律", file.toString()});
            System.setOut(new PrintStream(trend, true, "UTF-8"));
            TrendDemo.main(new String[]{file.toString(), "1"});
        } finally {
            System.setOut(stdout);
        }

        String[] lines = search.toString("UTF-8").split("\n");
        assertEquals(6, lines.length);
        assertTrue(lines[0].startsWith("JTopicResult(index=2, discipline=法学"));
        assertTrue(lines[3].startsWith("JProjectResult(projectId=p2, discipline=法学"));
        // topic 2: label, weight, the weights, then the project counts of 2006 to 2017
        String[] trendLines = trend.toString("UTF-8").split("\n");
        assertEquals(26, trendLines.length);
        assertEquals("2012 " + row("p2")[2], trendLines[8]);
        assertEquals("2012 1", trendLines[20]);
        assertEquals("2010 0", trendLines[18]);
    }
}
