/*
 * Reads a Papyrus UML/XMI model with JDOM and feeds its contents into the parsing flow of
 * AbstractXmiParser by overriding its hooks. collectTargets scans the package's children,
 * registers classes and data types, gathers comments and signal events, and finds the requested
 * class. It then parses that class's attributes and operations into the lists held by the
 * CodegenConfig singleton and hands its state machines back to the caller. The state and
 * transition hooks read Papyrus child elements such as body, trigger, ownedRule and effect, and
 * onMachineBuilt links entry and exit points to the transitions in subStates. currentElement,
 * comments and nameList are shared between these calls, so collectTargets has to run before
 * parseSubmachineState, which searches currentElement.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import text.BodyTextDecoder;
import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.EntryPoint;
import statediagram.model.ExitPoint;
import statediagram.model.StateChart;
import statediagram.model.Transition;

public class PapyrusStateParser extends AbstractXmiParser 
{

    /**
     * Static, so the counter is shared by every parser instance and never reset; generated
     * parameter names stay distinct for the whole run, e.g. undefinedParameterName0, then
     * undefinedParameterName1.
     */
    private static int idCounter = 0;

    /**
     * Returns the current counter value and then increments it, so the first call yields 0.
     */
    private int nextParameterId()
    {
        return idCounter++;        
    }

    @Override
    void initRoot(Element rootNode)
    {
        // Binds the two namespace fields from the root element's "uml" and "xmi" prefixes; every
        // later typed-attribute lookup through umlNamespace therefore resolves against the
        // namespace declared for the "xmi" prefix.
        xmiNamespace = rootNode.getNamespace("uml");
        umlNamespace = rootNode.getNamespace("xmi");        
    }

    @Override
    protected void parseConnection(Element connectionElement, StateChart statemachine)
    {
        // not applicable for papyrus
    }

    /**
     * Returning false tells the base parser to treat this input as non-hierarchical.
     */
    @Override
    protected boolean isHierarchical()
    {
        return false;
    }

    @Override
    void parseEntry(Element entryNode, BaseVertex state, String name)
    {        
        // Only a child named body supplies the action text; an entry node without one adds no
        // entry action to the state.
        Element bodyNode = entryNode.getChild("body");
        if(bodyNode != null) 
        {            
            // getValue concatenates all descendant text, and the newlines are normalized before
            // the text is stored as an entry action.
            state.addEntryAction(BodyTextDecoder.normalizeNewlines(bodyNode.getValue()));            
        }
    }


    @Override
    List<Comment2> filterComments(List<Comment2> annotation)
    {
        // Ignores the argument and returns the comments list that collectTargets and addComment
        // fill.
        return comments;
    }

    @Override
    void parseExit(Element exitNode, BaseVertex state, String name)
    {
        // Same pattern as parseEntry: without a body child, no exit action is recorded.
        Element bodyNode = exitNode.getChild("body");
        if(bodyNode != null) 
        {            
            state.addExitAction(BodyTextDecoder.normalizeNewlines(bodyNode.getValue()));
        }        
    }

    @Override
    void parseDoActivity(Element doNode, BaseVertex state, String name)
    {        
        // Same pattern as parseEntry, but the normalized body text becomes a do-activity of the
        // state.
        Element bodyNode = doNode.getChild("body");
        if(bodyNode != null) 
        {                        
            state.addDoAction(BodyTextDecoder.normalizeNewlines(bodyNode.getValue()));
        }
    }

    @Override
    void locateStart(Element initPseudoStateNode, PathCursor pathCursor) 
    {
        // The start position is the initial pseudostate element itself, so the cursor points at
        // the node it was given.
        pathCursor.element = initPseudoStateNode;        
    }


    @Override
    protected void parseTransitionExtras(Element el, Transition trn) throws CodegenException
    {
        // trigger        
        for(Element child : el.getChildren())
        {
            // Children are dispatched by element name; any child that is not trigger, ownedRule or
            // effect is ignored.
            String childName = child.getName();
            if(childName.compareTo("trigger")==0)
            {
                // Each trigger child adds its event attribute as an id, so a transition with two
                // triggers collects two ids.
                trn.addId(child.getAttributeValue("event"));
            }
            else if (childName.compareTo("ownedRule")==0)
            {
                // A guard comes only from an ownedRule that has a specification child; each
                // matching ownedRule calls setGuard again.
                Element constraint = child.getChild("specification");
                if(constraint != null)
                {
                    // The value attribute takes precedence; the body child of the specification is
                    // read only when that attribute is absent.
                    String val = constraint.getAttributeValue("value");                   
                    if(val!=null)
                    {
                        trn.setGuard(val);
                    }
                    else
                    {
                        Element body = constraint.getChild("body");
                        if(body != null)
                        {
                            trn.setGuard(body.getValue());
                        }
                    }                
                }
            }
            else if (childName.compareTo("effect")==0)
            {                
                // The effect's action is read from its body child.
                Element body = child.getChild("body");
                if(body != null)
                {
                    // getText returns only the body element's direct text, unlike the getValue
                    // calls used for guards and entry, exit and do bodies.
                    trn.setAction(body.getText());

                }
            }
        }
    }


    /*

    Parses the attributes of a given Papyrus class.

    */    
    protected void parseAttributes(Element classNode)
    {        
        // in Papyrus the attributes are directly defined in the class node.
        List<Element> attrs = classNode.getChildren("ownedAttribute");

        // Builds one Attribute2 per ownedAttribute whose typed attribute, read through
        // umlNamespace, equals uml:Property, and appends it to CodegenConfig's instanceAttributes.
        if(attrs != null)
        {
            for(Element attribute : attrs)
            {
                if (attribute.getAttributeValue("type", umlNamespace).equals("uml:Property"))
                {
                    Attribute2 attr = new Attribute2();
                    attr.variableName = attribute.getAttributeValue("name");

                    // if not defined, then it means "public"
                    if(attribute.getAttributeValue("visibility") == null)
                    {
                        // A missing visibility attribute is stored as "public".
                        attr.visibility = "public";
                    }
                    else
                    {
                        attr.visibility = attribute.getAttributeValue("visibility");
                    }

                    attr.setCompositeType(attribute.getAttributeValue("aggregation"));
                    attr.setOrdered(attribute.getAttributeValue("association"));

                    // A type attribute is an id that is resolved through nameList, which holds the
                    // registered classes and data types.
                    String type = attribute.getAttributeValue("type");
                    if(type != null)
                    {
                        NamedId named = nameList.get(type);
                        if(named==null)
                        {
                            System.err.println("Unknown data type used in class for attribute " + attr.variableName +
                                ". Please define own data types using 'primitive types'.");
                            // An unresolvable type id abandons this attribute entirely: the
                            // continue belongs to the outer loop, so the attribute is never added
                            // to instanceAttributes.
                            continue;
                        }                            
                        else
                        {
                            attr.dataType = named.name;
                            attr.setMultiple(named.qualified);                                                                
                        }                          
                    }

                    // Nested children refine the attribute: type carries an href reference,
                    // defaultValue its initial value, and lowerValue and upperValue its
                    // multiplicity bounds.
                    List<Element> children = attribute.getChildren();

                    for(Element member : children)
                    {
                        if(member.getName().equals("type"))
                        {
                            String href = member.getAttributeValue("href");
                            if(href != null)
                            {
                                // The href is kept as the stereotype and is first looked up in
                                // nameList before any mapping by mapJavaType is tried.
                                attr.stereotype = href;

                                // If the stereotype is defined, then resolve the type
                                NamedId named = nameList.get(attr.stereotype);
                                if(named==null)
                                {
                                    String hrefValue = member.getAttributeValue("href");
                                    // mapJavaType returns its argument unchanged when it knows no
                                    // mapping, so a differing result means the href was translated
                                    // to a language type.
                                    String javaType = mapJavaType(hrefValue);
                                    if(!javaType.equals(hrefValue))
                                    {
                                        attr.dataType = javaType;
                                        System.out.println("Data type (" + hrefValue + ") was mapped to '"
                                            + attr.dataType + ".");
                                        // This continue moves on to the next child element and
                                        // skips the warning below.
                                        continue;                            
                                    }                                                                                                        
                                    System.out.println("W2012: Unknown data type used in class. Please define own data types using 'primitive types'.");
                                }                            
                                else
                                {
                                    attr.dataType = named.name;
                                    attr.setMultiple(named.qualified);                                                                
                                }                            
                            }
                            else
                            {
                                String hrefValue = member.getAttributeValue("href");
                                // This branch runs when the type child carries no href.
                                String javaType = mapJavaType(hrefValue);
                                if(!javaType.equals(hrefValue))
                                {
                                    attr.dataType = javaType;
                                    continue;                            
                                }
                                else
                                {
                                    System.out.println("W2012: Unknown data type (" + hrefValue + ") used in class " + attr.variableName + ".");
                                }                            
                            }
                        }
                        else if (member.getName().equals("defaultValue"))
                        {
                            // The kind of default value is taken from the child's typed attribute;
                            // a missing value attribute falls back to "0".
                            String stereotype = member.getAttributeValue("type", umlNamespace);
                            String value = member.getAttributeValue("value");  
                            if(value == null)
                            {
                                value = "0";
                            }                          
                            if(stereotype.equals("uml:LiteralString") || stereotype.equals("uml:Integer"))
                            {
                                attr.defaultValue = value;
                            }
                            else if(stereotype.equals("uml:LiteralBoolean"))
                            {
                                attr.defaultValue = value;
                                // A boolean literal also overrides the attribute's data type with
                                // the configured boolean type, even if one was resolved earlier.
                                attr.dataType = CodegenConfig.getInstance().getBoolType();
                            }
                            else if(stereotype.equals("uml:LiteralInteger"))
                            {
                                attr.defaultValue = value;
                                // An integer literal likewise forces the configured integer type;
                                // uml:LiteralString and uml:Integer keep the data type already
                                // set.
                                attr.dataType = CodegenConfig.getInstance().getUmlInt();
                            }
                            else if(stereotype.equals("uml:OpaqueExpression"))
                            {
                                // An opaque expression takes its default from the body child's
                                // text; without a body child the default stays unset.
                                Element bodyNode = member.getChild("body");
                                if(bodyNode != null)
                                {
                                    String body = bodyNode.getValue();
                                    if(body != null)
                                    {
                                        attr.defaultValue = body;
                                    }                                
                                }                            
                            }
                            else
                            {
                                System.out.println("W2012: Unknown data type of default value of class attribute. Please define own data types using 'primitive types'. Do not use EAs built in data types.");
                            }

                        }
                        else if(member.getName().equals("lowerValue"))
                        {
                            // Bounds are passed through as raw strings from the value attribute,
                            // which may be null.
                            attr.setLowerBound(member.getAttributeValue("value"));
                        }
                        else if(member.getName().equals("upperValue"))
                        {
                            attr.setUpperBound(member.getAttributeValue("value"));
                        }
                    }                    

                    // Multiple-valued attributes may stay without a default; any other attribute
                    // with a null or empty default gets "0", e.g. a scalar counter with no
                    // defaultValue child ends up with defaultValue "0".
                    if((attr.defaultValue == null || attr.defaultValue.isEmpty()) && !attr.isMultiple())
                    {
                        System.err.println("W2012: Missing definition of class attribute's default value (" + attr.variableName + "). Set to 0.");    
                        attr.defaultValue = "0";                    
                    }

                    // now really add the attribute to the code stack
                    CodegenConfig.getInstance().instanceAttributes.add(attr);
                }
            }
        }
    }


    /**
     * Turns each ownedOperation of the class into an Operation with name, visibility, return type
     * and parameter list, and appends it to CodegenConfig's transitions list; the body passed
     * along is always null.
     */
    private void parseOperations(Element classNode)
    {
        List<Element> operationNodes = classNode.getChildren("ownedOperation");

        String opName;
        String visibility;
        String returnType;
        String body;

        for(Element opNode: operationNodes)
        {
            opName = opNode.getAttributeValue("name");
            visibility = opNode.getAttributeValue("visibility");
            // Reset for every operation, so an operation without a return-direction parameter
            // returns "void".
            returnType = "void";
            body = null;

            List<Attribute2> params = new ArrayList<Attribute2>();

            // check now the parameters 
            List<Element> paramNodes = opNode.getChildren("ownedParameter");
            for(Element paramNode : paramNodes)
            {
                // attributes
                String paramName = paramNode.getAttributeValue("name");
                // A nameless parameter gets a generated name so the parameter list stays usable.
                if(paramName == null)
                {
                    System.out.println("W2012:  A parameter name for method " + opName + " is missing. Set it in your model!");
                    paramName = "undefinedParameterName" + nextParameterId();
                }

                // Parameter types are found in three ways: a type attribute looked up in nameList,
                // a type child with an href passed through mapJavaType, or the placeholder
                // "type_missing" when neither resolves.
                String paramType = paramNode.getAttributeValue("type");
                if(paramType == null)
                {                    
                    // check if a type node exists
                    Element typeNode = paramNode.getChild("type");
                    if(typeNode == null)
                    {
                        System.out.println("Unknown data type used in operation " + opName + ".");
                        paramType = "type_missing";                       
                    }
                    else
                    {
                        String href_value = typeNode.getAttributeValue("href");                        
                        if(href_value != null)
                        {
                            paramType = mapJavaType(href_value);
                            System.out.println("Papyrus data type (" + paramType + ") was mapped to '"
                                + paramType);                                                          
                        }
                        else
                        {
                            System.out.println("W2012: Unknown data type used in operation " + opName + ".");
                            paramType = "type_missing";                       
                        }
                    }
                }                
                else
                {                    
                    NamedId named = nameList.get(paramType);
                    if(named == null)
                    {
                        System.out.println("W2012: Unknown data type used in operation " + opName + ".");
                        paramType = "type_missing";
                    }
                    else
                    {
                        paramType = named.name;
                    }
                }

                // now if the direction was return,
                // then assign the return type to this variable
                String dir = paramNode.getAttributeValue("direction");
                if(dir != null)
                {
                    // A return-direction parameter only sets the operation's return type and is
                    // not added to the list; if several exist, the last one wins.
                    if(dir.equals("return"))
                    {
                        returnType = paramType;
                        continue;
                    }
                    else if (dir.equals("inout") || dir.equals("out"))
                    {
                        // Out and inout parameters get a trailing pointer marker, so "int" becomes
                        // "int *".
                        paramType = paramType + " *"; 
                    }
                }

                Attribute2 attr = new Attribute2();
                attr.dataType = paramType;
                attr.variableName = paramName;
                params.add(attr);
            }

            // now add the new operation to the parser
            Operation op = new Operation(opName, visibility, returnType, params, body);
            CodegenConfig.getInstance().transitions.add(op);
        }
    }



    /*
        - Registers all classes, data types and comments of the package.
        - Collects all registered events in the input XMI file.
        - Parses the attributes, operations and state machines of the requested class.
    */
    @Override
    protected void collectTargets(List<Element> stateMachines, List<Element> events, Element packageElement, String className) throws CodegenException 
    {
        // Every child of the package is scanned before any attribute or operation is parsed, so a
        // data type declared after the class still resolves in nameList.
        for(Element element : packageElement.getChildren()) 
        {                
            // Children without the typed attribute read through umlNamespace are skipped.
            String elementType = element.getAttributeValue("type", umlNamespace);
            if(elementType == null)
            {
                continue;
            }
            if(elementType.compareTo("uml:Class")==0)
            {
                // check if this is the class that we're looking for
                String name = element.getAttributeValue("name");
                
                // Every class is registered, not just the requested one, so attributes can refer
                // to other classes by id.
                registerElement(element, true);

                // If several classes carry the requested name, the last one seen becomes
                // currentElement.
                if(name.compareTo(className)==0)
                {
                    // currentElement is the class that the attribute and operation parsers and
                    // parseSubmachineState work on; ownerName keeps its id.
                    currentElement = element;
                    ownerName = element.getAttributeValue("id", umlNamespace);
                }                    
            }   
            else if (elementType.compareTo("uml:Comment") == 0)
            {
                Comment2 newcomm = new Comment2();
                // The body text comes from the body attribute first; a body child, when present,
                // overrides it.
                String val = element.getAttributeValue("body");
                if(val != null)
                {
                    newcomm.body = val;
                }

                Element body = element.getChild("body");
                if(body != null)
                {
                    val = body.getValue();
                    if(val != null)
                    {
                        newcomm.body = val;
                    }
                }                                 
                newcomm.id = element.getAttributeValue("id", umlNamespace);

                Element annotatedElement = element.getChild("annotatedElement");
                if(annotatedElement != null)
                {
                    // The annotatedElement reference lets each comment be tied back to the element
                    // it describes.
                    newcomm.annotatedId = annotatedElement.getAttributeValue("idref", umlNamespace);
                }
                comments.add(newcomm);
            }
            else if (elementType.compareTo("uml:SignalEvent")==0)
            {
                // Signal events and signals both go into the caller's events list; call, time and
                // change events only print a warning and are dropped.
                events.add(element);
            }
            else if (elementType.compareTo("uml:Signal")==0)
            {
                events.add(element);
            }
            else if (elementType.compareTo("uml:CallEvent")==0)
            {
                System.out.println("Trigger " + element.getAttributeValue("name") + " must be defined as Signal. Set the correct trigger type.");
            }
            else if (elementType.compareTo("uml:TimeEvent")==0)
            {
                System.out.println("Trigger " + element.getAttributeValue("name") + " must be defined as Signal. Set the correct trigger type.");
            }
            else if (elementType.compareTo("uml:ChangeEvent")==0)
            {
                System.out.println("Trigger " + element.getAttributeValue("name") + " must be defined as Signal. Set the correct trigger type.");
            }
            else if (elementType.compareTo("uml:DataType")==0)
            {
                // Data types and primitive types are registered with false, unlike classes.
                registerElement(element, false);
            }
            else if (elementType.compareTo("uml:PrimitiveType")==0)
            {
                registerElement(element, false);                
            }                
        }

        // Fails when no class in the package matched className, because everything after this
        // point needs currentElement.
        if(currentElement == null)
        {
            throw new CodegenException("Could not find class " + className + " in the input file");
        } 

        // the attributes and operations are directly
        // defined in the ownedAttribute and ownedOperation nodes of the class
        parseAttributes(currentElement);
        parseOperations(currentElement);

        // now find the interesting elements (e.g., statemachine and comments belonging to that class)
        List<Element> children = currentElement.getChildren();        
        // Only the class's direct children are searched; a child whose type contains
        // "uml:StateMachine" is returned through stateMachines, and one containing "uml:Comment"
        // is stored as a comment.
        for(Element child : children)                    
        {
            String type = child.getAttributeValue("type", umlNamespace);
            if(type == null)
            {
                continue;
            }

            if(type.contains("uml:StateMachine"))
            {                
                stateMachines.add(child);                
            }    
            else if(type.contains("uml:Comment"))
            {             
                addComment(child);
            }                           
        }
    }

    @Override
    protected Comment2 addComment(Element node) 
    {
        // Unlike the package-level comments in collectTargets, this comment gets only a body, from
        // the body child's text, with no id or annotated element.
        Comment2 newcomm = new Comment2();
        newcomm.body = node.getChildText("body");
        comments.add(newcomm); 
        return newcomm;
    }   


    @Override
    protected void unsupportedExitPoint(Element exitNode, ExitPoint exitPoint) throws CodegenException {

        // Exit points keep the value of their exit attribute as the referenced point that
        // relinkTransitions matches against transition targets.
        exitPoint.setReferencedPoint(exitNode.getAttributeValue("exit"));  
    }


    @Override
    protected void unsupportedEntryPoint(Element entryNode, EntryPoint entryPoint) throws CodegenException {

        // Entry points keep their entry attribute as the referenced point that relinkTransitions
        // matches against transition sources.
        entryPoint.setReferencedPoint(entryNode.getAttributeValue("entry"));
    }


    @Override
    protected BaseVertex parseSubmachineState(Element stateElement, BaseVertex superState, boolean final_, StateChart statemachine, String id)
            throws CodegenException {

        if(CodegenConfig.getInstance().isSilent())
        {
            System.out.println("Parsing a submachine in " + superState);
        }
        final BaseVertex state;            
        
        // The submachine is looked up by id within the requested class, so it must be defined in
        // that class for parsing to continue.
        Element alias = findChildElement(currentElement, id);
        
        if(alias == null)
        {
            throw new CodegenException("M1053: Can't find sub-machine element in statediagram.model. The submachine statediagram.model does not exists within the specified class!");
        }

        // The aliased element is parsed as a state under superState; its label comes from the
        // alias's submachineState attribute, and its name is later overwritten from the
        // referencing state element.
        state = parseState(alias, superState, true, statemachine);

        // set the name of the submachine state
        state.setLabel(alias.getAttributeValue("submachineState"));

        // link the submachine state with its super state
        state.setParent(superState);

        // parse the entry, exit and do actions 
        List<Element> children = stateElement.getChildren();
        // Only the referencing state element's own children are examined here; region children are
        // passed over because their sub-states are handled elsewhere.
        for(Element child : children)
        {
            String name = child.getName();

            if(name.equals("entry")) 
            {
                parseEntry(child, state, null);
            }
            else if(name.equals("exit"))
            {
                parseExit(child, state, "");
            }
            else if (name.equals("doActivity"))
            {
                parseDoActivity(child, state, "");
            }
            else if(name.equals("connection"))
            {
                // A connection counts as an exit point unless it has an entry attribute, in which
                // case it is added as an entry point.
                String th = "exitPoint";

                // entry point or exit point?
                String entry = child.getAttributeValue("entry");
                if(entry != null)
                {
                    th = "entryPoint";
                }

                addConnectionPoint(statemachine, child, th);                
            }
            else if(name.equals("region"))
            {
                // regions contain the sub-states
            }
            else
            {
                System.out.println("Element " + name + " found in state with sub-state. This is not supported and ignored. If you feel that this is a bug send an email to the fsmtools support.\n");
            }            
        }

        // The name is set last, after all actions and connection points have been attached.
        state.setName(stateElement.getAttributeValue("name"));
        return state;
    }


    @Override
    protected void onMachineBuilt(StateChart statemachine) 
    {        
        // relink the transitions
        relinkTransitions(statemachine);        
    }


    @Override
    protected void relinkTransitions(StateChart chart) 
    {
        // verbose takes the value of CodegenConfig's isSilent flag and gates the diagnostic prints
        // below.
        boolean verbose = CodegenConfig.getInstance().isSilent();

        // now add the incoming and outgoing id for the every exit point        
        for(ExitPoint ext : chart.getExitPoints())
        {
            // Each exit point is checked against every transition in subStates, so the cost is the
            // number of points times the number of transitions.
            for(Transition trn : subStates)
            {            
                // A transition whose source equals the exit point's label leaves through that
                // point and is recorded as outgoing.
                if(trn.getSource().equals(ext.getLabel()))
                {
                    ext.addOutgoing(trn.getId());

                    if(verbose)
                    {
                        System.out.println("Add outgoing transition with id " + trn.getId() + " to exit point:" + ext);
                    }
                }
                // A transition aimed at the exit point's referenced point is recorded as incoming,
                // so one transition can count both ways.
                if(trn.getTargetId().equals(ext.getReferencedPoint()))
                {
                    ext.addIncoming(trn.getId());
                    if(verbose)
                    {
                        System.out.println("Add incoming transition with id " + trn.getId() + " to exit point:" + ext);
                    }
                }
            }
        }

        // now add the incoming and outgoing id for every entry point
        for(EntryPoint enp : chart.getEntryPoints())
        {
            for(Transition trn : subStates)
            {
                // Mirrors the exit-point case: transitions targeting the entry point's label are
                // incoming.
                if(trn.getTargetId().equals(enp.getLabel()))
                {
                    enp.addIncoming(trn.getId());

                    if(verbose)
                    {
                        System.out.println("Add incoming transition with id " + trn.getId() + " to entry point:" + enp);
                    }
                }
                // Transitions whose source is the entry point's referenced point continue from it,
                // so they are recorded as outgoing.
                if(trn.getSource().equals(enp.getReferencedPoint()))
                {
                    enp.addOutgoing(trn.getId());
                    if(verbose)
                    {
                        System.out.println("Add outgoing transition with id " + trn.getId() + " to entry point:" + enp);
                    }
                }
            }
        }
    }



}
