/*
 * Starts the Spring context and fetches TopicService, then asks for topic index 0 in discipline
 * 法学.
 */
package csdc.topic.example.topic;

import csdc.topic.service.TopicService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Topic相似度分析实验
 */
public class TopicSimilarityAnalysis {

    public static void main(String args[]) {
        // Loaded from the classpath root, so the XML must be packaged with the classes.
        ApplicationContext ctx = new ClassPathXmlApplicationContext("/spring-application.xml");
        TopicService topicService = ctx.getBean(TopicService.class);

        topicService.findTopicByIndex(0, "法学");
    }

}
