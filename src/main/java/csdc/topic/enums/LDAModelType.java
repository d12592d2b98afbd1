/*
 * Lists the LDA model variants a caller can pick from.
 */
package csdc.topic.enums;

public enum LDAModelType {
    GIBBSLDA, GRAPHLDA, ALIASLDA, RANDOMGRAPHLDA
}
