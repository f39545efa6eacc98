package emitter;

/**
 * Interface that defines the basic syntax elements of a programming language.
 *
 */

public interface CodeSyntax {
	/**
	 * Returns the syntax of a switch case start including the parameter that is 
	 * passed for the branch evaluation.
	 * The returned string does not terminate with a newline character.
	 * @param parameter The code that is passed to the "switch" expression
	 * @return The opening statement.
	 */
	String beginSwitch(String parameter);
	
	/**
	 * Returns the syntax of the "default" case of the switch including the
	 * closing of the switch statement.
	 * The returned string does not terminate with a newline character.
	 * @param switchCondition The code of the "switch" expression
	 * @return The whole 'default' branch as a String.
	 */
	String defaultBranch(String switchCondition);
	
	/**
	 * Returns the syntax of the beginning of a case statement in a switch command.
	 * The returned string does not terminate with a newline character.
	 * @param branchName
	 * @return The starting syntax.
	 */
	String caseLabel(String branchName);

	/**
	 * Returns the statement that ends a case.
	 * The returned string does not terminate with a newline character.
	 * 
	 * @param nodeName
	 * @return The break statement.
	 */
	String breakCase(String nodeName); 
	
	/**
	 * Returns the start sign of commented texts.
	 * @return if the language has no comments, an empty string is returned.
	 */
	String commentStart();

	/**
	 * Returns the end sign of commented texts.
	 * @return if the language has no comments, an empty string is returned.
	 */
	String commentEnd();
	
	/**
	 * Returns a space character in the comment fill to be used for
	 * multi-line prefixes. "line prefixes".
	 */
	String space();
}
