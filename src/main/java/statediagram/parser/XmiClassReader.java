package statediagram.parser;

import java.util.List;

import org.jdom2.Element;

import text.BodyTextDecoder;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.Transition;

/**
 * A uml reader for XMI where the actions of states are stored as profile
 * data in the <code>xmi:Extension</code> section and the comments are
 * <code>uml:Comment</code> elements beside the class.
 */
public class XmiClassReader extends AbstractXmiParser
{
    /**
     * Store the namespaces for this parser's XMI.
     * @param root  The Root XML element
     */
    @Override
    void initRoot(Element root)
    {
        xmiNamespace = root.getNamespace("uml");
        umlNamespace = root.getNamespace("xmi");
   }


    /**
     * The actions of a state are read from the profile data instead
     * of the entry, exit and do nodes.
     */
    @Override
    protected void finishState(Element xmlState, BaseVertex node)
    {
        // This runs for every state; readActionsOf returns at once if the state already has an
        // entry, exit or do action.
        readActionsOf(xmlState, node);
    }

    /**
     * Entry nodes are not parsed by this reader.
     */
    @Override
    void parseEntry(Element xml, BaseVertex node, String parentName)
    {
        // noop
    }

    /**
     * Filter the parsed comments before addition to the model.
     * This reader uses the comments it collected itself.
     *
     * @param comments The comments that were discovered.
     * @return The comments collected by this reader
     */
    @Override
    List<Comment2> filterComments(List<Comment2> comments)
    {
        // The list built by collectTargets replaces what the base class parsed, so any comment not
        // collected there never reaches the model.
        return this.comments;
    }

    /**
     * Exit nodes are not parsed by this reader.
     */
    @Override
    void parseExit(Element xml, BaseVertex node, String parentName)
    {
        // noop
    }

    /**
     * Do nodes are not parsed by this reader.
     */
    @Override
    void parseDoActivity(Element xml, BaseVertex node, String parentName)
    {
        // noop
    }

    /** the start is the element itself */
    @Override
    void locateStart(Element uml, PathCursor umlState)
    {
        // The cursor is set to the given element itself, so the search for the class starts right
        // at that element.
        umlState.element = uml;
    }

    /**
     * Parse transitions from the choice. The children
     * of the choice point are <code>transition</code>
     * XMI elements. These should contain all the trigger, guard
     * and effect information.
     *
     * @param xml        The <code>uml:PseudoState</code> XML for the choice point.
     * @param choice     The vertex representing the choice.
     * @throws CodegenException if a child is not a transition.
     */
    @Override
    protected void parseChoiceEdges(Element xml, Choice choice)
                                    throws CodegenException
    {
        String childName;
        List<Element> children;

        // find the transitions and parse them
        children = xml.getChildren();
        for(Element e : children)
        {
            childName = e.getName();
            if(childName.compareTo("transition") == 0)
            {
                // A null source is passed, so the transition's source is left to the base class
                // parser to decide.
                parseTransition(null, e);
            }
            else
            {
                // Any child other than transition stops the whole parse, including comments or
                // extension nodes placed inside the choice.
                throw new CodegenException("Unknown element in choice: " + childName);
            }
        }
    }

    /**
     * Read the trigger, guard and effect of a transition.
     *
     * @param xml        The XML of the transition.
     * @param transition The transition that receives the values.
     * @throws CodegenException not thrown by this reader.
     */
    @Override
    protected void parseTransitionExtras(Element xml, Transition transition)
            throws CodegenException
    {

        String xmiElementName;

        /** copy XMI specific relations for transition */
        for(Element element : xml.getChildren())
        {
            xmiElementName = element.getName();
            if(xmiElementName.compareTo("trigger") == 0)
            {
                transition.setEvent(element.getAttributeValue("name"));
            }
            else if(xmiElementName.compareTo("guard") == 0)
            {
                Element specification = element.getChild("specification");
                if(specification != null)
                {
                    transition.setGuard(specification.getAttributeValue("body"));
                }
            }
            else if(xmiElementName.compareTo("effect") == 0)
            {
                transition.setAction(element.getAttributeValue("body"));
            }
        }
    }

    /**
     * This method moves across the children of the element collecting
     * the <code>uml:Comment</code> and <code>uml:SignalEvent</code>
     * XML elements and finding the class with the given name.
     *
     * The <code>uml:StateMachine</code> elements of the class are added
     * to the targets, and extra data in the profile of the class is
     * added as a comment of the class.
     *
     * @param targets The list of <code>uml:StateMachine</code>
     * @param events  The list of <code>uml:SignalEvent</code>
	 * @param uml     The element whose children are searched
	 * @param target  The name of the class to find
     * @throws CodegenException if the class is not found
     */
    @Override
    protected void collectTargets(List<Element> targets,
                                  List<Element> events,
                                  Element uml,
                                  String target)
                                  throws CodegenException
    {
        String entityType;
        Element element;
        /**
         * in the <code>Name</code> element of any <code>uml:Comment</code>
         * descendants we recorded the id of the element that each one is associated with.
         */
        Comment2 comment;

        /**
         * All the children now need to be scanned for nodes that correspond to
         * <code>uml:Comments</code> or <code>uml:Class</code> types whilst
         * any other type is reported and ignored.
         */
        for(Element child : uml.getChildren())
        {
            // Children without an xmi:type are skipped without any report, unlike typed elements
            // of unknown kind, which are printed.
            entityType = child.getAttributeValue("type", umlNamespace);
            if(entityType == null)
            {
                continue;
            }
            else if(entityType.compareTo("uml:Class") == 0)
            {
                // the class with the target name
                if(child.getAttributeValue("name").compareTo(target) == 0)
                {
                    currentElement = child;
                    ownerName = child.getAttributeValue("id", umlNamespace);
                }
            }
            else if(entityType.compareTo("uml:Comment") == 0)
            {
                comment = new Comment2();
                comment.body = child.getAttributeValue("body");
                comment.id = child.getAttributeValue("id", umlNamespace);
                element = child.getChild("annotatedElement");
                if(element != null)
                {
                    comment.annotatedId = element.getAttributeValue("idref", umlNamespace);
                }
                // The comment is kept even when it has no annotatedElement child; its annotatedId
                // then stays null.
                comments.add(comment);
            }
            else if(entityType.compareTo("uml:SignalEvent") == 0)
            {
                events.add(child);
            }
            else if(entityType.compareTo("uml:Package") == 0)
            {
                // packages are ignored
            }
            else
            {
                System.out.println("Unknown type (" + entityType + ") in package containing the class");
            }
        }

        // currentElement is never cleared in this method, so one found in an earlier call would
        // also get past this check.
        if(currentElement == null)
            throw new CodegenException("Could not find class " +  target + " in the input file");

        /**
         * Find the <code>uml:StateMachine</code> entities
         * owned by the class.
         */
        List<Element> elements = currentElement.getChildren("ownedElement");
        for(Element child : elements)
        {
            entityType = child.getAttributeValue("type", umlNamespace);
            // An ownedElement that has no xmi:type causes a NullPointerException here.
            if(entityType.contains("uml:StateMachine"))
            {
                targets.add(child);
            }
        }

        /**
         * The profile data of the class may hold extra text that
         * is added as a comment of the class
         */
        element = findProfileData(currentElement);
        if(element == null)
            return;

        // A data element without a tag attribute causes a NullPointerException here. Only the
        // __M_extradata tag becomes a class comment.
        if(element.getAttributeValue("tag").equals("__M_extradata"))
        {
            String value = element.getAttributeValue("value");
            if(value != null)
            {
                comment = new Comment2();
                comment.body = decodeNewlines(value);
                // this comment belongs to the class
                comment.annotatedId = currentElement.getAttributeValue("id", umlNamespace);
                comments.add(comment);
            }
        }
    }


	/**
	 * A state with no entry, exit or do action may still have its
	 * actions stored in the profile data. This method finds and parses
     * these actions.
	 */
    private void readActionsOf(Element xmlNode, BaseVertex node)
    {
        String actionString;
        Element data;
        
        // Profile actions are a fallback and never get merged with actions already on the node.
        if(node.hasEntryAction() ||
           node.hasExitAction() ||
           node.hasDoAction())
        {
            // the actions have been set
            return;
        }

        // try and find the profile data on the node
        data = findProfileData(xmlNode);
        if(data == null)
        	return;
                
        // Only data tagged __M_actions is read; any other tag leaves the node without actions.
        if(data.getAttributeValue("tag").equals("__M_actions"))
        {
        	actionString = data.getAttributeValue("value");
        	if(actionString == null)
        		return;
        	try
        	{
        		// store the actions for the node
        		parseStateBody(node, BodyTextDecoder.normalizeNewlines(decodeNewlines(actionString)), false);
        	}
        	catch(Exception e)
        	{
        		// A failed decode is only printed, and the node keeps no actions, so one bad state
        		// does not stop the parse.
        		System.out.println(e.getMessage());
        	}
        }
    }

    /**
     * The profile data has its newlines stored as the § character.
     * Convert to newline for code generation.
     */
    private String decodeNewlines(String actionString)
    {
        String text;

        text = "";
        // Each § becomes a newline and every other character is copied unchanged, so "a§b" gives
        // "a", newline, "b".
        for(int i=0; i < actionString.length(); i++)
        {
            char c = actionString.charAt(i);
            if(c == '§')
            	c = '\n';
            text += c;
        }
        return text;
    }

    /**
     * Extra properties are stored in the profile of the XMI extension.
     * To find them we search the profile for a metaElement with the
     * id of the element and return its data element.
     */
    private Element  findProfileData(Element extensionNode)
    {
    	Element  result = null;
    	String id;
    	
    	id = extensionNode.getAttributeValue("id", umlNamespace);
    	
    	if(id == null)
    		return null;
    	
        // root is the document root held by the base class, so the Extension is searched for at
        // the top of the document, not under the element.
        Element extension = root.getChild("Extension", umlNamespace);
        if(extension == null)
        	return null;
                
        /** collect the list of metaElements at this point */
        Element profileContainer = extension.getChild("profileContainer");
        if(profileContainer == null)
        	return null;
        List<Element> metaElements = profileContainer.getChildren("metaElement");
        if(metaElements == null)
        	return null;
        
        for(Element metaElement : metaElements)
        {
        	// A metaElement with no idref causes a NullPointerException here. If several match,
        	// the data of the last match is returned.
        	if(metaElement.getAttributeValue("idref", umlNamespace).equals(id))
        	{
        		result = metaElement.getChild("data");
        		// When a matching metaElement has no data child, the method returns null at once
        		// and any later match is not looked at.
        		if(result == null)
        			return null;
        	}
        }
    	return result;
    }
}
