package statediagram.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.jdom2.Element;

import text.BodyTextDecoder;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Transition;

/**
 * A uml reader for XMI where the texts of actions, guards and effects
 * are stored as UTF-8 URL encoded strings in the <code>name</code>
 * and <code>specification</code> attributes.
 *
 * The trigger names may start with a <code>#</code> to mark a condition
 * or a <code>!</code> to mark an encoded trigger that activates the
 * transition.
 */
public class XmiUrlDecodingReader extends AbstractXmiParser
{
	/**
	 * Append text to the prefix of the settings.
	 */
	public void appendText(String text)
	{
		// The first call sets the prefix and later calls append to it, so the texts gather in the
		// order they were given.
		if(options.prefix == null)
			options.prefix = text;
		else
		    options.prefix += text;
	}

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
     * This approach needs to decode the entry where it has
     * been stored as a URL encoded string.
     */
    @Override
    void parseEntry(Element parent, BaseVertex vertex, String comment)
    {
        try
        {
            // A missing name attribute makes decode throw a NullPointerException. A plus sign in
            // the text decodes to a space.
            vertex.addEntryAction(URLDecoder.decode(parent.getAttributeValue("name"), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            vertex.addEntryAction(parent.getAttributeValue("name"));
        }
    }

    /**
     * Filter the parsed comments before addition to the model.
     * This reader uses the comments it collected itself.
     *
     * @param parsedComments The comments that were discovered.
     * @return The comments collected by this reader
     */
    @Override
    List<Comment2> filterComments(List<Comment2> parsedComments)
    {
        return this.comments;
    }


    /**
     * This approach needs to decode the exit where it has been stored
     * as a URL encoded string.
     */
    @Override
    void parseExit(Element parent, BaseVertex vertex, String comment)
    {
        try
        {
            vertex.addExitAction(URLDecoder.decode(parent.getAttributeValue("name"), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            vertex.addExitAction(parent.getAttributeValue("name"));
        }
    }


    /**
     * This approach needs to decode the do where it has been stored
     * as a URL encoded string.
     */
    @Override
    void parseDoActivity(Element parent, BaseVertex vertex, String comment)
    {
        try
        {
            vertex.addDoAction(URLDecoder.decode(parent.getAttributeValue("name"), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            vertex.addDoAction(parent.getAttributeValue("name"));
        }
    }


    // the start is the Model child of the element
    @Override
    void locateStart(Element xmlNode, PathCursor umlState)
    {
        // If the element has no Model child, the cursor element is set to null.
        umlState.element = xmlNode.getChild("Model", xmiNamespace);
    }
    
    /**
     * Read the trigger, guard and effect of a transition, decoding
     * the URL encoded texts.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void parseTransitionExtras(Element xml, Transition transition)
                                         throws CodegenException
    {
        String xmiElementName;
        String xmiAttributeValue;

        /** copy XMI specific relations for transition */
        List<Element> extras = xml.getChildren();
        for(Element extra : extras)
        {
            xmiElementName = extra.getName();
            if(xmiElementName.compareTo("trigger") == 0)
            {
                // the trigger is not url encoded
                xmiAttributeValue = extra.getAttributeValue("name");

                // An empty or missing trigger name throws here, because the first character is
                // read without checking the length.
                if(xmiAttributeValue.charAt(0) == '#')
                {
                	transition.markCondition();
                	// "#ready" marks the transition as a condition with event "ready"; the prefix
                	// is removed and the rest is not URL decoded.
                	transition.setEvent(xmiAttributeValue.substring(1));
                }
                else if(xmiAttributeValue.charAt(0) == '!')
                {
                	// "!x" has its text after the mark decoded by BodyTextDecoder, not URL
                	// decoded, and the transition is then activated.
                	transition.setEvent(BodyTextDecoder.normalizeNewlines(xmiAttributeValue.substring(1)));
                	transition.activate();
                }
                else
                {
                    transition.setEvent(xmiAttributeValue);
                }
            }
            else if(xmiElementName.compareTo("guard") == 0)
            {
                // Here the guard comes from a specification attribute, not a specification child
                // element as in the other readers.
                xmiAttributeValue = extra.getAttributeValue("specification");
                if(xmiAttributeValue != null)
                {
                    try
                    {
                        transition.setGuard(URLDecoder.decode(xmiAttributeValue,"UTF-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        transition.setGuard(xmiAttributeValue);
                    }
                }
            }
            else if(xmiElementName.compareTo("effect") == 0)
            {
                try
                {
                    // A missing name on an effect makes decode throw a NullPointerException, and
                    // the UnsupportedEncodingException catch below does not cover that case.
                    transition.setAction(URLDecoder.decode(extra.getAttributeValue("name"), "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    transition.setAction(extra.getAttributeValue("name"));
                }
            }
        }
    }

    /**
     * This method moves across the children of the element collecting
     * the <code>uml:Comment</code> and <code>uml:SignalEvent</code>
     * XML elements and finding the class with the given name.
     *
     * The <code>uml:StateMachine</code> members of the class are added
     * to the targets and the comment owned by the class is added to
     * the comments.
     *
     * @param targets The list of <code>uml:StateMachine</code>
     * @param events  The list of <code>uml:SignalEvent</code>
	 * @param uml     The element whose children are searched
	 * @param target  The name of the class to find
     * @throws CodegenException if the class is not found
     */
	@SuppressWarnings("unchecked")
    @Override
    protected void collectTargets(List<Element> targets,
                                  List<Element> events,
                                  Element uml,
                                  String target)
                                  throws CodegenException
    {
        String entitySource;
        String entityType;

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
        List<Element> children = uml.getChildren();
        for(Element child : children)
        {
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
                Element element = child.getChild("annotatedElement");
                if(element != null)
                {
                    comment.annotatedId = element.getAttributeValue("idref", umlNamespace);
                }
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

        if(currentElement == null)
            throw new CodegenException("Could not find class " +  target + " in the input file");

        /**
         * Find the <code>uml:StateMachine</code> entities
         * among the owned members of the class.
         */
        children = currentElement.getChildren("ownedMember");
        for(Element child : children)
        {
            entitySource = child.getAttributeValue("type", umlNamespace);
            // An ownedMember with no xmi:type causes a NullPointerException here.
            if(entitySource.contains("uml:StateMachine"))
            {
                targets.add(child);
            }
        }

        /**
         * The class may have its own <code>uml:Comment</code> node
         */
        Element element = currentElement.getChild("ownedComment");
        if(element != null)
        {
            entityType = element.getAttributeValue("type", umlNamespace);
            // An ownedComment with no xmi:type causes a NullPointerException here.
            if(entityType.contains("uml:Comment"))
            {
                comment = new Comment2();
                comment.body = element.getAttributeValue("body");
                comment.id = element.getAttributeValue("id", umlNamespace);
                // this comment belongs to the class
                comment.annotatedId = currentElement.getAttributeValue("id", umlNamespace);
                comments.add(comment);
            }
        }
    }
}
