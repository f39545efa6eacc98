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
 * XMI reader that starts at the "Model" element of the document.
 *
 */

public class ModelRootReader extends XmiActivityReader {
	
    /** Implementation that does nothing but setting the current path. */
    @Override
    void resolvePath( Element root, PathState state) {
    	// Uses the UML "Model" child of the root. state.element is null when there is none.
    	state.element = root.getChild("Model", m_umlNS); 
    }
	
    /**
     * Collects all activities of the given class.
     * @param elements Array to be filled with all found activity representations.
     * @param root The search starting point in the XML file
     * @param className A String defining the requested class name for activity search. 
     */
    @Override
    @SuppressWarnings("unchecked")
	protected void collectElements(List<Element>elements, Element root, String className) throws CodegenException {
		// Comments are collected from all top-level children, whether they come before or after
		// the class. If several classes match, the last one wins.
		for (Element elem : root.getChildren()) {
			String type = elem.getAttributeValue("type", m_xmiNS);
			if (type == null)
				continue;

			if (type.compareTo("uml:Class") == 0) {
				type  = elem.getAttributeValue("name");
				// Classes without a name attribute are skipped.
				if (type == null  || type.compareTo(className) != 0 )
					continue;
				
				currentElement = elem;
				continue;
			}
			if (type.compareTo("uml:Comment") == 0) {
				CommentRecord comment = new CommentRecord();
				comment.body = elem.getAttributeValue("body");
				comment.id = elem.getAttributeValue("id", m_xmiNS);

				Element annotated = elem.getChild("annotatedElement");
				if (annotated != null)
					comment.targetId = annotated.getAttributeValue("idref",
							m_xmiNS);

				comments.add(comment);
			}
		}

		if (currentElement == null) 
            throw new CodegenException("Could not find class " + className + " in the input file");

        // Now we should have found a class element
        // Search for activity elements as OwnedBehavior.
        for (Element entry : currentElement.getChildren("ownedBehavior")) {
			// Only ownedBehavior children are searched. Zero, one or several activities may be
			// added.
			Attribute relation = entry.getAttribute("type", m_xmiNS);

			if (relation.getValue().contains("uml:Activity"))
				elements.add(entry); // List of Activities (zero, one or
										// multiple)
		}
    }

    /** Reads control flow data from UML file elements and ignores everything else. 
     * @param elem The element to read the flow data from
     * @param flow The flow data object to fill the data with
     */
	@Override
	public void readFlow(Element elem, Edge flow) {
		Attribute value;
		// Get all info elements on this node
		for(Object obj: elem.getChildren()){
			Element child = (Element)obj;
		   //what's the element from
			if (child.getName().compareTo("guard") == 0) {
				// Here the guard text comes from the "body" attribute of the guard element.
				value = child.getAttribute("body");
				if (value != null)
					flow.setGuard(value.getValue());
			}
		}
	}

	/** Does nothing.
	 * @param elem The current element of the document
	 * @param node The action node object to fill with data.  
	 */
	@Override
	public void readAction(Element elem, ActionNode node) {
		return;
	}

	/** Sets the action body text into the given action. */
	@Override
	public void setActionBody(ActionNode node, String text) {
		// The text is stored as given, with no escape handling.
		node.setActionText(text);
	}

	/**
	 * In case of this reader, the method does nothing.
	 * @param graph The graphs to analyze and modify
	 */
	@Override
	public void postProcessGraph(ActivityModel graph) {
	}
	
	/**
	 * @param graph The activity graph container
	 * @param elem The current XML element
	 * @return Always false, no extra elements are handled.
	 */
	@Override
	protected boolean readExtraElement(ActivityModel graph, Element elem) {
		return false;
	}	
	
	@Override
	void prepareGraph(ActivityModel graph) {
		// Does nothing for normal file reading.
	}	
	
	@Override
	void finalizeGraph(ActivityModel graph) {
		// Does nothing for normal file reading.
	}
	
	@Override
	void readConditionalNode(Element elem, Map<String, String> idLabels, StepListNode stp) {
		// Uses the shared base handling of conditional children unchanged.
		readConditionalChildren(elem, idLabels,  stp);
	}
}
