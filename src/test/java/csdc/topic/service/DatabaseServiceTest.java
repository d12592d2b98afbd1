/*
 * Integration tests that run the topic services against a MariaDB test database through the Spring
 * XML context. One context and one DAO are shared by all tests. The JDBC URL property is set
 * before the context is built and cleared after it closes, and each test starts with the Project
 * and Topic tables emptied. Engines are built from Fixtures corpora in the temporary directory.
 * They pass between test and service as Java-serialized model files, written and read back by the
 * two helpers.
 */
package csdc.topic.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import csdc.nlp.lda.conf.PathConfig;
import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.Fixtures;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.nlp.lda.model.AbstractSamplingLDA;
import csdc.nlp.lda.model.AliasLDA;
import csdc.nlp.lda.model.GibbsSynLDA;
import csdc.nlp.lda.model.GraphLDA;
import csdc.nlp.lda.util.ModelParameters;
import csdc.nlp.lda.util.RandomSGenerator;
import csdc.nlp.lda.util.SimilarityMatrixNormalizer;
import csdc.nlp.lda.util.SynSet;
import csdc.topic.dao.ISamplingLdaDao;
import csdc.topic.entity.Project;
import csdc.topic.entity.Topic;
import csdc.topic.enums.DisciplineType;
import csdc.topic.example.topic.TopicSimilarityAnalysis;
import csdc.topic.json.JTopic;
import csdc.topic.json.JWordProb;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class DatabaseServiceTest {

    /**
     * Static because they are built once in start, shared by every test and closed in stop.
     */
    static ClassPathXmlApplicationContext context;
    static ISamplingLdaDao dao;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        // Set before the context is created so the value is in place while its beans are built;
        // createDatabaseIfNotExist lets the MariaDB driver create the test schema if it is absent.
        System.setProperty("jdbc.url", "jdbc:mariadb://localhost:3306/csdc_topic_test?createDatabaseIfNotExist=true");
        context = new ClassPathXmlApplicationContext("/spring-application.xml");
        dao = context.getBean(ISamplingLdaDao.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        System.clearProperty("jdbc.url");
    }

    @BeforeEach
    void clean() {
        // Deleting every row before each test keeps counts, such as the four topics expected from
        // findAll, independent of earlier tests.
        dao.delete(dao.query("from Project"));
        dao.delete(dao.query("from Topic"));
    }

    /**
     * Every project gets the discipline 法学 and the name 项目 followed by its id, which the
     * divideDiscipline listings expect.
     */
    private static Project project(String id, String grantedId, String ctype, Integer year, String cfile) {
        Project project = new Project();
        project.setId(id);
        project.setName("项目" + id);
        project.setGrantedId(grantedId);
        project.setCtype(ctype);
        project.setYear(year);
        project.setCfile(cfile);
        project.setDisciplineType("法学");
        return project;
    }

    private static Topic topic(String id, int index, DisciplineType disciplineType, String topLabels) {
        Topic topic = new Topic();
        topic.setId(id);
        topic.setIndex(index);
        topic.setDisciplineType(disciplineType);
        topic.setTopLabels(topLabels);
        return topic;
    }

    /**
     * Reads back an engine written by write or by a service; the cast fails if the file holds
     * another type.
     */
    private static LDAModelEngine read(Path file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file.toFile()))) {
            return (LDAModelEngine) in.readObject();
        }
    }

    private static void write(LDAModelEngine engine, Path file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.toFile()))) {
            out.writeObject(engine);
        }
    }

    @Test
    void projectServiceFindsGrantedGeneralProjectsAfter2005() throws IOException, ClassNotFoundException {
        dao.add(List.of(project("p1", "g1", "general", 2010, null), project("p2", null, "general", 2010, null),
                project("p3", "g3", "key", 2010, null), project("p4", "g4", "general", 2005, null)));
        LdaProjectService projectService = context.getBean(LdaProjectService.class);

        // Only p1 qualifies: p2 has no grant id, p3 is not general, and p4's year of 2005 is not
        // after 2005.
        assertEquals(List.of("p1"), projectService.findGrantedProjects().stream().map(Project::getId).collect(Collectors.toList()));
        assertEquals("key", projectService.findById("p3").getCtype());
        assertNull(projectService.findById("p9"));

        List<Project> projects = List.of(project("p5", "g5", "general", 2011, "a/2011/x"));
        Path file = dir.resolve("projects.obj");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.toFile()))) {
            out.writeObject(projects);
        }
        // ProjectsPath is a static field, so it is pointed at the temporary file and restored in
        // finally to keep later tests on the shipped path.
        String shipped = PathConfig.ProjectsPath;
        PathConfig.ProjectsPath = file.toString();
        try {
            assertEquals(projects, projectService.readProjects());
        } finally {
            PathConfig.ProjectsPath = shipped;
        }

        LDAModelEngine engine = Fixtures.engine(dir.resolve("docs"));
        double[][] theta = engine.getLda().getTheta();
        // A linked project gets its own theta row, while an unknown id yields a zero vector over
        // the engine's three topics rather than an error.
        assertArrayEquals(theta[engine.getTrainSet().p2iMap.get("p1")], projectService.projectTopicDistribution("p1", engine));
        assertArrayEquals(new double[3], projectService.projectTopicDistribution("p9", engine));
    }

    @Test
    void topicServiceFindsModifiesAndRanksTopics() throws IOException {
        // t0 and t3 share index 0 in different disciplines, so lookups need both index and
        // discipline; t1 starts with no labels.
        dao.add(new Topic[]{topic("t0", 0, DisciplineType.法学, "经济 学;市场;金融"), topic("t1", 1, DisciplineType.法学, null),
                topic("t2", 2, DisciplineType.法学, "a;b"), topic("t3", 0, DisciplineType.经济学, "c;d")});
        TopicService topicService = context.getBean(TopicService.class);

        assertEquals("t0", topicService.findTopicByIndex(0, "法学").getId());
        assertEquals("t3", topicService.findTopicByIndex(0, "经济学").getId());
        assertEquals(2, topicService.findTopicById("t2").getIndex());
        assertEquals(4, topicService.findAll().size());
        Topic t1 = topicService.findTopicById("t1");
        t1.setTopLabels("法律;法院;司法");
        // modify persists the change, so a fresh lookup sees the new labels, and topTopics later
        // uses them for topic 1.
        topicService.modify(t1);
        assertEquals("法律;法院;司法", topicService.findTopicById("t1").getTopLabels());

        LDAModelEngine engine = Fixtures.engine(dir.resolve("docs"));
        List<JTopic> topics = topicService.topTopics("p1", 2, "法学", engine);
        assertEquals(List.of(1, 0), topics.stream().map(JTopic::getIndex).collect(Collectors.toList()));
        // A label joins the first two semicolon-separated entries with &, and the space in 经济 学 is
        // removed, giving 经济学&市场.
        assertEquals("法律&法院", topics.get(0).getLabel());
        assertEquals("经济学&市场", topics.get(1).getLabel());
        assertEquals("法学", topics.get(0).getDiscipline());
        assertEquals(List.of("经济", "市场"), topicService.topWords(0, 2, engine).stream().map(JWordProb::getWord).collect(Collectors.toList()));
        // Index 3 is out of range for three topics. Unlike projectTopicDistribution, topTopics
        // throws for the unknown project p9.
        assertThrows(RuntimeException.class, () -> topicService.topWords(3, 2, engine));
        assertThrows(RuntimeException.class, () -> topicService.topTopics("p9", 2, "法学", engine));
    }

    @Test
    void updateProjectInfoLinksDocumentsToProjectsAndRewritesEachEngine() throws IOException, ClassNotFoundException {
        // Training and test texts come from separate ranges and are saved together in one model
        // file named after the discipline.
        Documents train = Fixtures.read(Fixtures.corpus(dir.resolve("train"), 0, 4));
        Documents test = Fixtures.read(Fixtures.corpus(dir.resolve("test"), 4, 6));
        Files.createDirectories(dir.resolve("models"));
        Path file = dir.resolve("models").resolve("法学.model");
        write(new LDAModelEngine(train, test), file);
        // p0 and p1 match training texts and p4 matches a test text. p7 names a text in neither
        // set, and p2 has no grant id, so doc2 stays unlinked.
        dao.add(List.of(project("p0", "g0", "general", 2010, "upload/2010/doc0"), project("p1", "g1", "general", 2011, "upload/2011/doc1"),
                project("p4", "g4", "general", 2012, "upload/2012/doc4"), project("p7", "g7", "general", 2012, "upload/2012/doc7"),
                project("p2", null, "general", 2012, "upload/2012/doc2")));
        DocumentService documentService = context.getBean(DocumentService.class);

        documentService.updateProjectInfo(dir.resolve("models").toString());
        // a second run keeps the links
        documentService.updateProjectInfo(dir.resolve("models").toString());

        LDAModelEngine engine = read(file);
        Documents linked = engine.getTrainSet();
        // Map equality proves p2iMap holds exactly these two entries, so the second run added
        // nothing and p7 was skipped.
        assertEquals(Map.of("p0", linked.d2iMap.get("doc0.txt"), "p1", linked.d2iMap.get("doc1.txt")), linked.p2iMap);
        Documents.Document doc0 = linked.docs.get(linked.d2iMap.get("doc0.txt"));
        // The year and project id are copied from the matched project onto the document itself.
        assertEquals(2010, doc0.getYear());
        assertEquals("p0", doc0.getProjectId());
        assertNull(linked.docs.get(linked.d2iMap.get("doc2.txt")).getProjectId());
        assertEquals(Map.of("p4", engine.getTestSet().d2iMap.get("doc4.txt")), engine.getTestSet().p2iMap);
    }

    @Test
    void divideDisciplineCopiesTextsByDisciplineAndListsTheMissing() throws IOException {
        // Input is laid out as year folders of texts; the output mirrors that layout under one
        // folder per discipline.
        Path input = Files.createDirectories(dir.resolve("input").resolve("2010"));
        Files.write(input.resolve("doc0.txt"), "经济".getBytes(UTF_8));
        Files.write(input.resolve("doc3.txt"), "法律".getBytes(UTF_8));
        Project unknown = project("p3", "g3", "general", 2010, "upload/2010/doc3");
        // A project with no discipline is sent to the 未知学科 folder rather than dropped.
        unknown.setDisciplineType(null);
        dao.add(List.of(project("p0", "g0", "general", 2010, "upload/2010/doc0"), project("p1", "g1", "general", 2010, " "),
                project("p2", "g2", "general", 2011, "upload/2011/doc2"), unknown));
        Path output = Files.createDirectories(dir.resolve("output"));

        context.getBean(DisciplineDivideService.class).divideDiscipline(dir.resolve("input").toString(), output.toString());

        assertEquals("经济", Files.readString(output.resolve("法学/2010/doc0.txt")));
        assertEquals("法律", Files.readString(output.resolve("未知学科/2010/doc3.txt")));
        // p1's blank cfile counts as having no application file and goes to the first listing.
        // p2's cfile names a 2011 text that the input lacks, so it goes to the second. Each line
        // holds year, discipline, id and name, separated by tabs.
        assertEquals("2010\t法学\tp1\t项目p1\n", Files.readString(output.resolve("缺少申请书的项目.txt")));
        assertEquals("2011\t法学\tp2\t项目p2\n", Files.readString(output.resolve("缺少txt的项目.txt")));
    }

    @Test
    void updateModelAddsNewTextsToATrainedEngine() throws IOException, ClassNotFoundException {
        Documents train = Fixtures.read(Fixtures.corpus(dir.resolve("train"), 0, 9));
        AliasLDA lda = Fixtures.trained(train);
        LDAModelEngine engine = new LDAModelEngine(train, train);
        engine.setLda(lda);
        for (int i = 0; i < 12; i++) {
            // Years cycle through 2010, 2011 and 2012 by i % 3, so p10 gets 2010 + 10 % 3 = 2011,
            // as asserted at the end.
            dao.add(project("p" + i, "g" + i, "general", 2010 + i % 3, "upload/" + (2010 + i % 3) + "/doc" + i));
        }
        // Links the training documents to their projects before the update, which must then keep
        // those links while adding new ones.
        context.getBean(DocumentService.class).updateDocumentProjectInfo(train);
        Fixtures.corpus(dir.resolve("new"), 9, 12);
        // doc0 is already in the training set, and the result is 9 + 3 = 12 documents, so the copy
        // is not added a second time.
        Files.copy(dir.resolve("train").resolve("doc0.txt"), dir.resolve("new").resolve("doc0.txt"));
        Path output = dir.resolve("法学.model");

        // updateModel writes the grown engine to the output path, where it is read back for the
        // checks.
        context.getBean(LDAModelService.class).updateModel(dir.resolve("new").toString(), engine, output.toString());

        LDAModelEngine updated = read(output);
        assertEquals(12, updated.getTrainSet().docs.size());
        assertEquals(12, updated.getLda().getTheta().length);
        assertEquals(12, updated.getTrainSet().p2iMap.size());
        assertEquals(updated.getTrainSet().d2iMap.get("doc10.txt"), updated.getTrainSet().p2iMap.get("p10"));
        assertEquals(2011, updated.getTrainSet().docs.get(updated.getTrainSet().p2iMap.get("p10")).getYear());
    }

    @Test
    void updateModelAddsANewTextToAReadBackGraphOrSynonymEngine() throws IOException, ClassNotFoundException {
        Documents train = Fixtures.read(Fixtures.corpus(dir.resolve("train"), 0, 9));
        int V = train.i2wList.size();
        // A random similarity matrix over the V training words, normalized with lambda 0.3, is
        // what GraphLDA is built on.
        Map<Integer, Double>[] S = RandomSGenerator.randomS(V, 4);
        SimilarityMatrixNormalizer.normalize(V, 0.3, S);
        // 经济 stands in two synonym groups
        SynSet synSet = Fixtures.synSet(train, dir.resolve("synonyms.txt"), "Da01= 经济 增长\nDa02= 经济 市场 金融\n");
        ModelParameters parameters = new ModelParameters();
        parameters.topicNum = 3;
        parameters.iteration = 20;
        Fixtures.corpus(dir.resolve("new"), 9, 10);
        Path file = dir.resolve("法学.model");
        // Both models are trained on the same corpus and saved to the same file in turn. The
        // service is handed the engine read back from disk, not the one in memory.
        for (AbstractSamplingLDA lda : List.of(new GraphLDA(parameters, S), new GibbsSynLDA(parameters, synSet))) {
            lda.initializeModel(train);
            lda.inferenceModel(train, 0);
            LDAModelEngine engine = new LDAModelEngine(train, train);
            engine.setLda(lda);
            write(engine, file);

            context.getBean(LDAModelService.class).updateModel(dir.resolve("new").toString(), read(file), file.toString());

            LDAModelEngine updated = read(file);
            double[][] theta = updated.getLda().getTheta();
            // Nine training texts plus the one new text give ten theta rows.
            assertEquals(10, theta.length);
            for (double[] row : theta) {
                assertEquals(1, Arrays.stream(row).sum(), 1e-9);
            }
            // The topic token totals must equal the token count of all documents, so the new
            // text's words were counted exactly once.
            assertEquals(updated.getTrainSet().docs.stream().mapToInt(doc -> doc.docWords.length).sum(),
                    IntStream.of(updated.getLda().getNktSum()).sum());
        }
    }

    @Test
    void topicSimilarityAnalysisStarts() {
        dao.add(topic("t0", 0, DisciplineType.法学, "a;b"));

        // Only checks that main runs against a database holding one topic without throwing.
        TopicSimilarityAnalysis.main(new String[0]);
    }
}
