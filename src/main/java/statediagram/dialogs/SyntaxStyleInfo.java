package statediagram.dialogs;

/**
 * Gives the RSyntaxTextArea syntax style (a SyntaxConstants value) of the current language.
 */
public interface SyntaxStyleInfo {

	/**
	 * Returns a style name that RSyntaxTextArea.setSyntaxEditingStyle accepts.
	 */
	String getSyntaxStyle();
}
