package statediagram.io.xml;

import codegen.CodegenConfig;
import codegen.CodegenException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom2.Comment;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import statediagram.dialogs.DiagramDimensions;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.parser.Attribute2;

/**
 *
 * Decorator to convert a diagram model to an XML document.
 *
 */
public class StateChartXmlWriter extends NameMapper {
	
    static String VERSION = "1.0";
    List<Choice> writtenStates;
    Namespace namespace = Namespace.getNamespace("ssc", "http://www.statechart.example/SSC/1_0" );
    DiagramModel chart = null;
    
    public void enableDescriptiveNames() {
        this.descriptiveNames = true;
    }
    
    public final Document buildStateDocument(DiagramModel l, Vertex j, List<Choice> list) throws CodegenException {
        this.writtenStates = list;
        Document document = new Document(new Element("StateChart", namespace).setAttribute("Version", VERSION));
        this.chart = l;
        addState(this.chart, document.getRootElement(), j, true);
        return document;
    }
    
    public final Document buildSubStatesDocument(DiagramModel l, Vertex j, List<Choice> list) throws CodegenException {
        this.writtenStates = list;
        Document document = new Document(new Element("StateChart", namespace).setAttribute("Version", VERSION));
        this.chart = l;
        for (Vertex j1: j.getChildren()) {
            addState(l, document.getRootElement(), j1, false);
        }
        return document;
    }
    
    public Document buildRegionDocument(SubState e, List<Choice> list) {
        this.writtenStates = list;
        Document document = new Document(new Element("StateChart", namespace).setAttribute("Version", VERSION));
        this.chart = e;
        for (Vertex j: e.getRoot().getTopStates()) {
            addState(e, document.getRootElement(), j, false);
        }
        return document;
    }
    
    public final Document buildTransitionDocument(DiagramModel l, Transition i) {
        Document document = new Document(new Element("StateChart", namespace).setAttribute("Version", VERSION));
        Element element = createTransitionElement(l, i);
        document.getRootElement().addContent(element);
        return document;
    }
    
    public final Document buildSingleRegionDocument(SubState e, List<Choice> list) throws CodegenException {
        Document document = new Document(new Element("StateChart",namespace).setAttribute("Version", VERSION));
        this.writtenStates = list;
        this.chart = e;
        Element element = createRegionElement(e);
        document.getRootElement().addContent(element);
        return document;
    }
    
    public final Document buildDocument(DiagramModel l, String headerText, String actionText, String stateHeaderText ) throws CodegenException {
        this.writtenStates = new ArrayList<Choice>();
        Document document = new Document(new Element("StateChart", namespace).setAttribute("Version", VERSION));
        this.chart = l;
        String commandLineText = "Command line options: " + CodegenConfig.getInstance().getExtraMachineVars();
        document.getRootElement().addContent(new Comment(commandLineText));
        document.getRootElement().addContent(new Comment("This file is generated - do not edit manually"));
        String generatedText = "Generated on: " + new Date().toString() + " / " + CodegenConfig.getInstance().getVersion();
        document.getRootElement().addContent(new Comment(generatedText));
        
        DiagramDimensions dimensions = CodegenConfig.getInstance().model;
        if (dimensions != null) {
            Element dimensionElement = new Element("Dimensions", namespace);
            dimensionElement.setAttribute("H", String.valueOf(dimensions.size.height));
            dimensionElement.setAttribute("W", String.valueOf(dimensions.size.width));
            dimensionElement.setAttribute("BA", String.valueOf(dimensions.left));
            dimensionElement.setAttribute("DW", String.valueOf(dimensions.bottom));
            dimensionElement.setAttribute("NO", String.valueOf(dimensions.top));
            dimensionElement.setAttribute("TV", String.valueOf(dimensions.right));
            document.getRootElement().addContent(dimensionElement);
        }
        
        if (l.isModified()) {
            document.getRootElement().addContent(new Element("LayoutLRDirection").setText("yes"));
        }
        
        addAttributes(this.chart, document.getRootElement());
        if (headerText != null) {
            Element headerElement = new Element("Header", namespace).setText(mapHeaderText(headerText));
            document.getRootElement().addContent(headerElement);
        }
        if (actionText != null) {
            Element actionElement = new Element("Action", namespace).setText(mapActionText(actionText));
            document.getRootElement().addContent(actionElement);
        }
        if (this.chart.hasName()) {
            Element actionElement = new Element("PostAction", namespace).setText(mapPostActionText(this.chart.getName()));
            document.getRootElement().addContent(actionElement);
        }
        
        if (stateHeaderText != null) {
            Element stateHeaderElement = new Element("StateHeader", namespace).setText(mapCppHeaderText(stateHeaderText));
            document.getRootElement().addContent(stateHeaderElement);
        }
        
        if (CodegenConfig.getInstance().getAdditionalIncludesStates() != null) {
            Element stateHeaderElement = new Element("AdditionalIncludesStates", namespace).setText(mapCppHeaderText(CodegenConfig.getInstance().getAdditionalIncludesStates()));
            document.getRootElement().addContent(stateHeaderElement);
        }
        
        if (!CodegenConfig.getInstance().isIncludeTransitionsIntoStartStates()) {
            addTransitions(this.chart, document.getRootElement());
        }
        
        for (Vertex j: this.chart.getRoot().getTopStates()) {
            addState(this.chart, document.getRootElement(), j, false);
        }
        
        addChoiceStates(this.chart, document.getRootElement());
        
        return document;
    }
    
    private void addChoiceStates(DiagramModel l, Element element) {
        for (Choice w: l.getRoot().getChoices()) {
            if ( this.writtenStates.contains(w) ) {
                continue;
            }
            addChoiceState(l, element, w);
        }
    }
    
    private void addChoiceState(DiagramModel l, Element element, Choice w) {
        Element choiceElement = new Element("ChoiceState", namespace);
        String name = mapStateName(w.getName());
        if (name != null) {
            choiceElement.setAttribute("Name", name);
        } else {
            choiceElement.setAttribute("Name", w.getLabel());
        }
        choiceElement.setAttribute("Id", w.getLabel());
        if (w.hasComment()) {
            choiceElement.addContent(new Element("Note").setText(mapNoteName(w.getComment())));
        }
        
        if (CodegenConfig.getInstance().isIncludeTransitionsIntoStartStates()) {
            addTransitionsFrom(l, choiceElement, w);
        }
        element.addContent(choiceElement);
    }
    
    private void addTransitions(DiagramModel l, Element element) {
        for (Transition i: l.getTransitions().getTransitions())
        {
            element.addContent(createTransitionElement(l, i));
        }
    }
    
    private void addTransitionsFrom(DiagramModel l, Element element, Vertex j) {
        for (Transition i: l.getTransitions().getTransitions()) {
            if (i.getSource().equals(j.getLabel())) {
                element.addContent(createTransitionElement(l, i));
            }
        }
    }
    
    private Element createTransitionElement(DiagramModel l, Transition i) {
        Element element;
        if (i.isInner()) {
            element = new Element("InnerTransition", namespace);
        } else {
            element = new Element("Transition", namespace);
        }
        
        if (i.hasEvent()) {
            element.setAttribute("Event", mapEventName(i.getEvent()));
        }
        Vertex source = l.findNodeByName(i.getSource());
        Vertex target = l.findNodeByName(i.getTargetId());
        if (i.isCondition()) {
            element.setAttribute("IsConditional", "true");
        }
        if (i.isActive()) {
            element.setAttribute("IsExternallyDefined", "true");
        }
        if (target != null) {
            String toState;
            if ( target instanceof Choice) {
            	toState = target.getLabel();
            } else {
                toState = mapStateName(target.getName());
            }
            element.setAttribute("ToState", toState);
        } else {
            System.err.println("ToState Id=" + i.getEvent() + " is null - error in state diagram model");
            element.setAttribute("ToState", "UnknownToName");
        }
        if (source != null) {
            String fromState;
            if (source.isInitial() || (source instanceof Choice)) {
                fromState = source.getLabel();
            } else {
                fromState = mapStateName(source.getName());
            }
            element.setAttribute("FromState", fromState);
        } else {
            System.err.println("FromState Id=" + i.getEvent() + " is null - error in state diagram model");
            element.setAttribute("FromState", "UnknownFromName");
        }
        if (i.hasGuard()) {
            element.setAttribute("Guard", mapGuardName(i.getGuard()));
        }
        if (i.hasAction()) {
            element.setAttribute("Action", mapTransitionActionName(i.getAction()));
        }
        if (i.hasNotation()) {
            element.addContent(new Element("Note").setText(mapNoteName(i.getNotation())));
        }
        
        if (i.hasOwner()) {
            element.setAttribute("FromLayoutHint", i.getOwner());
        }
        if (i.hasComment()) {
            element.setAttribute("ToLayoutHint", i.getComment());
        }
        
        return element;
    }
    
    private void addAttributes(DiagramModel l, Element element) {
        if (CodegenConfig.getInstance().instanceAttributes.size() > 0) {
            Element attributesElement = new Element("Attributes", namespace);
            element.addContent(attributesElement);
            for(Attribute2 a: CodegenConfig.getInstance().instanceAttributes) {
                Element aElement = new Element("Attribute", namespace);
                if (a.dataType != null) aElement.setAttribute("DataType", a.dataType);
                if (a.variableName != null) aElement.setAttribute("VariableName", a.variableName);
                if (a.defaultValue != null) aElement.setAttribute("DefaultValue", a.defaultValue);
                if (a.visibility != null) aElement.setAttribute("Visibility", a.visibility);
                attributesElement.addContent(aElement);
            }
        }
    }
    
    private void addState(DiagramModel l, Element element, Vertex j, boolean isRoot) {
        Element stateElement;
        if (j.isFinal()) {
            stateElement = new Element("FinalState", namespace);
            stateElement.setAttribute("Name", mapStateName(j.getName()));
            stateElement.setAttribute("Id", j.getLabel());
            if (j.hasComment())
            {
                stateElement.addContent(new Element("Note").setText(mapNoteName(j.getComment())));
            }
        } else if (j.isInitial()) {
            stateElement = new Element("InitState", namespace);
            stateElement.setAttribute("Id", j.getLabel());
            
            if (CodegenConfig.getInstance().isIncludeTransitionsIntoStartStates() ) {
                addTransitionsFrom(l, stateElement, j);
            }
            
            if (j.hasComment()) {
                stateElement.addContent(new Element("Note").setText(mapNoteName(j.getComment())));
            }
        } else {
            stateElement = new Element("State", namespace);
            stateElement.setAttribute("Name", mapStateName(j.getName()));
            if (j.isFlat()) {
                stateElement.setAttribute("History", "Flat");
            }
            if (j.isDeep()) {
                stateElement.setAttribute("History", "Deep");
            }
            if (j.hasComment()) {
                stateElement.addContent(new Element("Note").setText( mapNoteName(j.getComment())));
            }
            if (j.hasNote()) {
                stateElement.addContent(new Element("Rank").setText(j.getNote()));
            }
            if (j.hasTitle()) {
                stateElement.addContent(new Element("Color").setText(j.getTitle()));
            }
            if (j.hasDoAction()) {
                stateElement.addContent(new Element("DoCode").setText(mapStateActionName(j.getDoAction())));
            }
            if (j.hasExitAction()) {
                stateElement.addContent(new Element("ExitCode").setText(mapExitActionName(j.getExitAction())));
            }
            if (j.hasEntryAction()) {
                stateElement.addContent(new Element("EntryCode").setText(mapEntryActionName(j.getEntryAction())));
            }
            
            if (CodegenConfig.getInstance().isIncludeTransitionsIntoStartStates() ) {
                addTransitionsFrom(l, stateElement, j);
            }
            
            if (j.isComposite()) {
                for (Vertex v: j.getChildren()) {
                    addState(l, stateElement, v, false);
                }
            } else if (j.hasRegions()) {
                for (SubState e: j.getRegions()) {
                    stateElement.addContent(createRegionElement(e));
                }
            }
        }
        // Add choice states that follow this one if not already added
        if (!isRoot) {
            for (Choice w: l.getChoicesTargeted(j)) {
                if (this.writtenStates.contains(w)) {
                    continue;
                }
                addChoiceState(l, element, w);
                this.writtenStates.add(w);
            }
        }
        element.addContent(stateElement);
    }
    
    private Element createRegionElement(SubState e) {
        Element element = new Element("Region", namespace);
        element.setAttribute("Name", mapRegionName(e.getRegionName()));
        if (e.hasRegionNote()) {
            element.addContent(new Element("Note").setText(mapNoteName(e.getRegionNote())));
        }
        if (e.isModified()) {
            element.addContent(new Element("LayoutLRDirection").setText("yes"));
        }
        if (e.isReference()) {
            element.addContent(new Element("DrawInSeparateDiagram").setText("yes"));
        }
        if (!CodegenConfig.getInstance().isIncludeTransitionsIntoStartStates()) {
            addTransitions(e, element);
        }
        for (Vertex j: e.getRoot().getTopStates()) {
            addState(e, element, j, false);
        }
        return element;
    }
    
    public String toXmlString(Document document) {
        String s = "";
        if (document == null)
            return "";
        try {
            XMLOutputter outputter = new XMLOutputter();
            Format prettyFormat = Format.getPrettyFormat();
            prettyFormat.setEncoding(CodegenConfig.getInstance().encoding);
            outputter.setFormat(prettyFormat);
            StringWriter writer = new StringWriter();
            outputter.output(document, writer);
            writer.close();
            s = writer.toString();
        } catch (Exception e) {
        }
        return s;
    }
}
