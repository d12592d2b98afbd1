/*
 * Checks that ClassFier sorts sequences into rising, flat and falling classes using only the last
 * n values, which it smooths in place. Also checks that the map form pools the sequences of every
 * discipline into the same three classes.
 */
package csdc.topic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClassFierTest {

    @Test
    void sequencesFallIntoRisingFlatAndFallingBySlopeOfTheLastValues() {
        TimeSequence rising = new TimeSequence(0, new double[]{0.1, 0.2, 0.3, 0.4, 0.5});
        TimeSequence flat = new TimeSequence(1, new double[]{0.2, 0.2, 0.2, 0.2});
        // falls over the whole range, rises in the last three values
        TimeSequence turning = new TimeSequence(2, new double[]{0.9, 0.8, 0.6, 0.4, 0.1, 0.0, 0.3, 0.6, 0.9});
        TimeSequence falling = new TimeSequence(3, new double[]{0.5, 0.4, 0.3, 0.2, 0.1});

        // With n = 3 only the last three values count. turning rises through 0.3, 0.6 and 0.9
        // there, so it joins rising, and its start index is 9 - 3 = 6.
        ClassFier classFier = new ClassFier(List.of(rising, flat, turning, falling), 3);

        assertEquals(Map.of(0, "上升", 1, "平稳", 2, "下降"), classFier.getClassNames());
        assertEquals(List.of(rising, turning), classFier.getClassDatas()[0]);
        assertEquals(List.of(flat), classFier.getClassDatas()[1]);
        assertEquals(List.of(falling), classFier.getClassDatas()[2]);
        assertEquals(6, turning.getStart_index());
        // smoothed in place, the last three values are about 0.3056, 0.4019, 0.4509
        assertEquals((0.4509 - 0.3056) / 2, rising.getGradient(), 1e-4);
        assertEquals(2, rising.getStart_index());

        // With n equal to the length, the whole sequence is used, and the same values land in the
        // falling class.
        ClassFier whole = new ClassFier(List.of(new TimeSequence(2, new double[]{0.9, 0.8, 0.6, 0.4, 0.1, 0.0, 0.3, 0.6, 0.9})), 9);
        assertEquals(1, whole.getClassDatas()[2].size());
    }

    @Test
    void theMapFormClassesEveryDisciplineTogether() {
        TimeSequence law = new TimeSequence(0, "法学", new double[]{0.1, 0.2, 0.3});
        TimeSequence economy = new TimeSequence(0, "经济学", new double[]{0.3, 0.2, 0.1});
        TimeSequence economy2 = new TimeSequence(1, "经济学", new double[]{0.4, 0.5, 0.6});

        // n = 5 exceeds the three values of each sequence, and the two rising sequences from
        // different disciplines share class 0.
        ClassFier classFier = new ClassFier(Map.of("法学", List.of(law), "经济学", List.of(economy, economy2)), 5);

        assertEquals(2, classFier.getClassDatas()[0].size());
        assertEquals(List.of(economy), classFier.getClassDatas()[2]);
    }
}
