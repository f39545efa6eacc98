package activitydiagram.reader;

import activity.model.ActionNode;
import activity.model.ActivityModel;
import activity.model.Edge;
import activity.model.StepListNode;

import codegen.CodegenException;

import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Element;

/** 
 * XMI reader that starts at the "Package" element of the document, or at the
 * "Model" element if there is no package.
 *
 */
public class PackageReader extends XmiActivityReader {
	
    /**
     * Collects all elements of the given class and places  them into the 
     * elements array from the root xml tag.
     * Raises an exception when the class has not been found.
     *
     * @param elements Target array for found elements
     * @param root The search starting point in the XML file
     * @param className The requested class name
     * @exception CodegenException is raised when a class with the give name has not been found,
     */
    @Override
    @SuppressWarnings("unchecked")
	protected void collectElements(List<Element>elements, Element root, String className) throws CodegenException {
        for(Element elem : root.getChildren()) {
			String value = elem.getAttributeValue("type", m_xmiNS);

			if (value == null)
				continue;
			
			if (value.compareTo("uml:Class") == 0) {
				// The last class with a matching name wins.
				if (elem.getAttributeValue("name").compareTo(className) == 0)
					currentElement = elem;
				continue;
				// We have to go through the complete list to collect the required elements for the given class!
			}
			if (value.compareTo("uml:Comment") == 0) {
				CommentRecord comment = new CommentRecord();
				comment.body = elem.getAttributeValue("body");
				comment.id = elem.getAttributeValue("id", m_xmiNS);

				Element annotated = elem.getChild("annotatedElement");
				if (annotated != null)
					comment.targetId = annotated.getAttributeValue("idref", m_xmiNS);

				comments.add(comment);
				continue;
			}
			// Signal events and nested packages are skipped silently. Any other type is reported
			// on stdout and otherwise ignored.
			if(value.compareTo("uml:SignalEvent") == 0 || value.compareTo("uml:Package") == 0) {
				continue;
			}
			System.out.println("Unknown type ("+value+") in package containing the class");
		}

		if (currentElement == null)
            throw new CodegenException("Could not find class " + className + " in the input file");

        // found the target class node, now collect all its relevant sub-elements
        for(Element elem : currentElement.getChildren("ownedBehavior")) {
			Attribute relation = elem.getAttribute("type", m_xmiNS);

			if (relation.getValue().contains("uml:Activity"))
				elements.add(elem);
        }
    }

    /**
     * Uses the "Package" element as the current path element, or the
     * "Model" element if there is no package.
     */
    @Override
    void resolvePath( Element root, PathState state) {
    	// Prefers the UML "Package" child and falls back to "Model". If both are absent,
    	// state.element stays null.
    	state.element = root.getChild("Package", m_umlNS); 
    	if(state.element == null) {// no package, use the model element
    		state.element = root.getChild("Model", m_umlNS);     	
    	}
    }
	
	
	/** Reads control flow data from UML file elements and ignores everything else. 
     * @param elem The element to read the flow data from
     * @param flow The flow data object to fill the data with
     */
	@Override
	public void readFlow(Element elem, Edge flow) {
        //Now depending on the children content, fill the flow object
		
		String value;
		// Get all info elements on this node
		for(Object obj: elem.getChildren()){
			Element child = (Element)obj;
       //what's the element from
			if (child.getName().compareTo("guard") == 0) {
				// Here the guard text comes from the "value" attribute of the guard element.
				value = child.getAttributeValue("value");
				if(value != null)
					flow.setGuard(value);
			}
		}
	}

	/** Reads data of an action node. It fills the action text with content from the (owned) comment.
	 * @param elem The current element of the document.
	 * @param node The action node object to fill with data. 
	 */
	@Override
	public void readAction(Element elem, ActionNode node) {
		// A null element or node is ignored.
		if(elem == null || node == null) return;
		
		Element sub = elem.getChild("ownedComment");
		if (sub != null && sub.getAttributeValue("body") != null) {
			// Only the first ownedComment is read, with its § signs turned into newlines.
			node.setActionText(unescapeNewlines(sub.getAttributeValue("body")));
		}
	}

	/**
	 * Replaces the § sign by a real newline. 
	 * @param input The string to process
	 * @return The string with all § signs replaced by newlines.
	 */
	private String unescapeNewlines(String input){	
		// Copies the text one character at a time, turning each § into a newline. For example,
		// "a§b" gives "a", newline, "b". The input must not be null, because length() is called on
		// it.
		String output = "";
		for(int count =0; count < input.length(); count++){
			char ch = input.charAt(count);
			if(ch == '§')
				ch = '\n';
			output += ch;
		}
		
		return output;
	}

	/** Sets the action body text into the given action, with the escaped
	 * newline signs replaced by newlines.
	 * @param node Node for which the content will stored
	 * @param text The text to set, escaped signs are removed. 
	 */
	@Override
	public void setActionBody(ActionNode node, String text) {
		// Unescaped here too, so action texts set by either path carry real newlines.
		node.setActionText(unescapeNewlines(text));
	}
	
	
	/**
	 * Replaces the escaped newline signs in the body content of all comments.
	 */
	@Override
	public void postProcessGraph(ActivityModel graph) {
		
		// Comments without a body stay null and are left unchanged.
		for (CommentRecord comment : comments) {
			if( comment.body != null) {
				comment.body = unescapeNewlines(comment.body);	
			}
		}
	}
	
	/**
	 * @param elem The current element to process.
	 * @return Always false, no extra elements are handled.
	 */
	@Override
	protected boolean readExtraElement(ActivityModel graph, Element elem) {
		return false;
	}
	
	@Override
	void prepareGraph(ActivityModel graph) {
	}

	@Override
	void finalizeGraph(ActivityModel graph) {
	}
	
	@Override
	void readConditionalNode(Element elem, Map<String, String> idLabels, StepListNode stp) {
		readConditionalChildren( elem, idLabels, stp);
	}
}
