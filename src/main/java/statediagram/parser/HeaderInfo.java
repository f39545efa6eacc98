package statediagram.parser;

/**
 * Texts a reader takes from the diagram besides the states: the header code of the "header:"
 * keyword and the diagram name. Each reader holds its own instance, read back through getInfo().
 */
public class HeaderInfo {
	/**
	 * Both stay null until the reader finds the keyword or the name.
	 */
	public String header = null;
	public String diagramName = null;
}
