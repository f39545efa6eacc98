/*
 * Describes one operation of a generated class: its name, return type, parameters and optional
 * code body. The parameters are Attribute2 objects. The constructor turns the visibility text into
 * the Visibility enum, and the getters expose the stored values unchanged.
 */
package statediagram.parser;

import java.util.List;

import codegen.CodegenConfig;

public class Operation {

	/** Name of the operation */
	String name = null;

	/** List of attributes describing the parameter */
	List<Attribute2> parameters = null;

	String returnType = null;
	
	Visibility visibility = null;

	/** The body of the operation. If null than this is no code operation */
	String body = null;

	
	Operation(String name, String visibility, String returnType, List<Attribute2> parameters, String body) {
		this.name = name;
		this.returnType = returnType;
		this.body = body;


		// The matches are exact and case-sensitive, so a non-null value like "Public" sets no
		// branch and visibility stays null. Only a null argument falls back to PUBLIC.
		if(visibility!=null) {
			if (visibility.equals("protected")) {
				this.visibility = Visibility.PROTECTED;
			}
			if (visibility.equals("private")) {
				this.visibility = Visibility.PRIVATE;
			}
			if (visibility.equals("public")) {
				this.visibility = Visibility.PUBLIC;
			}
		}
		else {
			if(CodegenConfig.getInstance().isSilent()) {
				System.out.println("Visibility of method "+name+" not set. Set to default=public");
			}
			this.visibility = Visibility.PUBLIC;
		}
		
		// The caller's list is stored by reference, so later changes to that list show through
		// getParameters.
		this.parameters = parameters;

	}

	public String getName() {
		return name;
	}

	public String getReturnType() {
		return returnType;
	}
	
	public List<Attribute2> getParameters() {
		return parameters;
	}

	public String getBody() {
		return body;
	}

	public boolean hasBody() {
		// An empty body string still counts as a body; only null means no code.
		if (body == null)
			return false;

		return true;
	}
	
	public static enum Visibility {
		PUBLIC, PROTECTED, PRIVATE
	}

	
}
