/*
 * Builds an API view of a Topic: its index, a short label, and its discipline as text.
 */
package csdc.topic.json;

import csdc.topic.entity.Topic;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * for API
 */
@Data
@NoArgsConstructor
public class JTopic {
    private int index;
    private String label;
    private String discipline;
    private double prob;
    public JTopic(Topic topic) {
        this.index = topic.getIndex();
        String labels = topic.getTopLabels();
        if (topic.getTopLabels() != null) {
            this.label = "";
            String[] top = labels.split(";");
            // Joins the first two ;-separated labels with spaces removed, e.g. "a b;cd;ef" gives
            // "ab&cd". Fewer than two labels throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < 2; i++) {
                label += top[i].replace(" ", "");
                if (i != 1) {
                    label += "&";
                }
            }
        }
        this.discipline = String.valueOf(topic.getDisciplineType());
    }
}
