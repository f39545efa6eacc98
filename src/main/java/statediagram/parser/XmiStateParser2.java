/*
 * Specialises AbstractXmiParser for one XMI layout, reading JDOM elements into state chart
 * vertices, transitions and the shared CodegenConfig singleton. collectTargets finds the requested
 * class by name, records comments and type declarations, fills instanceAttributes and the
 * transitions list of CodegenConfig from the class's attributes and operations, and gathers
 * trigger elements and state machine behaviours for the base class to walk. The parseEntry,
 * parseExit and parseDoActivity hooks first add action text taken from operations, then may
 * replace it with code found under the state's extendedProperties. linkChoices later rewires
 * already parsed transitions through choice vertices by id.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.EntryPoint;
import statediagram.model.ExitPoint;
import statediagram.model.StateChart;
import statediagram.model.Transition;

public class XmiStateParser2 extends AbstractXmiParser {

    /**
     * Binds the field xmiNamespace to the prefix "uml" and the field umlNamespace to the prefix
     * "xmi"; every idref, type and id lookup below goes through umlNamespace, and the Model lookup
     * in locateStart goes through xmiNamespace.
     */
    @Override
    void initRoot(Element element) {
        this.xmiNamespace = element.getNamespace("uml");
        this.umlNamespace = element.getNamespace("xmi");
    }

    /**
     * Keeps every comment gathered in collectTargets, so all of them reach the later stages.
     */
    @Override
    protected List<Comment2> filterComments(List<Comment2> comments) {
        // No filtering
        return comments;
    }

    /**
     * Looks up a transition by id. The first transition whose id equals idref wins, and the
     * result is null when none matches.
     */
    private Transition findTransition(String idref) {
        // Linear scan over the inherited subStates collection, so the cost of linkChoices grows
        // with transitions times referenced ids.
        for (Transition curTransition : subStates) {
            if (0 == curTransition.getId().compareTo(idref)) {
                return curTransition;
            }
        }
        return null;
    }

    @Override
    protected void unsupportedExitPoint(Element child, ExitPoint connectionPoint) {
        // Copies the idref of each incoming and outgoing child onto the exit point, keeping
        // document order; any other child tag only produces a console message and is otherwise
        // ignored.
        List<Element> subElements = child.getChildren();
        for (Element subEle : subElements) {
            String tag = subEle.getName();
            if (0 == tag.compareTo("incoming")) {
                connectionPoint.addIncoming(subEle.getAttributeValue("idref", umlNamespace));
            } else if (0 == tag.compareTo("outgoing")) {
                connectionPoint.addOutgoing(subEle.getAttributeValue("idref", umlNamespace));
            } else {
                System.out.println("Unknown element in exitPoint: " + tag);
            }
        }
    }

    @Override
    protected void unsupportedEntryPoint(Element child, EntryPoint connectionPoint) {
        // Same handling as for exit points: incoming and outgoing idrefs are added to the entry
        // point in document order, and unknown tags are only reported.
        List<Element> subElements = child.getChildren();
        for (Element subEle : subElements) {
            String tag = subEle.getName();
            if (0 == tag.compareTo("incoming")) {
                connectionPoint.addIncoming(subEle.getAttributeValue("idref", umlNamespace));
            } else if (0 == tag.compareTo("outgoing")) {
                connectionPoint.addOutgoing(subEle.getAttributeValue("idref", umlNamespace));
            } else {
                System.out.println("Unknown element in entryPoint\t: " + tag);
            }
        }
    }

    /**
     * Requires that every transition referenced by a choice was parsed before this runs; a single
     * unknown id aborts the whole statechart with a CodegenException.
     */
    @Override
    protected void linkChoices(StateChart localStatechart) throws CodegenException {
        // Iterate through all choice vertices of this statechart
        for (Choice curChoice : localStatechart.getChoices()) {
            // Resolve the transitions referenced by the current choice
            for (String idref : curChoice.getActions()) {
                // Ids listed in getActions are treated as transitions entering the choice. For
                // example, a choice labelled C with action id T1 makes transition T1 end at C.
                Transition curMatch = findTransition(idref);
                if (curMatch == null) {
                    throw new CodegenException("Could not find transition for idref=" + idref);
                }
                curMatch.setTargetId(curChoice.getLabel());
            }
            // Ids listed in getOutgoing are transitions leaving the choice, so their source
            // becomes the choice label; together with the loop above, a choice C splits A->B into
            // A->C and C->B.
            for (String idref : curChoice.getOutgoing()) {
                Transition curMatch = findTransition(idref);
                if (curMatch == null) {
                    throw new CodegenException("Could not find transition for idref=" + idref);
                }
                curMatch.setSource(curChoice.getLabel());
            }
        }
    }

    @Override
    protected void linkJunctions(StateChart localStatechart) throws CodegenException {
        // No implementation
    }

    /**
     * When the element has no ownedOperation children, the element itself is read as the
     * operation, so its own name or bodyCondition becomes the entry action.
     */
    @Override
    protected void parseEntry(Element child, BaseVertex vertex, String stateId) {
        List<Element> operations = child.getChildren("ownedOperation");
        if (operations.size() == 0) {
            addOperationName(vertex, child);
        } else {
            for (Element operation : operations) {
                addOperationName(vertex, operation);
            }
        }
        // Without a state id only the operation-based actions are kept; with one, code stored in
        // the state's first extendedProperties block takes precedence.
        if (stateId != null) {
            Element stateElement = findStateElement(this.root, stateId);
            List<Element> elements = new ArrayList<>();
            if (stateElement != null) {
                collectExtendedProperties(stateElement, elements);
                if (elements.size() != 0) {
                    Element e = elements.get(0);
                    if (e != null) {
                        String s = findCodeValue(e, "entry");
                        // findCodeValue returns an empty string when nothing matches, so the blank
                        // check leaves the operation-based actions in place in that case.
                        if (s != null && !s.isBlank()) {
                            // Clearing first makes the extended-property code replace, rather than
                            // append to, the actions added above.
                            vertex.clearEntryAction();
                            vertex.addEntryAction(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first, pre-order search of the whole subtree: the first element in document order
     * whose xmi idref equals stateId and whose xmi type is "uml:State" is returned, and null when
     * none matches.
     */
    private Element findStateElement(Element e, String stateId) throws IllegalArgumentException {
        if (e == null) {
            throw new IllegalArgumentException("Internal error. Element==null in findTag(). Please submit a bug report.");
        }
        List<Element> elements = e.getChildren();
        for (Element element : elements) {
            String idref = element.getAttributeValue("idref", umlNamespace);
            String type = element.getAttributeValue("type", umlNamespace);
            // Both attributes are checked for null before comparing, so elements lacking either
            // simply fall through to the recursive search of their children.
            if (idref != null && type != null && idref.equals(stateId) && type.equals("uml:State")) {
                return element;
            } else {
                try {
                    // The recursive call rethrows only on a null element; the catch turns that
                    // into a miss for this child so the scan continues with its siblings.
                    Element foundElement = findStateElement(element, stateId);
                    if (foundElement != null) {
                        return foundElement;
                    }
                } catch (IllegalArgumentException e2) {
                    // Not found in child
                }
            }
        }
        return null;
    }

    /**
     * Scans only the direct children of e that are named "states" and whose unqualified type
     * attribute equals the requested type, such as "entry", "exit" or "Transition".
     */
    private String findCodeValue(Element e, String type) throws IllegalArgumentException {
        String value = "";
        List<Element> elements = e.getChildren();
        for (Element element : elements) {
            if (element.getName().equals("states") && element.getAttribute("type").getValue().equals(type)) {
                List<Element> subElements = element.getChildren();
                for (Element subE : subElements) {
                    if (subE.getName().equals("code")) {
                        String curValue = subE.getAttributeValue("value");
                        if (curValue != null) {
                            // The break leaves only the inner loop, so the first code value inside
                            // one states element is taken, but a later matching states element
                            // overwrites it; the result is empty when no match exists.
                            value = curValue;
                            break;
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Pre-order collection that also descends into matched elements, so nested extendedProperties
     * blocks are included and resultList.get(0) is the first one in document order.
     */
    private void collectExtendedProperties(Element e, List<Element> resultList) throws IllegalArgumentException {
        List<Element> elements = e.getChildren();
        for (Element element : elements) {
            if (element.getName().equals("extendedProperties")) {
                resultList.add(element);
            }
            collectExtendedProperties(element, resultList);
        }
    }

    /**
     * Body condition text is preferred over the operation name; the name is only used when
     * readBodyConditions returns an empty string.
     */
    private void addOperationName(BaseVertex vertex, Element operation) {
        String operationName = operation.getAttributeValue("name");
        String conditions = this.readBodyConditions(operation);
        if (!conditions.isEmpty()) {
            vertex.addEntryAction(conditions);
        } else {
            vertex.addEntryAction(operationName);
        }
    }

    @Override
    protected void parseExit(Element child, BaseVertex vertex, String stateId) {
        List<Element> operations = child.getChildren("ownedOperation");
        if (operations.size() == 0) {
            addExitName(vertex, child);
        } else {
            for (Element operation : operations) {
                addExitName(vertex, operation);
            }
        }
        if (stateId != null) {
            Element stateElement = findStateElement(this.root, stateId);
            List<Element> elements = new ArrayList<>();
            if (stateElement != null) {
                collectExtendedProperties(stateElement, elements);
                if (elements.size() != 0) {
                    Element e = elements.get(0);
                    if (e != null) {
                        String s = findCodeValue(e, "exit");
                        if (s != null && !s.isBlank()) {
                            // Replaces any exit actions added from operations when
                            // extended-property code is present and not blank.
                            vertex.clearExitAction();
                            vertex.addExitAction(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same choice as addOperationName: the joined body conditions when present, otherwise the
     * operation name, appended as an exit action.
     */
    private void addExitName(BaseVertex vertex, Element operation) {
        String operationName = operation.getAttributeValue("name");
        String conditions = this.readBodyConditions(operation);
        if (!conditions.isEmpty()) {
            vertex.addExitAction(conditions);
        } else {
            vertex.addExitAction(operationName);
        }
    }

    @Override
    protected void parseDoActivity(Element child, BaseVertex vertex, String stateId) {
        List<Element> operations = child.getChildren("ownedOperation");
        if (operations.size() == 0) {
            addTransitionName(vertex, child);
        } else {
            for (Element operation : operations) {
                addTransitionName(vertex, operation);
            }
        }
        if (stateId != null) {
            Element stateElement = findStateElement(this.root, stateId);
            List<Element> elements = new ArrayList<>();
            if (stateElement != null) {
                collectExtendedProperties(stateElement, elements);
                if (elements.size() != 0) {
                    Element e = elements.get(0);
                    if (e != null) {
                        String s = findCodeValue(e, "Transition");
                        if (s != null && !s.isBlank()) {
                            vertex.clearDoAction();
                            vertex.addDoAction(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the joined body conditions, or the operation name when there are none, as a do-action
     * of the vertex.
     */
    private void addTransitionName(BaseVertex vertex, Element operation) {
        String operationName = operation.getAttributeValue("name");
        String conditions = this.readBodyConditions(operation);
        if (!conditions.isEmpty()) {
            vertex.addDoAction(conditions);
        } else {
            vertex.addDoAction(operationName);
        }
    }

    /**
     * Joins the body attribute of each bodyCondition that has a specification child, ending every
     * entry with a newline; for bodies "a=1" and "b=2" the result is "a=1\nb=2\n", and an empty
     * string when no entry qualifies.
     */
    private String readBodyConditions(Element operation) {
        List<Element> bodyConditions = operation.getChildren("bodyCondition");
        String text = "";
        for (Element bodyCondition : bodyConditions) {
            Element specification = bodyCondition.getChild("specification");
            if (specification != null) {
                String body = specification.getAttributeValue("body");
                text += body + "\n";
            }
        }
        return text;
    }

    @Override
    protected void parseTransitionExtras(Element curChild, Transition curTransition) {
        // Walks the transition element's direct children, so triggers, guards and effects nested
        // deeper are not seen.
        List<Element> elements = curChild.getChildren();
        for (Element element : elements) {
            String name = element.getName();
            if (0 == name.compareTo("trigger")) {
                // A transition may carry several triggers; each idref is appended in document
                // order.
                curTransition.addId(element.getAttributeValue("idref", umlNamespace));
            } else if (0 == name.compareTo("guard")) {
                Element spec = element.getChild("specification");
                if (spec != null) {
                    // Only the guard's specification body is used; when several guard children
                    // exist, the last one read wins.
                    curTransition.setGuard(spec.getAttributeValue("body"));
                }
            } else if (0 == name.compareTo("effect")) {
                // The effect text is read from the body attribute of the effect element itself,
                // not from a specification child as with guards.
                curTransition.setAction(element.getAttributeValue("body"));
            }
        }
    }

    @Override
    protected void locateStart(Element root, PathCursor cursor) {
        // Parsing starts at the Model child of the root, looked up in the namespace bound to the
        // "uml" prefix.
        cursor.element = root.getChild("Model", this.xmiNamespace);
    }

    /**
     * Turns each ownedOperation of the class into an Operation and appends it to the transitions
     * list held by CodegenConfig, so operations accumulate across calls.
     */
    protected void parseOperations(Element element) {
        Iterator oit;
        List<Element> operations = element.getChildren("ownedOperation");
        for (oit = operations.iterator(); oit.hasNext();) {
            Element operation = (Element) oit.next();
            Iterator lit;
            String name = operation.getAttributeValue("name");
            String visibility = operation.getAttributeValue("visibility");
            // Stays "unknownType" when no parameter named "return" is present.
            String returnDataType = "unknownType";
            String comment = null;
            List<Attribute2> parameters = new ArrayList<>();
            for (lit = operation.getChildren().iterator(); lit.hasNext();) {
                Element link = (Element) lit.next();
                if (link.getName().equals("ownedParameter")) {
                    String parameter_name = link.getAttributeValue("name");
                    String parameter_dataType = link.getAttributeValue("type");
                    String dataType;

                    // Parameter types are resolved first through nameList and only then through
                    // mapJavaType; a mapping that returns its input unchanged counts as unknown.
                    NamedId id = this.nameList.get(parameter_dataType);
                    if (id == null) {
                        String mappedDataType = mapJavaType(parameter_dataType);
                        if (mappedDataType.equals(parameter_dataType)) {
                            System.err.println("Unknown data type (" + parameter_dataType + ") used in operation. It is " +
                                "recommended to use own data types by adding and using 'primitive types' in your " +
                                "model. Do not use EAs built in data types.");
                            // This return leaves the whole method, so the current operation and
                            // every later ownedOperation are not added to CodegenConfig.
                            return;
                        } else {
                            dataType = mappedDataType;
                            System.out.println("EA data type (" + parameter_dataType + ") was mapped to '" +
                                dataType + "'. It is recommended to use own data types by adding and using " +
                                "'primitive types' in your model");
                        }
                    } else {
                        dataType = id.name;
                    }

                    // A parameter named "return" supplies the operation's return type and is not
                    // added to the parameter list.
                    if (parameter_name.equals("return")) {
                        returnDataType = dataType;
                        continue;
                    }

                    Attribute2 attribute = new Attribute2();
                    attribute.dataType = dataType;
                    attribute.variableName = parameter_name;
                    parameters.add(attribute);
                    continue;
                }

                // The operation comment comes from a bodyCondition's specification body; with
                // several bodyConditions the last one wins.
                if (link.getName().equals("bodyCondition")) {
                    comment = link.getChild("specification").getAttributeValue("body");
                }
            }

            Operation operation2 = new Operation(name, visibility, returnDataType, parameters, comment);
            CodegenConfig.getInstance().transitions.add(operation2);
        }
    }

    /**
     * Builds an Attribute2 for each ownedAttribute whose xmi type is "uml:Property" and appends it
     * to instanceAttributes of CodegenConfig; other kinds of owned attributes are skipped.
     */
    protected void parseAttributes(Element element) {
        List<Element> attributes = element.getChildren("ownedAttribute");
        if (attributes != null) {
            for (Element attribute : attributes) {
                if (attribute.getAttributeValue("type", umlNamespace)
                        .equals("uml:Property")) {
                    Element link;
                    Attribute2 variable = new Attribute2();
                    variable.variableName = attribute.getAttributeValue("name");
                    // A missing visibility defaults to "public"; a present one is lowercased, so
                    // "Private" becomes "private".
                    if (attribute.getAttributeValue("visibility") == null) {
                        variable.visibility = "public";
                    } else {
                        variable.visibility = attribute.getAttributeValue("visibility").toLowerCase();
                    }

                    for (Iterator lit = attribute.getChildren().iterator(); lit.hasNext(); ) {
                        link = (Element) lit.next();
                        if (link.getName().equals("type")) {
                            // A type given by xmi idref is kept as the stereotype and resolved
                            // through nameList, falling back to mapJavaType; a type given only by
                            // href is resolved by mapJavaType alone.
                            String dataType = link.getAttributeValue("idref", umlNamespace);
                            if (dataType != null) {
                                variable.stereotype = dataType;
                                NamedId id = this.nameList.get(variable.stereotype);
                                if (id == null) {
                                    String mappedDataType = mapJavaType(dataType);
                                    // When neither lookup succeeds the data type stays unset and
                                    // only an error message is printed; the attribute is still
                                    // added below.
                                    if (mappedDataType.equals(dataType)) {
                                        System.err.println("Unknown data type used in class. Please define own " +
                                            "data types using 'primitive types'. Do not use EAs built in data types.");
                                    } else {
                                        variable.dataType = mappedDataType;
                                        System.out.println("EA data type (" + dataType + ") was mapped to '" +
                                            variable.dataType + "'. It is recommended to use own data types by " +
                                            "adding and using 'primitive types' in your model");
                                    }
                                } else {
                                    // A registered type supplies both the generated type name and,
                                    // via its qualified flag, whether the attribute holds multiple
                                    // values.
                                    variable.dataType = id.name;
                                    variable.setMultiple(id.qualified);
                                }
                            } else {
                                dataType = link.getAttributeValue("href");
                                String mappedDataType = mapJavaType(dataType);
                                if (mappedDataType.equals(dataType)) {
                                    System.err.println("Unknown data type (" + dataType + ") used in class " +
                                        variable.variableName + ". It is recommended to use own data types by " +
                                        "adding and using 'primitive types' in your model. Do not use EAs built " +
                                        "in data types.");
                                } else {
                                    variable.dataType = mappedDataType;
                                }
                            }
                        }

                        if (link.getName().equals("defaultValue")) {
                            String defaultDataType = link.getAttributeValue("type", umlNamespace);
                            String defaultValue = link.getAttributeValue("value");
                            // String and Integer literals keep whatever type was resolved from the
                            // type child, while Boolean and LiteralInteger literals override it
                            // with the configured boolean or UML integer type.
                            if (defaultDataType.equals("uml:LiteralString")
                                || defaultDataType.equals("uml:Integer")) {
                                variable.defaultValue = defaultValue;
                            } else if (defaultDataType.equals("uml:LiteralBoolean")) {
                                variable.defaultValue = defaultValue;
                                variable.dataType = CodegenConfig.getInstance().getBoolType();
                            } else if (defaultDataType.equals("uml:LiteralInteger")) {
                                variable.defaultValue = defaultValue;
                                variable.dataType = CodegenConfig.getInstance().getUmlInt();
                            } else {
                                System.err.println("Unknown data type of default value of class attribute. " +
                                    "Please define own data types using 'primitive types'. Do not use EAs built in " +
                                    "data types.");
                            }
                        }
                    }
                    // Any attribute without a non-empty default value is given "0", whatever its
                    // data type.
                    if (variable.defaultValue == null || variable.defaultValue.isEmpty()) {
                        System.err.println("Missing definition of class attribute's default value (" +
                            variable.variableName + "). Set to 0.");
                        variable.defaultValue = "0";
                    }
                    CodegenConfig.getInstance().instanceAttributes.add(variable);
                }
            }
        }
    }

    @Override
    protected void collectTargets(List<Element> targets, List<Element> sourceTargets, Element curChild, String targetId) throws CodegenException {
        for (Iterator cit = curChild.getChildren().iterator(); cit.hasNext(); ) {
            Element child = (Element) cit.next();
            String type = child.getAttributeValue("type", umlNamespace);
            if (type == null) {
                continue;
            }
            if (type.compareTo("uml:Class") == 0) {
                String name = child.getAttributeValue("name");
                if (name == null) {
                    continue;
                }

                // Every named class is registered, not only the target, so the full loop finishes
                // before parseAttributes and parseOperations consult nameList.
                registerElement(child, true);
                if (name.compareTo(targetId) == 0) {
                    this.currentElement = child;
                    // ownerName holds the xmi id of the target class, not its name.
                    this.ownerName = child.getAttributeValue("id", umlNamespace);
                }
                continue;
            }
            if (type.compareTo("uml:Comment") == 0) {
                // Each comment keeps its body, its own xmi id and, when an annotatedElement child
                // exists, the id of the element it annotates.
                Comment2 comment = new Comment2();
                comment.body = child.getAttributeValue("body");
                comment.id = child.getAttributeValue("id", umlNamespace);
                Element notes = child.getChild("annotatedElement");
                if (notes != null) {
                    comment.annotatedId = notes.getAttributeValue("idref", umlNamespace);
                }
                this.comments.add(comment);
                continue;
            }

            if (type.compareTo("uml:DataType") == 0) {
                registerElement(child, false);
                continue;
            }
            if (type.compareTo("uml:PrimitiveType") == 0) {
                registerElement(child, false);
            }
        }

        // Fails the run when no class named targetId was met among the children.
        if (this.currentElement == null) {
            throw new CodegenException("Could not find class " + targetId + " in the input file");
        }

        // Attributes are parsed before operations; both append to shared CodegenConfig lists.
        parseAttributes(this.currentElement);
        parseOperations(this.currentElement);
        List<Element> behaviors = this.currentElement.getChildren("ownedBehavior");

        // Trigger elements may sit under nestedClassifier, packagedElement or ownedMember
        // containers, so all three are searched from the document root and appended to
        // sourceTargets in that order.
        ElementSearcher engine = new ElementSearcher(this.umlNamespace);
        engine.collectElements(this.root, "uml:Trigger", "nestedClassifier", sourceTargets);

        engine.collectElements(this.root, "uml:Trigger", "packagedElement", sourceTargets);

        engine.collectElements(this.root, "uml:Trigger", "ownedMember", sourceTargets);

        for (Iterator it = behaviors.iterator(); it.hasNext(); ) {
            Element ce = (Element) it.next();
            String type = ce.getAttributeValue("type", this.umlNamespace);
            // contains is used rather than equality, so any behaviour whose xmi type includes
            // "uml:StateMachine" is passed on as a target; targets are appended in document order.
            if (type.contains("uml:StateMachine")) {
                targets.add(ce);
            }
        }
    }

    @Override
    protected void parseConnectionPoint(Element child, StateChart stateChart) throws CodegenException {
        // The point's kind attribute is what is passed on as its identifier, so the connection
        // point is registered under its kind rather than an xmi id.
        String child_id = child.getAttributeValue("kind");
        addConnectionPoint(stateChart, child, child_id);
    }
}
