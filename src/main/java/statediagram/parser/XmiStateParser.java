/*
 * Builds a StateChart from the JDOM tree of an XMI document whose UML elements sit in the
 * namespace bound to the "UML" prefix. parseElement is the entry point. It splits the configured
 * colon-separated path and walks packages below the Model. It then finds a StateMachine either
 * inside the class named by the last path part or directly in the last package. After that it
 * reads vertices, transitions, comments and signal-event triggers, in that order. The fields carry
 * state between these steps: the two state machine searches set packageElement and ownerElement,
 * which later tell readComments where to look, and parseTriggers scans the transition list filled
 * by readVertices and parseElement to attach event names.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.Namespace;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.Shape;
import statediagram.model.StateChart;
import statediagram.model.Transition;

public class XmiStateParser extends AbstractXmiParser {

    /**
     * Bound by parseElement from the document's "UML" prefix and used for every UML element
     * lookup, so no other method works until parseElement has set it.
     */
    private Namespace umlNamespace2;
    /**
     * Set by findStateMachineInClass when a Class whose name equals the last path part exists in
     * packageElement.
     */
    private Element classElement = null;
    /**
     * The Namespace.ownedElement child of the element the path ends at. findStateMachineInClass
     * sets it, findStateMachineInPackage searches it, and parseElement reads comments from it for
     * class-owned machines.
     */
    private Element packageElement = null;
    /**
     * Starts as the Model element and is replaced by each package found along the path, so after
     * navigation it is the last package reached, or null if a path part had no match.
     */
    private Element modelElement = null;
    /**
     * The configured path split on ':'. Index 0 must equal the Model name and the last entry names
     * the class or state machine.
     */
    private String[] pathParts2;

    /**
     * Stays true unless the state machine was found directly in a package, in which case package
     * comments are already read through ownerElement.
     */
    private boolean topLevelMachine = true;
    /**
     * Element whose Comment children are read: the class's owned elements, or the package's owned
     * elements for a package-level machine.
     */
    private Element ownerElement;

    /**
     * Splits the configured model path into its colon-separated parts.
     *
     * @throws CodegenException exception
     */
    @Override
    protected final void initPathParts() throws CodegenException {
        // The configured string is split on every colon, so "Model:pkg:Ctrl" gives three parts;
        // String.split-style splitting drops trailing empty parts.
        String statusMessage = CodegenConfig.getInstance().getStatusMessage();
        Pattern pattern = Pattern.compile(":");
        pathParts2 = pattern.split(statusMessage);
    }

    /**
     * Returns the child of the owned elements of the given element that has the given name.
     *
     * @param element parent element
     * @param name    name to look for
     * @return matching element or null
     */
    final Element findChildByName(Element element, String name) {
        // Only the Namespace.ownedElement child is searched, and the first child in document order
        // with an equal name attribute wins when names repeat.
        for (Element child : element.getChild("Namespace.ownedElement", umlNamespace2).getChildren()) {
            if (name.equals(child.getAttributeValue("name"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Appends one Comment2 per UML Comment child of owner to the inherited comments list, keeping
     * the comment body, its own xmi.id and the idref of the first annotated element; a comment
     * without Comment.annotatedElement keeps no annotated id.
     */
    protected final void readComments(Element owner) {
        List<Element> commentElements = owner.getChildren("Comment", umlNamespace2);
        for (Element ce : commentElements) {
            Comment2 comment = new Comment2();
            comment.body = ce.getAttributeValue("body");
            comment.id = ce.getAttributeValue("xmi.id");
            Element annotatedElement = ce.getChild("Comment.annotatedElement", umlNamespace2);
            if (annotatedElement != null) {
                List<Element> ae = annotatedElement.getChildren();
                Element element = ae.get(0);
                comment.annotatedId = element.getAttributeValue("xmi.idref");
            }
            comments.add(comment);
        }
    }

    /**
     * Left empty; parseElement attaches top-level vertices to stateMachine.getRoot() directly.
     */
    @Override
    void initRoot(Element topElem) {
    }

    /**
     * Left empty; entry actions are read inline by readVertices from State.entry.
     */
    @Override
    void parseEntry(Element element, BaseVertex n, String parentId) {
    }

    /**
     * Left empty; exit actions are read inline by readVertices from State.exit.
     */
    @Override
    void parseExit(Element element, BaseVertex n, String parentId) {
    }

    /**
     * Left empty; do-activities are read inline by readVertices from State.doActivity.
     */
    @Override
    void parseDoActivity(Element element, BaseVertex n, String parentId) {
    }

    /**
     * Returns the given comments unchanged.
     *
     * @param comments comments
     * @return list of comments
     */
    @Override
    List<Comment2> filterComments(List<Comment2> comments) {
        return comments;
    }

    /**
     * Left empty; the path is resolved inline in parseElement instead of through a cursor.
     */
    @Override
    void locateStart(Element stateMachineElement, PathCursor pathCursor) {
    }

    /**
     * Left empty; readTransition handles guard, effect, trigger, source and target itself.
     */
    @Override
    protected void parseTransitionExtras(Element element, Transition n) {
    }

    /**
     * Left empty; targets come from Transition.target in readTransition.
     */
    @Override
    protected void collectTargets(List<Element> associations, List<Element> associatedEnds,
                                  Element transitionElement, String sourceIdRef) throws CodegenException {

    }

    @Override
    public void parseElement(Element documentElement) throws CodegenException {
        // A fresh StateChart per call, so the vertex and transition reads below fill a new model.
        stateMachine = new StateChart();
        umlNamespace2 = documentElement.getNamespace("UML");
        Element xmiContent = documentElement.getChild("XMI.content");
        // Must run after nothing else needs pathParts2, since every path lookup below indexes it.
        initPathParts();
        String objectNamePromise = pathParts2[0];
        Element topElem = xmiContent.getChild("Model", umlNamespace2);
        String name = topElem.getAttributeValue("name");
        this.modelElement = topElem;
        if (name.equals(objectNamePromise)) {
            // The loop visits parts 1 through length-2, leaving the last part for the class or
            // machine search. For "Model:pkg:sub:Ctrl" it descends into pkg, then sub, and Ctrl is
            // searched inside sub. With only "Model:Ctrl" the loop does not run and the Model
            // itself is searched.
            for (int i = 1; i < pathParts2.length - 1; ++i) {
                String s = pathParts2[i];
                if (CodegenConfig.getInstance().isSilent()) {
                    System.out.println(s);
                }
                // Each part is looked up among the owned elements of the previous one. If no child
                // matches, modelElement becomes null and both state machine searches return null.
                modelElement = findChildByName(modelElement, pathParts2[i]);
                if (modelElement == null) {
                    break;
                }

                // Iterating packages.
                if (i == pathParts2.length - 2) {
                    break;
                }
            }
        } else {
            // A Model whose name differs from the first path part stops parsing before any state
            // is read.
            throw new CodegenException("Sorry, could not find " + objectNamePromise);
        }

        // The class search runs first and also sets packageElement, which the package search
        // needs; calling them in the other order would leave packageElement null.
        Element stateMachineElement = findStateMachineInClass();
        if (stateMachineElement == null) {
            stateMachineElement = findStateMachineInPackage();
        }
        if (stateMachineElement == null) {
            throw new CodegenException("The class/package does not contain a state machine. Check the tree '-t ....' you provided on the commandline.");
        }
        // The expected nesting is StateMachine.top, then CompositeState, then
        // CompositeState.subvertex; each missing level is reported as an error instead of yielding
        // an empty chart.
        Element topState = stateMachineElement.getChild("StateMachine.top", umlNamespace2);
        if (topState == null) {
            throw new CodegenException("The class/namespace does not contain a state machine. Check your statediagram.model!");
        }
        Element compositeState = topState.getChild("CompositeState", umlNamespace2);
        if (compositeState == null) {
            throw new CodegenException("The class does not contain a state machine. Check your statediagram.model!");
        }
        Element subvertex = compositeState.getChild("CompositeState.subvertex", umlNamespace2);
        if (subvertex == null) {
            throw new CodegenException("The class does not contain a state machine. Check your statediagram.model!");
        }
        // false marks these as root states, so readVertices registers them with addRootState.
        readVertices(subvertex, stateMachine.getRoot(), false);

        // Transitions are read after the vertices, so internal transitions collected by
        // readVertices come first in subStates, followed by the machine's top-level ones.
        Element transitions = stateMachineElement.getChild("StateMachine.transitions", umlNamespace2);
        List<Element> transitionElements = transitions.getChildren();
        for (Element t : transitionElements) {
            Transition n = readTransition(t);
            this.subStates.add(n);
        }

        Element commentOwner = ownerElement;
        readComments(commentOwner);
        // For a package-level machine ownerElement already is packageElement, so this guard keeps
        // those comments from being added twice.
        if (topLevelMachine) {
            readComments(packageElement);
        }

        // SignalEvents are looked up only among the owned elements of the last package reached by
        // the path, and parseTriggers needs every transition already in subStates to attach their
        // names.
        Element ownedElement = modelElement.getChild("Namespace.ownedElement", umlNamespace2);
        List<Element> signalElements = ownedElement.getChildren("SignalEvent", umlNamespace2);
        parseTriggers(signalElements);

        linkChoices(stateMachine);

        // Comments are applied only after all of them have been read from owner and package.
        applyComments();
        linkRootRegion(stateMachine);

        // Dumps the state tree and every transition when the configuration's silent flag is set.
        if (CodegenConfig.getInstance().isSilent()) {
            stateMachine.printTree();
            System.out.println();
            for (Transition t : this.subStates) {
                t.printDebug();
                System.out.println("------------------");
            }
        }
    }

    /**
     * Finds the state machine owned by the class named by the last path part.
     *
     * @return state machine element found
     * @throws CodegenException exception
     */
    private Element findStateMachineInClass() throws CodegenException {
        // A null modelElement means a path part was not found during navigation.
        if (modelElement == null) {
            return null;
        }
        // Side effect: packageElement is kept for findStateMachineInPackage and for comment
        // reading in parseElement.
        packageElement = modelElement.getChild("Namespace.ownedElement", umlNamespace2);
        if (packageElement == null) {
            return null;
        }
        List<Element> children = packageElement.getChildren("Class", umlNamespace2);
        for (Element c : children) {
            String attributeValue = c.getAttributeValue("name");
            if (attributeValue == null) {
                continue;
            }
            // Class names must match the last path part exactly, including case.
            if (attributeValue.equals((pathParts2[pathParts2.length - 1]))) {
                classElement = c;
                // The inherited ownerName receives the class's xmi.id, not its name.
                ownerName = classElement.getAttributeValue("xmi.id");
                break;
            }
        }
        if (classElement == null) {
            return null;
        }
        ownerElement = classElement.getChild("Namespace.ownedElement", umlNamespace2);
        if (ownerElement == null) {
            return null;
        }
        // Returns the first StateMachine among the class's owned elements, or null if it has none.
        return ownerElement.getChild("StateMachine", umlNamespace2);
    }

    /**
     * Looks among packageElement's children for a StateMachine named like the last path part,
     * ignoring case; unnamed machines are reported and skipped. On a match it makes the package
     * the comment owner and clears topLevelMachine.
     */
    private Element findStateMachineInPackage() throws CodegenException {
        if (packageElement == null) {
            return null;
        }
        List<Element> children = packageElement.getChildren();
        for (Element e : children) {
            if (e.getName().equals("StateMachine")) {
                String attributeValue = e.getAttributeValue("name");
                if (attributeValue == null) {
                    System.out.println("The state machine has no name. Read the manual on how to specify the path to a statemachine for ArgoUml > V0.32");
                    continue;
                }
                if (attributeValue.equalsIgnoreCase((pathParts2[pathParts2.length - 1]))) {
                    ownerElement = packageElement;
                    topLevelMachine = false;
                    return e;
                }
            }
        }
        return null;
    }

    @Override
    protected List<Transition> findTransitionsByTrigger(String attributeValue) {
        List<Transition> result = new ArrayList<>();
        for (Transition t : subStates) {
            if (t.getFirstId() == null) {
                continue;
            }
            if (t.getFirstId().compareTo(attributeValue) == 0) {
                result.add(t);
            }
        }
        return result;
    }

    @Override
    protected final void parseTriggers(List<Element> triggers) throws CodegenException {
        for (Element trg : triggers) {
            String attributeValue = trg.getAttributeValue("xmi.id");
            String name = trg.getAttributeValue("name");
            List<Transition> transitionList = findTransitionsByTrigger(attributeValue);
            if (transitionList.isEmpty()) {
                System.out.println("Given trigger id is not linked to a transition: " + name);
                System.out.println("There seems to be not used transitions defined. Check design!\n");
                continue;
            }

            for (Transition transition : transitionList) {
                if (name == null || name.length() == 0 || name.trim().length() == 0) {
                    if (CodegenConfig.getInstance().isDebugOutput()) {

                        System.out.println("Info: There is an event without event name!");
                        System.out.println("This is ok for transitions outgoing from choices.");
                        System.out.println("Ensure all other transitions have a trigger defined.");
                    }
                    continue;
                }
                // A leading '#' marks a condition: "#timeout" sets the event "timeout" and calls
                // markCondition; any other name is used as it is.
                if (name.charAt(0) == '#') {
                    transition.setEvent(name.substring(1));
                    transition.markCondition();
                } else {
                    transition.setEvent(name);
                }
            }
        }
    }

    /**
     * Builds a Transition keyed by the element's xmi.id by looking at each child once; children
     * with other names are ignored and repeated children overwrite or add again in document order.
     */
    private Transition readTransition(Element element) throws CodegenException {
        Transition transition;
        String attributeValue = element.getAttributeValue("xmi.id");
        transition = new Transition(attributeValue);
        List<Element> children = element.getChildren();
        for (Element c : children) {
            String name = c.getName();
            if (name.equals("Transition.guard")) {
                // Only the body of the BooleanExpression under Guard.expression is kept; a Guard
                // without an expression just prints a warning and leaves the transition unguarded.
                Element guardElement = c.getChild("Guard", umlNamespace2).getChild("Guard.expression", umlNamespace2);
                if (guardElement != null) {
                    transition.setGuard(guardElement.getChild("BooleanExpression", umlNamespace2).getAttributeValue("body"));
                } else {
                    System.out.println("XMI ActivityParser Warning: For the transition " + attributeValue + " no guard expression was found.");
                }
            } else if (name.equals("Transition.effect")) {
                // UninterpretedAction is preferred, with CallAction as the fallback; either one
                // must carry Action.script, or parsing stops with an exception.
                Element actionElement = c.getChild("UninterpretedAction", umlNamespace2);
                if (actionElement == null) {
                    actionElement = c.getChild("CallAction", umlNamespace2);
                }
                if (actionElement == null) {
                    throw new CodegenException("A transition action  was neither defined as CallAction nor as UninterpretedAction");
                } else {
                    Element actionExpression = actionElement.getChild("Action.script", umlNamespace2);
                    if (actionExpression == null) {
                        throw new CodegenException("A transition effect was neither defined as CallAction nor as UninterpretedAction ");
                    }
                    transition.setAction(actionExpression.getChild("ActionExpression", umlNamespace2).getAttributeValue("body"));
                }
            } else if (name.equals("Transition.trigger")) {
                // Only SignalEvent triggers are accepted; the referenced event id recorded here is
                // what parseTriggers later matches against each SignalEvent's xmi.id.
                Element specification = c.getChild("SignalEvent", umlNamespace2);
                if (specification == null) {
                    throw new CodegenException("Only signal events are supported as transition triggers. Check your design!");
                }
                transition.addId(specification.getAttributeValue("xmi.idref"));
            } else if (name.equals("Transition.source")) {
                // Source and target take the idref of the first child only.
                List<Element> myKids = c.getChildren();
                Element elem = myKids.get(0);
                if (elem == null) {
                    throw new CodegenException("Transition source is not defined. Check your design!");
                }
                transition.setSourceRef(elem.getAttributeValue("xmi.idref"));
            } else if (name.equals("Transition.target")) {
                List<Element> myKids = c.getChildren();
                Element elem = myKids.get(0);
                if (elem == null) {
                    throw new CodegenException("Transition target is not defined. Check your design!");
                }
                transition.setTarget(elem.getAttributeValue("xmi.idref"));
            }
        }
        return transition;
    }

    /**
     * Searches for SimpleState and CompositeState tags inside
     * the State Machine tag.
     *
     * @param parent        xml tree
     * @param vertex        state
     * @param containsChild true when reading the subvertices of a composite state
     * @return always null
     * @throws CodegenException exception
     */
    @SuppressWarnings("unchecked")
    protected final BaseVertex readVertices(Element parent, BaseVertex vertex, boolean containsChild) throws CodegenException {
        List<Element> elements = parent.getChildren();
        for (Element e : elements) {
            if (e.getName().equals("SimpleState") || e.getName().equals("CompositeState")) {
                BaseVertex n = new BaseVertex();
                String attributeValue = e.getAttributeValue("xmi.id");
                // The xmi.id becomes the label, which is the id that transition source and target
                // idrefs refer to; the name attribute is mandatory for states.
                n.setLabel(attributeValue);
                attributeValue = e.getAttributeValue("name");
                if (attributeValue == null) {
                    throw new CodegenException("State name is null " + e.getAttributeValue("xmi.id"));
                }
                n.setName(attributeValue);
                List<Element> cc = e.getChildren();
                for (Element c : cc) {
                    if (c.getName().equals("State.entry")) {
                        Element actionElement = c.getChild("UninterpretedAction", umlNamespace2);
                        if (actionElement == null) {
                            actionElement = c.getChild("CallAction", umlNamespace2);
                        }
                        // Entry, exit and do actions take the same path: UninterpretedAction or
                        // else CallAction, then the body of Action.script/ActionExpression,
                        // appended to the vertex.
                        n.addEntryAction(actionElement.getChild("Action.script", umlNamespace2).getChild("ActionExpression", umlNamespace2).getAttributeValue("body"));
                    } else if (c.getName().equals("State.exit")) {
                        Element actionElement = c.getChild("UninterpretedAction", umlNamespace2);
                        if (actionElement == null) {
                            actionElement = c.getChild("CallAction", umlNamespace2);
                        }
                        n.addExitAction(actionElement.getChild("Action.script", umlNamespace2).getChild("ActionExpression", umlNamespace2).getAttributeValue("body"));
                    } else if (c.getName().equals("State.internalTransition")) {
                        for (Element next : c.getChildren()) {
                            if (next.getName().equals("Transition")) {
                                // Internal transitions go into the same subStates list as the
                                // machine's transitions, so parseTriggers names their events too;
                                // setInner keeps them apart.
                                Transition ns = readTransition(next);
                                ns.setInner(true);
                                subStates.add(ns);
                            }
                        }
                    } else if (c.getName().equals("State.doActivity")) {
                        Element actionElement = c.getChild("UninterpretedAction", umlNamespace2);
                        if (actionElement == null) {
                            actionElement = c.getChild("CallAction", umlNamespace2);
                        }
                        n.addDoAction(actionElement.getChild("Action.script", umlNamespace2).getChild("ActionExpression", umlNamespace2).getAttributeValue("body"));
                    } else if (c.getName().equals("CompositeState.subvertex")) {
                        // Nested states are read and attached to n before n itself is registered
                        // below, so children reach the chart ahead of their parent.
                        readVertices(c, n, true);
                    }
                }
                if (containsChild) {
                    vertex.addChild(n);
                    stateMachine.addState(n);
                } else {
                    stateMachine.addRootState(n);
                }
            } else if (e.getName().equals("Pseudostate")) {
                // Pseudostates are told apart by their kind attribute; kinds other than the five
                // handled here are skipped.
                if (e.getAttributeValue("kind").equals("initial")) {
                    BaseVertex n = new BaseVertex();
                    String name = e.getAttributeValue("xmi.id");
                    n.setLabel(name);
                    n.markInitial();
                    if (containsChild) {
                        stateMachine.addState(n);
                        vertex.addChild(n);
                    } else {
                        stateMachine.addRootState(n);
                    }
                } else if (e.getAttributeValue("kind").equals("shallowHistory")) {
                    BaseVertex n = new BaseVertex();
                    String name = e.getAttributeValue("xmi.id");
                    n.setLabel(name);
                    // A shallow history only marks the enclosing vertex as flat, which is the
                    // chart's root at top level; the vertex built from the id is not stored.
                    vertex.setFlat();
                } else if (e.getAttributeValue("kind").equals("deepHistory")) {
                    BaseVertex n = new BaseVertex();
                    String name = e.getAttributeValue("xmi.id");
                    n.setLabel(name);
                    vertex.setFlat();
                    // A deep history sets both flags on the enclosing vertex.
                    vertex.setDeep();
                } else if (e.getAttributeValue("kind").equals("choice")) {
                    // Choices are not added to the state tree; they keep the idrefs of their
                    // outgoing and incoming transitions and go into the chart's choice list.
                    Choice choice = new Choice();
                    String name = e.getAttributeValue("xmi.id");
                    choice.setLabel(name);
                    Element aElement = e.getChild("StateVertex.outgoing", umlNamespace2);
                    List<Element> oElements;
                    if (aElement != null) {
                        oElements = aElement.getChildren();
                        for (Element oe : oElements) {
                            String s = oe.getAttributeValue("xmi.idref");
                            choice.addOutgoing(s);
                        }
                    }
                    aElement = e.getChild("StateVertex.incoming", umlNamespace2);
                    if (aElement != null) {
                        oElements = aElement.getChildren();
                        for (Element oe : oElements) {
                            String s = oe.getAttributeValue("xmi.idref");
                            choice.addIncoming(s);
                        }
                    }
                    stateMachine.getChoices().add(choice);
                } else if (e.getAttributeValue("kind").equals("junction")) {
                    // Junctions are collected the same way into the junction list, although
                    // linkJunctions in this parser always throws.
                    Shape junction = new Shape();
                    String name = e.getAttributeValue("xmi.id");
                    junction.setLabel(name);
                    Element aElement = e.getChild("StateVertex.outgoing", umlNamespace2);
                    List<Element> oElements;
                    if (aElement != null) {
                        oElements = aElement.getChildren();
                        for (Element oe : oElements) {
                            String s = oe.getAttributeValue("xmi.idref");
                            junction.addOutgoing(s);
                        }
                    }
                    aElement = e.getChild("StateVertex.incoming", umlNamespace2);
                    if (aElement != null) {
                        oElements = aElement.getChildren();
                        for (Element oe : oElements) {
                            String s = oe.getAttributeValue("xmi.idref");
                            junction.addIncoming(s);
                        }
                    }
                    stateMachine.getJunctions().add(junction);
                }
            } else if (e.getName().equals("FinalState")) {
                BaseVertex n = new BaseVertex();
                n.markFinal();
                String name = e.getAttributeValue("xmi.id");
                n.setLabel(name);
                name = e.getAttributeValue("name");
                if (name == null) {
                    // A final state with a missing or empty name gets a generated one, so if
                    // nextId() yields 4 the name is FINAL_4; a non-empty name is kept.
                    name = "FINAL_" + nextId();
                    n.setName(name);
                } else if (name.length() == 0) {
                    name = "FINAL_" + nextId();
                    n.setName(name);
                } else {
                    n.setName(name);
                }
                if (containsChild) {
                    vertex.addChild(n);
                    stateMachine.addState(n);
                } else {
                    stateMachine.addRootState(n);
                }
            }
        }
        // The result is always null; callers rely only on the chart and lists filled as side
        // effects.
        return null;
    }

    /**
     * Left empty, so after parseElement's call choices still hold only the transition ids that
     * readVertices recorded.
     */
    @Override
    protected void linkChoices(StateChart stateChart) throws CodegenException {
    }

    @Override
    public void linkJunctions(StateChart stateChart) throws CodegenException {
        // Any call fails, which makes junction linking unavailable for this parser.
        throw new CodegenException("Junctions not supported for the selected statediagram.parser!");
    }
}
