package activitydiagram.reader;

import activity.model.ActionNode;
import activity.model.ActivityModel;
import activity.model.Edge;
import activity.model.EventNode;
import activity.model.Node;
import activity.model.StepListNode;

import codegen.CodegenException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Element;

/** 
 * Reader for UML model files whose texts are kept in value specification actions.
 * The ids and values of the value specifications are collected while reading
 * and applied to the graph afterwards.
 *
 */
public class ValueSpecModelReader extends XmiActivityReader {
	/**
	 * Maps value specification action ids to their values. It is filled by readExtraElement and
	 * must be complete before prepareGraph and finalizeGraph read it.
	 */
	HashMap<String, String> vspecs = new HashMap<String, String>();
	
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
        // The scan goes on after a match so that comments anywhere at this level are collected. If
        // several classes share the name, the last one wins.
        for(Element elem : root.getChildren()) {
			String value = elem.getAttributeValue("type", m_xmiNS);

			if (value == null)
				continue;
			
			if (value.compareTo("uml:Class") == 0) {
				value = elem.getAttributeValue("name");

				if (value == null || value.compareTo(className) != 0)
					continue;

				currentElement = elem;
				continue;
				// We have to go through the complete list to collect the required elements for the given class!
			}
			if (value.compareTo("uml:Comment") == 0) {
				CommentRecord comment = new CommentRecord();
				comment.body = elem.getAttributeValue("body");
				comment.id = elem.getAttributeValue("id", m_xmiNS);

				// targetId stays null when no annotatedElement is present.
				Element annotated = elem.getChild("annotatedElement");
				if (annotated != null)
					comment.targetId = annotated.getAttributeValue("idref", m_xmiNS);

				comments.add(comment);

			}
		}

		if (currentElement == null)
            throw new CodegenException("Could not find class " + className + " in the input file");

        // found the target class node, now collect all its relevant sub-elements
        for(Element elem : currentElement.getChildren()) {
			String value = elem.getAttributeValue("type", m_xmiNS);

			if (value == null)
				continue;
			
			// Activity node, diagram or body declaration ("behaviour") 
			if (value.contains("uml:Activity")) {
				elements.add(elem);
				continue;
			}

			// Comments may be inside the class, too
			if (value.contains("uml:Comment")) {
				CommentRecord comment = new CommentRecord();
				// Comments inside the class take their body from a child element, not an
				// attribute, and get no id or target.
				comment.body = elem.getChildText("body");
				comments.add(comment);
			}
        }
    }

    /**
     * Uses the root element itself as the current path element.
     */
    @Override
    void resolvePath( Element root, PathState state) {
    	// The root itself is the starting element for this reader.
    	state.element = root;
    }
	
	
	/** Reads control flow data from UML file elements and ignores everything else. 
     * @param elem The element to read the flow data from
     * @param flow The flow data object to fill the data with
     */
	@Override
	public void readFlow(Element elem, Edge flow) {
	    // Now depending on the children content, fill the flow object
		String tag;
		for(Object obj: elem.getChildren()){
			Element child = (Element)obj;
			tag = child.getName();
			if (tag.compareTo("guard") == 0) {
				// the guard's body text needs to be extracted
				Element body = child.getChild("body"); 
				if (body != null) {
					String content = body.getText();
					if (content != null)
						flow.setGuard(content);
				}
			}
		}
	}

	/** 
	 * Does nothing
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
		node.setActionText(text);
	}

	/**
	 * In case of the value specification model reader, the method does nothing.
	 * @param graph The graphs to analyze and modify
	 */
	@Override
	public void postProcessGraph(ActivityModel graph) {
	}
	
	/**
	 * Stores the id and value of value specification actions.
	 * @param elem The current element to process.
	 * @return true, when it is an element that has been processed.
	 */
	@Override
	protected boolean readExtraElement(ActivityModel graph, Element elem) {
		Attribute  att = elem.getAttribute("type", m_xmiNS);
		if(att == null)
			return false;
		
		if(att.getValue().compareTo("uml:ValueSpecificationAction") == 0) {
			 // id-> Value pair
			String id =  elem.getAttributeValue("id", m_xmiNS);
			Element value = elem.getChild("value");
			// A missing value attribute stores null for this id.
			String result = value.getAttributeValue("value");
			vspecs.put(id, result);
			
			return true;
		}
	
		return false;
	}	
	

	@Override
	void prepareGraph(ActivityModel graph) {
		// Scan for all event nodes and set the event and signal text value.
	    for (Node child : graph.getAllNodes()){
	    	if(child instanceof EventNode){
	    		EventNode event = (EventNode)child;
	    		// Trigger and signal id are both resolved through vspecs; ids without an entry set
	    		// null.
	    		event.setEvent(vspecs.get( event.getTrigger()));
	    		event.setSignal(vspecs.get(event.getLocation()));	
	    	}
	    }
	}	
	
	@Override
	void finalizeGraph(ActivityModel graph) {
		// Scan for step lists and replace the description ids by their values
	    for (Node child : graph.getAllNodes()){
	    	if(child instanceof StepListNode){
	    		StepListNode node = (StepListNode)child;
	    		for (StepListNode.Step step : node.getSteps()) {
	    			// Until here the description holds a value specification id. Ids without an
	    			// entry in vspecs become null.
	    			step.setDescription(vspecs.get(step.description));	    			
	    		}
	    	}
	    }
	}

	/**
	 * Reads the clauses of a conditional node into its step list and sets the
	 * step labels from the node texts.
	 * @param elem The conditional note with the step list
	 * @param idLabels  Map entries that with node-id to it's coding language 
	 * text label content, i.e the "action code", as key-value pairs.
	 * @param stp The step list node
	 */
	@Override
	void readConditionalNode(Element elem, Map<String, String> idLabels, StepListNode stp) {
		
		// All children are read before the labels are resolved, so clauses may come before the
		// nodes they refer to.
		String key, tag;
		// read and store all the information that the node has
		readNodeEdges(elem, stp );
	
		// Scan over "clause" and "node" children. Other are unknown.
		for(Object obj: elem.getChildren()){
			Element child = (Element)obj;
			//what's the child
			tag = child.getName();
			if (tag.compareToIgnoreCase("clause") == 0) {
				key = child.getAttributeValue("id", m_xmiNS);
				stp.appendStep( child.getAttributeValue("body"), child.getAttributeValue("test"), key, "");
				continue;
			}
			// other node is a mapping from condition ids to condition text
			if (tag.compareToIgnoreCase("node") == 0) {
				key =child.getAttributeValue("id", m_xmiNS);
				Element body = child.getChild("body");
					
				if(body != null) {
					String content = body.getText();
					if(content != null)
						idLabels.put(key, content);
				}
				else { //no content at all
					if(body == null) {
						idLabels.put(key, "");
					}
				}
				continue;
			}
			// Unknown children are reported but otherwise skipped.
			System.err.println("Unknown element in ConditionalNode: "+tag);
    	}	// end iterate over child elements
   
		// Set the step labels with the correct code
		for (StepListNode.Step step : stp.getSteps()) {
			// step.label holds a node id at this point and is replaced by that node's text. Ids
			// with no node entry become null.
			step.setLabel(idLabels.get( step.label));	
		}
	}
}
