/*
 * Declares an empty class with no fields or methods.
 */
package csdc.nlp.lda.model;

public class Word2VecRawText {

}
