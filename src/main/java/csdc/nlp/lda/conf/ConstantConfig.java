package csdc.nlp.lda.conf;

/**
 * Constants of the LDA library. Paths are relative to the project root.
 */
public class ConstantConfig {

	// lines "name<TAB>value", read by ModelParameters.getParametersFromFile
	public static final String LDA_PARAMETER_FILE = "data/lda_parameters.txt";
}
