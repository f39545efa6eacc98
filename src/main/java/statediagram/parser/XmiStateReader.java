package statediagram.parser;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;

/**
 * This reader builds the state model from XMI where the state actions are
 * held in the <code>body</code> attributes and the transition triggers are
 * referenced by <code>xmi:idref</code>.
 *
 * This class extends the functionality of its base class AbstractXmiParser.
 */
public class XmiStateReader extends AbstractXmiParser
{
    /**
     * Store the namespaces for this parser's XMI.
     *
     * @param element  The Root XML element
     */
    @Override
    final void initRoot(Element element)
    {
        // If the root declares no uml prefix this stays null, and the later lookup of the Model
        // child then falls back to the no-namespace form.
        xmiNamespace = element.getNamespace("uml");
        umlNamespace = element.getNamespace("xmi");
    }


    /**
     * A model vertex has parsed an entry node.
     * Adds the entry action from the <code>body</code> attribute.
     *
     * @param parent   The XML node holding the entry action.
     * @param vertex   The vertex that receives the action.
     * @param comment  Not used by this reader.
     */
    @Override
    final void parseEntry(Element parent, BaseVertex vertex, String comment)
    {
        // add the event_names directly
        vertex.addEntryAction(parent.getAttributeValue("body"));
    }

    /**
     * Filter the parsed comments before addition to the model.
     * This reader keeps all the comments that were discovered.
     *
     * @param parsedComments The comments that were discovered.
     * @return The comments that will be processed
     */
    @Override
    final List<Comment2> filterComments(List<Comment2> parsedComments)
    {
        // The list is handed back unchanged, so every comment the base class found reaches the
        // model.
        return parsedComments;
    }

    /**
     * A model vertex has parsed an exit node.
     * Adds the exit action from the <code>body</code> attribute.
     *
     * @param parent   The XML node holding the exit action.
     * @param vertex   The vertex that receives the action.
     * @param comment  Not used by this reader.
     */
    @Override
    final void parseExit(Element parent, BaseVertex vertex, String comment)
    {
        // add the event_names directly
        vertex.addExitAction(parent.getAttributeValue("body"));
    }


    /**
     * A model vertex has parsed a do node.
     * Adds the do action from the <code>body</code> attribute.
     *
     * @param parent   The XML node holding the do action.
     * @param vertex   The vertex that receives the action.
     * @param comment  Not used by this reader.
     */
    @Override
    final void parseDoActivity(Element parent, BaseVertex vertex, String comment)
    {
        // add the event_names directly
        vertex.addDoAction(parent.getAttributeValue("body"));
    }


    /**
     * This reader does not move the cursor to a start element.
     *
     * @param uml      The current XML element.
     * @param umlState The cursor that is left unchanged.
     */
    @Override
    final void locateStart(Element uml, PathCursor umlState)
    {
        // noop
    }

    /**
     * For any transition there are additional children that may contain
     * information about the trigger, guard or effect.
     *
     * @param child      The XML of the transition.
     * @param transition The transition currently under manipulation.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void parseTransitionExtras(Element child, Transition transition)
    {
        /** copy XMI specific relations for transition */
        List<Element> extras = child.getChildren();
        for(Element extra : extras)
        {
            // Children with other names, such as a name or ownedComment element, are skipped
            // without error.
            String name = extra.getName();
            if(name.compareTo("trigger") == 0)
            {
                // A transition can carry several trigger children, and each adds its own id, so
                // one transition may answer to more than one event.
                transition.addId(extra.getAttributeValue("idref", umlNamespace));
            }
            else if(name.compareTo("guard") == 0)
            {
                Element specification = extra.getChild("specification");
                // A guard with no specification child leaves the guard of the transition unset
                // instead of failing.
                if(specification != null)
                {
                    transition.setGuard(specification.getAttributeValue("body"));
                }
            }
            else if(name.compareTo("effect") == 0)
            {
                // When there are several effect children the last one wins, since setAction
                // replaces the value each time.
                transition.setAction(extra.getAttributeValue("body"));
            }
        }
    }


    /**
     * Choice edges are not parsed separately by this reader.
     *
     * @param parent     The <code>uml:PseudoState</code> XML for the choice point.
     * @param choice     The vertex representing the choice.
     * @throws CodegenException not thrown by this reader.
     */
    @Override
    protected final void parseChoiceEdges(Element parent, Choice choice)
                                          throws CodegenException
    {

    }

    /**
     * Targets are not collected by this reader; the model is navigated
     * in <code>parseModel</code> instead.
     *
     * @param targets    The list of <code>uml:StateMachine</code>
     * @param events     The list of <code>uml:SignalEvent</code>
     * @param element    The element to search.
     * @param targetName The name of the class to find.
     * @throws CodegenException not thrown by this reader.
     */
    @Override
    final protected void collectTargets(List<Element> targets,
                                        List<Element> events,
                                        Element element,
                                        String targetName)
                                        throws CodegenException
    {

    }
    
    
    /**
     * Create a <code>StateChart</code> from the XMI model.
     * The path to the class is followed through the <code>ownedMember</code>
     * elements, then the regions of the state machines are parsed and the
     * transitions, choices and comments are linked into the model.
     *
     * @param model    The root XML element of the document.
     * @throws CodegenException if the model, a path element or a region
     *                          can not be found.
     */
    @SuppressWarnings("unchecked")
    @Override
    final public void parseElement(Element model) throws CodegenException
    {
        // The walk begins at the Model node, and state then moves down one ownedMember per path
        // part, so after the loop it holds the last path element.
        Element state = null;
        List<Element> events = new ArrayList<Element>();
        Element uml;
        Element member;
        Element region;
        List<Element> statemachines;

        // The same message is used here as for a missing Model child, so a null root and a missing
        // Model node look alike in the error.
        if(model == null)
            throw new CodegenException("Error finding Model node in XMI file.");

        // read the documentation
        String major = readDocumentation(model);

        /** create the XMI URL namespace information */
        initRoot(model);
        /** split the -t path, then create the uml stateChart model to be populated */
        initPathParts();
        stateMachine = new StateChart();
        
        /** find the model node, the path to the class starts there */
        uml = model.getChild("Model", xmiNamespace);
        if(uml == null)
            throw new CodegenException("Error finding Model node in XMI file.");

        state = uml;
        
        // Each path part must be a direct ownedMember of the element before it; if any part is
        // missing, findOwnedMember throws and the parse stops.
        for(int i=0; i < pathParts.length; i++)
        {
            if(CodegenConfig.getInstance().isSilent())
                System.out.println(pathParts[i]);

            member = findOwnedMember(state, pathParts[i]);

            // A member without an xmi:type attribute gives null here, so every element on the path
            // has to carry a type.
            if(member.getAttributeValue("type", umlNamespace).compareTo("uml:Class") == 0)
            {
                /**
                 * We have found the class so store its id and
                 * capture the comments of its parent.
                 */
                ownerName = member.getAttributeValue("id", umlNamespace);
                
                // there may be children with comments
                List<Element> comments = state.getChildren("ownedComment");
                // The comments are taken from the element that contains the class, not from the
                // class itself.
                for(Element comment : comments)
                {
                	addComment(comment);
                }
            }
            
            state = member;
        }

        // version 7.0.1 keeps the region directly under the class
        if(major.equals("7.0.1"))
        {
            // For this documentation version the class element is passed as the region, so its
            // children are parsed as states with no ownedBehavior step between.
            parseRegionChildren(state, stateMachine.getRoot(), false, stateMachine);
        }
        else
        {
            /** now find each statemachine node in the class  */
            statemachines = state.getChildren("ownedBehavior");
            for(Element statemachine : statemachines)
            {
                // The check uses contains, so any type string that includes uml:StateMachine is
                // accepted.
                if(statemachine.getAttributeValue("type", umlNamespace).contains("uml:StateMachine"))
                {
                    region = statemachine.getChild("region");
                    if(region == null)
                        throw new CodegenException("Region missing in uml:statemachine." +
                                                   " Send a minimal example to track down that problem");

                    // Every state machine of the class is parsed into the same root, so two
                    // machines merge into one chart.
                    parseRegionChildren(region, stateMachine.getRoot(), false, stateMachine);
                }
            }
        }
        
        /**
         * State machines and signal events may also be members of the
         * model node
         */
        List<Element> members = uml.getChildren("ownedMember");
        String memberType;
        for(Element ownedMember : members)
        {
            memberType = ownedMember.getAttributeValue("type", umlNamespace);
            if(memberType != null)
            {
                if(memberType.equals("uml:StateMachine"))
                {
                    region = ownedMember.getChild("region");
                    if(region == null)
                        throw new CodegenException("No transitions found in StateMachine.region");

                    // State machines found at model level are parsed with no parent and no chart;
                    // only their transitions and choices are collected, and no vertices go into
                    // this chart.
                    parseRegionChildren(region, null, false, null);
                }
                else if(memberType.equals("uml:SignalEvent"))
                {
                    events.add(ownedMember);
                }
            }
        }
        // The triggers are resolved only after every region has been read, so that the trigger ids
        // of all transitions are known first.
        parseTriggers(events);

        /**
         * Link all choices into the transitions of the
         * root statechart
         */
        linkChoices(stateMachine);

        /**
         * Once the map of elements to comments is complete it can be
         * written to the model.
         */
        applyComments();

        /** now link the transitions for the root region */
        linkRootRegion(stateMachine);

        // process the statechart of each sub state of the root
        List<SubState> subStates = stateMachine.getAllRegions(stateMachine.getRoot());
        for(SubState subState : subStates)
        {
            // Each sub state chart is handed on only after the root transitions are linked, and
            // its own choices and junctions are linked after that.
            onMachineBuilt(subState.getRoot());
            // link any new choices of the sub state
            linkChoices(subState.getRoot());
            // make the junctions appear as choices to the
            // code generators.
            linkJunctions(subState.getRoot());

        }

        // report the model
        if(CodegenConfig.getInstance().isSilent())
        {
            /** do the printouts. */
            stateMachine.printTree();
            System.out.println();
            // transitions is the list the base class filled during parsing, so it also holds the
            // transitions read from model-level state machines.
            for(Transition transition : this.subStates)
            {
                transition.printDebug();
                System.out.println("------------------");
            }
        }
    }


    /** Find the owned member with the given name */
    @SuppressWarnings("unchecked")
    private Element findOwnedMember(Element referenceModel, String scope)
                                  throws CodegenException
    {
        String name;

        if(referenceModel == null)
            throw new CodegenException("Can't find the statediagram.model element.");

        // A null path part is reported with the same message as a null element.
        if(scope == null)
            throw new CodegenException("Can't find the statediagram.model element.");

        List<Element> children = referenceModel.getChildren("ownedMember");
        for(Element child : children)
        {
            name = child.getAttributeValue("name");
            if(name != null)
            {
                if(name.compareTo(scope) == 0)
                    return child;
            }
        }
        throw new CodegenException("Can't find the statediagram.model element " + scope);
    }
	
}
