/* Stand-in for the Astah API, which ships only with the Astah modelling tool (see README). */
package com.change_vision.jude.api.inf.project;

import com.change_vision.jude.api.inf.exception.InvalidUsingException;
import com.change_vision.jude.api.inf.exception.ProjectNotFoundException;
import com.change_vision.jude.api.inf.model.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Opens a project from a small XML file whose elements mirror the model interfaces:
 * project, package, class, operation, comment, statemachinediagram (with state, finalstate,
 * pseudostate kind="initial|deepHistory|shallowHistory|choice|junction", region, transition) and
 * activitydiagram (with action, control kind="initial|decisionMerge|final|flowFinal", flow).
 * Attributes: name, id (default: the name if not yet used), entry/exit/do of states, event/guard/
 * action of transitions, guard/action of flows, definition of actions, source/target/submachine/
 * annotated (space separated) as ids. A comment's text is its body; without "annotated" it
 * annotates the element it is written in. Transitions directly inside a state are its internal
 * transitions, those of the machine are written in the diagram.
 */
public class XmlProjectAccessor implements ProjectAccessor {
	private final Map<String, Item> ids = new LinkedHashMap<String, Item>();
	private IModel project;

	@Override
	public void open(String path, boolean option1, boolean option2, boolean option3) throws IOException, ProjectNotFoundException {
		// the three options have no meaning for this stand-in
		File file = new File(path);
		if (!file.isFile())
			throw new ProjectNotFoundException("Project not found: " + path);
		Element root;
		try {
			root = new SAXBuilder().build(file).getRootElement();
		} catch (JDOMException e) {
			throw new IOException(e.getMessage());
		}
		ids.clear();
		Item model = create(root, null);
		if (!(model instanceof IModel))
			throw new IOException("The root element must be <project>");
		project = (IModel) model;
	}

	@Override
	public IModel getProject() throws ProjectNotFoundException {
		if (project == null)
			throw new ProjectNotFoundException("No project is open");
		return project;
	}

	@Override
	public void close() {
		project = null;
		ids.clear();
	}

	private Item create(Element xml, Item owner) throws IOException {
		switch (xml.getName()) {
		case "project": return new ModelItem(xml, owner);
		case "package": return new PackageItem(xml, owner);
		case "class": return new ClassItem(xml, owner);
		case "operation": return new OperationItem(xml, owner);
		case "comment": return new CommentItem(xml, owner);
		case "statemachinediagram": return new MachineItem(xml, owner);
		case "state": return new StateItem(xml, owner);
		case "finalstate": return new FinalStateItem(xml, owner);
		case "pseudostate": return new PseudostateItem(xml, owner);
		case "region": return new Item(xml, owner);
		case "transition": return new TransitionItem(xml, owner);
		case "activitydiagram": return new ActivityItem(xml, owner);
		case "action": return new ActionItem(xml, owner);
		case "control": return new ControlItem(xml, owner);
		case "flow": return new FlowItem(xml, owner);
		default: throw new IOException("Unknown project element <" + xml.getName() + ">");
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] array(List<?> items, Class<T> type) {
		List<Object> found = new ArrayList<Object>();
		for (Object item : items)
			if (type.isInstance(item))
				found.add(item);
		return found.toArray((T[]) Array.newInstance(type, found.size()));
	}

	/** One XML element of the project; the subclasses give it the interface of its kind. */
	private class Item implements INamedElement {
		final Element xml;
		final Item owner;
		final String id;
		final List<Item> children = new ArrayList<Item>();

		Item(Element xml, Item owner) throws IOException {
			this.xml = xml;
			this.owner = owner;
			// Unlike Astah, which gives each element a generated id, this stub takes the id
			// attribute, else the name when it is non-empty and not yet used, else "_" followed by
			// the count of ids so far; a repeated id stops loading with an IOException.
			String key = xml.getAttributeValue("id");
			if (key == null && !ids.containsKey(getName()) && !getName().isEmpty())
				key = getName();
			if (key == null)
				key = "_" + ids.size();
			if (ids.containsKey(key))
				throw new IOException("Duplicate id " + key);
			id = key;
			ids.put(id, this);
			for (Element child : xml.getChildren())
				children.add(create(child, this));
		}

		String text(String attribute) {
			return xml.getAttributeValue(attribute, "");
		}

		/** The element the given attribute refers to by id, or null. */
		Object ref(String attribute) {
			return ids.get(xml.getAttributeValue(attribute, ""));
		}

		/** All project elements of the type whose attribute refers to this element. */
		<T> T[] referring(String attribute, Class<T> type) {
			List<Item> found = new ArrayList<Item>();
			for (Item item : ids.values())
				if (id.equals(item.xml.getAttributeValue(attribute)))
					found.add(item);
			return array(found, type);
		}

		public IElement getOwner() { return owner; }
		public String getId() { return id; }
		public String getName() { return text("name"); }
		public IComment[] getComments() { return array(children, IComment.class); }
		public IDiagram[] getDiagrams() { return array(children, IDiagram.class); }
	}

	private class PackageItem extends Item implements IPackage {
		PackageItem(Element xml, Item owner) throws IOException { super(xml, owner); }

		public INamedElement[] getOwnedElements() {
			List<Item> owned = new ArrayList<Item>();
			for (Item child : children)
				if (child instanceof IPackage || child instanceof IClass)
					owned.add(child);
			return array(owned, INamedElement.class);
		}
	}

	private class ModelItem extends PackageItem implements IModel {
		ModelItem(Element xml, Item owner) throws IOException { super(xml, owner); }
	}

	private class ClassItem extends Item implements IClass {
		ClassItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public IOperation[] getOperations() { return array(children, IOperation.class); }
	}

	private class OperationItem extends Item implements IOperation {
		OperationItem(Element xml, Item owner) throws IOException { super(xml, owner); }
	}

	private class CommentItem extends Item implements IComment {
		CommentItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public String getBody() { return xml.getTextTrim(); }

		public IElement[] getAnnotatedElements() {
			String annotated = xml.getAttributeValue("annotated");
			if (annotated == null)
				return new IElement[] { owner };
			List<Item> found = new ArrayList<Item>();
			for (String key : annotated.trim().split("\\s+"))
				if (ids.containsKey(key))
					found.add(ids.get(key));
			return array(found, IElement.class);
		}
	}

	/** A state machine diagram is also its own state machine. */
	private class MachineItem extends Item implements IStateMachineDiagram, IStateMachine {
		MachineItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public IStateMachine getStateMachine() { return this; }
		public IVertex[] getVertexes() { return array(children, IVertex.class); }
		public ITransition[] getTransitions() { return array(children, ITransition.class); }
	}

	private class VertexItem extends Item implements IVertex {
		VertexItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public ITransition[] getIncomings() { return referring("target", ITransition.class); }
		public ITransition[] getOutgoings() { return referring("source", ITransition.class); }
	}

	private class StateItem extends VertexItem implements IState {
		StateItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public String getEntry() { return text("entry"); }
		public String getExit() { return text("exit"); }
		public String getDoActivity() { return text("do"); }

		public IStateMachine getSubmachine() {
			Object machine = ref("submachine");
			return machine instanceof IStateMachine ? (IStateMachine) machine : null;
		}

		List<Item> regions() {
			List<Item> regions = new ArrayList<Item>();
			for (Item child : children)
				if (child.xml.getName().equals("region"))
					regions.add(child);
			return regions;
		}

		public int getRegionSize() { return regions().size(); }

		public IVertex[] getSubvertexes(int index) throws InvalidUsingException {
			if (index < 0 || index >= regions().size())
				throw new InvalidUsingException("State " + getName() + " has no region " + index);
			return array(regions().get(index).children, IVertex.class);
		}

		public IVertex[] getSubvertexes() {
			List<Item> vertexes = new ArrayList<Item>(children);
			for (Item region : regions())
				vertexes.addAll(region.children);
			return array(vertexes, IVertex.class);
		}

		public ITransition[] getInternalTransitions() { return array(children, ITransition.class); }
	}

	private class FinalStateItem extends StateItem implements IFinalState {
		FinalStateItem(Element xml, Item owner) throws IOException { super(xml, owner); }
	}

	private class PseudostateItem extends VertexItem implements IPseudostate {
		PseudostateItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public boolean isInitialPseudostate() { return text("kind").equals("initial"); }
		public boolean isDeepHistoryPseudostate() { return text("kind").equals("deepHistory"); }
		public boolean isShallowHistoryPseudostate() { return text("kind").equals("shallowHistory"); }
		public boolean isChoicePseudostate() { return text("kind").equals("choice"); }
		public boolean isJunctionPseudostate() { return text("kind").equals("junction"); }
	}

	private class TransitionItem extends Item implements ITransition {
		TransitionItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public String getAction() { return text("action"); }
		public String getEvent() { return text("event"); }
		public String getGuard() { return text("guard"); }
		public IVertex getSource() { return (IVertex) ref("source"); }
		public IVertex getTarget() { return (IVertex) ref("target"); }
	}

	/** An activity diagram is also its own activity. */
	private class ActivityItem extends Item implements IActivityDiagram, IActivity {
		ActivityItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public IActivity getActivity() { return this; }
		public IActivityNode[] getActivityNodes() { return array(children, IActivityNode.class); }
		public IFlow[] getFlows() { return array(children, IFlow.class); }
	}

	private class NodeItem extends Item implements IActivityNode {
		NodeItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public String getDefinition() { return text("definition"); }
		public IFlow[] getIncomings() { return referring("target", IFlow.class); }
		public IFlow[] getOutgoings() { return referring("source", IFlow.class); }
	}

	private class ActionItem extends NodeItem implements IAction {
		ActionItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public boolean isCallBehaviorAction() { return text("kind").equals("callBehavior"); }
	}

	private class ControlItem extends NodeItem implements IControlNode {
		ControlItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public boolean isInitialNode() { return text("kind").equals("initial"); }
		public boolean isDecisionMergeNode() { return text("kind").equals("decisionMerge"); }
		public boolean isFinalNode() { return text("kind").equals("final"); }
		public boolean isFlowFinalNode() { return text("kind").equals("flowFinal"); }
	}

	private class FlowItem extends Item implements IFlow {
		FlowItem(Element xml, Item owner) throws IOException { super(xml, owner); }
		public IActivityNode getSource() { return (IActivityNode) ref("source"); }
		public IActivityNode getTarget() { return (IActivityNode) ref("target"); }
		public String getGuard() { return text("guard"); }
		public String getAction() { return text("action"); }
	}
}
