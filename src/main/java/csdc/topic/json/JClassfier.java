/*
 * Holds classified time-sequence data for output: an array of TimeSequence lists and a map from
 * integer keys to class names.
 */
package csdc.topic.json;

import csdc.topic.util.ClassFier;
import csdc.topic.util.TimeSequence;

import java.util.List;
import java.util.Map;

public class JClassfier {
    private List<TimeSequence>[] classDatas;
    private Map<Integer, String> classNames;


    public JClassfier() {
    }

    /**
     * Takes both values through the given ClassFier's getters; a null argument throws
     * NullPointerException.
     */
    public JClassfier(ClassFier classFier) {
        this.setClassDatas(classFier.getClassDatas());
        this.setClassNames(classFier.getClassNames());
    }

    public List<TimeSequence>[] getClassDatas() {
        return classDatas;
    }

    public void setClassDatas(List<TimeSequence>[] classDatas) {
        this.classDatas = classDatas;
    }


    public Map<Integer, String> getClassNames() {
        return classNames;
    }

    public void setClassNames(Map<Integer, String> classNames) {
        this.classNames = classNames;
    }
}
