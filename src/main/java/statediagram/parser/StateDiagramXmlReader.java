/*
 * Converts a JDOM tree of a state diagram into a StateChart held in the inherited stateMachine
 * field. parseElement checks the version, then readStates walks the root's children, creating
 * states, init, final and choice vertices, and transitions. readState and readStateChildren
 * recurse into nested State and Region elements, each region getting its own StateChart. A
 * transition goes into the transitions of the region model passed down, or into the shared
 * subStates list when that model is null. Only after everything is read does linkTransitions
 * attach transitions to choice vertices, once for the top chart and once per region.
 */
package statediagram.parser;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.jdom2.Attribute;
import org.jdom2.Element;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.dialogs.DiagramDimensions;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.DiagramModel;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;

public class StateDiagramXmlReader extends BaseParser {

	/**
	 * Whether the root states are laid out from left to right.
	 */
	boolean layoutLRDirection = false;
	
	
	
	public boolean isLayoutLRDirection() {
		return layoutLRDirection;
	}
	
	

	
	/**
	 * Returns an empty string rather than null when there is no Note child. readRank and readColor
	 * follow the same pattern for Rank and Color.
	 */
	private String readNote(Element state) {

		String value = "";
		Element note = state.getChild("Note");

		if (note == null)
			return value;

		return note.getValue();
	}

	
	private String readRank(Element state) {

		String value = "";
		Element note = state.getChild("Rank");

		if (note == null)
			return value;

		return note.getValue();
	}

	private String readColor(Element state) {

		String value = "";
		Element note = state.getChild("Color");

		if (note == null)
			return value;

		return note.getValue();
	}

	
	
	private boolean parseBoolean(String text) {
		// Looks for the substring case-sensitively, so "yes", "Yes please" and "eyes" give
		// different results: "Yes please" is false, "eyes" is true. Null gives false.
		if (text != null) {
			if (text.contains("yes")) {
				return true;
			}
		}
		
		return false;
	}
	
	
	
	private boolean isDrawnSeparately(final Element region) {

		// Only the presence of the child element counts; its content is ignored.
		Element drawInSeparateWindow = region.getChild("DrawInSeparateDiagram");
		if (drawInSeparateWindow == null) {
			return false;
		}
		return true;
	}
	
	
	
	
	/**
	 * Stores the transition either in the currently processed substate or
	 * if the sub-state is null in the list of root-states.
	 */
	protected void addTransition(DiagramModel state, Transition t) {
	
		if (t == null)
			return;

		if (state != null)
			state.getTransitions().addTransition(t);
		else
			subStates.add(t);
	}

	
	protected Transition readTransition(Element e) {
	

		Transition t = null;

		// The XML Id is not kept. Each Transition gets a fresh random UUID, so transition ids
		// differ on every parse.
		e.getAttributeValue("Id");
		String event = e.getAttributeValue("Event");
		String source = e.getAttributeValue("FromState");
		String target = e.getAttributeValue("ToState");
		String guard = e.getAttributeValue("Guard");
		String action = e.getAttributeValue("Action");
		String isConditional = e.getAttributeValue("IsConditional");
		String isExternallyDefined = e.getAttributeValue("IsExternallyDefined");
		String fromLayoutHint = e.getAttributeValue("FromLayoutHint");
		String toLayoutHint = e.getAttributeValue("ToLayoutHint");

		
		String uuid = UUID.randomUUID().toString();

		t = new Transition(uuid);


		if (event != null) {
			t.setEvent(event);
		}

		if (source != null) {
			t.setSource(source);
		}

		if (target != null) {
			t.setTargetId(target);
		}

		if (guard != null) {
			t.setGuard(guard);
		}

		if (action != null) {
			t.setAction(action);
		}


		// IsConditional and IsExternallyDefined act as presence flags: any value, even an empty
		// one, triggers them.
		if (isConditional != null) {
			t.markCondition();
		}

		if (isExternallyDefined != null) {
			t.activate();
		}

		if (fromLayoutHint != null) {
			t.setOwner(fromLayoutHint);
		}
		if (toLayoutHint != null) {
			t.setComment(toLayoutHint);
		}

		// readNote yields "" when there is no Note, so the notation is never null.
		t.setNotation(readNote(e));

		return t;
	}

	
	/**
	 * Reads a ChoiceState element: the Id must be non-empty, while the Name may be null and is
	 * stored as is. The label is set from the Id, because linkTransitions matches transition ends
	 * against it.
	 */
	private void readChoiceState(Element e, Choice choice, StateChart chart, DiagramModel substate) throws CodegenException {
		String stateName = e.getAttributeValue("Id");

		if (stateName == null)
			throw new CodegenException("M1016: Statename of choice pseudostate is empty - check state names", 1016);
		else if (stateName.length() == 0)
			throw new CodegenException("M1016: Statename of choice pseudo\tstate is empty - check state names", 1016);

		/*
		 * Create a pseudo-state
		 */

		stateName = e.getAttributeValue("Name");

		/*
		 * Construct the choice pseudo state object.
		 */
		choice.setName(stateName);
		choice.setComment(readNote(e));
		choice.setLabel(e.getAttributeValue("Id"));
		

		// The choice goes into the chart passed in, so the linkTransitions call for that chart is
		// the one that finds it.
		chart.getChoices().add(choice);

		// Only Transition and InitTransition children are read. They are filed under the same
		// region model as the choice.
		List<?> substates = e.getChildren();

		for (int i = 0; i < substates.size(); i++) {

			e = (Element) substates.get(i);

			// read the transitions
			if (e.getName().compareTo("Transition") == 0) {
				addTransition(substate, readTransition(e));
			}

			// read the init transitions
			if (e.getName().compareTo("InitTransition") == 0) {
				addTransition(substate, readTransition(e));
			}

		}
	}

	
	
	/**
	 * Takes the name and label from Name, or from Id when Name is missing or empty. It returns the
	 * vertex passed in, so callers' null checks always succeed.
	 */
	private BaseVertex readFinalState(Element e, BaseVertex initialState) throws CodegenException {

		String stateName = e.getAttributeValue("Id");

		if (stateName == null)
			throw new CodegenException("M1016: Id of final state is empty - check state names", 1016);
		else if (stateName.length() == 0)
			throw new CodegenException("M1016: Id of final state is empty - check state names", 1016);

		/*
		 * Construct the state's name.
		 */

		stateName = e.getAttributeValue("Name");

		if (stateName != null && stateName.length() != 0) {
			// This overwrites any name set before the call, such as the "FINAL" name readStates
			// assigns.
			initialState.setName(stateName);
			initialState.setLabel(stateName);

		} else {
			/*
			 * Fall back to the id of the state.
			 */
			initialState.setName(e.getAttributeValue("Id"));
			initialState.setLabel(e.getAttributeValue("Id"));
		}

		initialState.setComment(readNote(e));

		return initialState;
	}

	
	
	private BaseVertex readInitState(Element e, BaseVertex initialState, DiagramModel subState) throws CodegenException {

		String stateName = e.getAttributeValue("Id");

		// Unlike readFinalState, the Name is stored without a fallback to the Id. The name may
		// therefore end up null, while the label is always the Id.
		if (stateName == null)
			throw new CodegenException("M1016: Id of init state is empty - check state names", 1016);
		else if (stateName.length() == 0)
			throw new CodegenException("M1016: Id of init state is empty - check state names", 1016);

		/*
		 * Construct the state's name.
		 */

		initialState.setLabel(e.getAttributeValue("Id"));
		initialState.setComment(readNote(e));


		initialState.setName(e.getAttributeValue("Name"));

		// The init state's outgoing Transition and InitTransition children go to the same region
		// model as the state itself.
		List<?> substates = e.getChildren();

		for (int i = 0; i < substates.size(); i++) {

			e = (Element) substates.get(i);

			// read the transitions
			if (e.getName().compareTo("Transition") == 0) {
				addTransition(subState, readTransition(e));
			}

			// read the init transitions
			if (e.getName().compareTo("InitTransition") == 0) {
				addTransition(subState, readTransition(e));
			}

		}

		return initialState;
	}

	
	/**
	 * Only the top-level transitions list is scanned, never a region model's own list. When
	 * several transitions match, all are kept, and a transition whose target matches is not
	 * also checked as outgoing. A transition with a null target or source would throw here.
	 */
	protected void linkTransitions(StateChart chart) {

		Iterator<?> it = chart.getChoices().iterator();

		while (it.hasNext()) {
			Choice ps = (Choice) it.next();
			ps.clearEvents();
			ps.clearActions();

			// Matching uses the choice's label (its Id), which transitions name in FromState and
			// ToState.
			String psid = ps.getLabel();
			// Scans the inherited subStates list, so a region chart is linked against the
			// top-level transitions, not against its own.
			Iterator<Transition> transit = subStates.iterator();
			while (transit.hasNext()) {
				Transition t = transit.next();
				String target_state = t.getTarget();
				String source_state = t.getSourceRef();
	
				if (target_state.compareTo(psid) == 0) {
					/*
					 * The state is connected to the current pseudo state, set incoming
					 */
					ps.addIncoming(t.getId());
				}
	
				else if (source_state.compareTo(psid) == 0) {
					/*
					 * The state is connected from the current pseudo state, set outoing
					 */
					ps.addOutgoing(t.getId());
				}
			}
	
	}
	}
	

	/**
	 * Name is mandatory and is used for both name and label. It then reads the note, rank, colour,
	 * constraints and history, and finally the children.
	 */
	private BaseVertex readState(StateChart chart, Element e, BaseVertex state, DiagramModel subState)
			throws CodegenException {
		String stateName = e.getAttributeValue("Name");

		if (stateName == null)
			throw new CodegenException("M1016: Statename of init state is empty - check state names", 1016);
		else if (stateName.length() == 0)
			throw new CodegenException("M1016: Statename of init state is empty - check state names", 1016);

		/*
		 * Create a state.
		 */
		state.setName(stateName);
		state.setLabel(stateName);

		String additionalInformation = readNote(e);
		state.setComment(additionalInformation);
		
		// rank and color of the state
		state.setNote(readRank(e));
		state.setTitle(readColor(e));

		
		// add the constraints to the current state
		Scanner scanner = new Scanner(additionalInformation);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			if (line.startsWith("Constraints:") || line.startsWith("constraints:")) {
				int begin = additionalInformation.indexOf("Constraints:");
				if (begin < 0) {
					begin = additionalInformation.indexOf("constraints:");
				}
				parseStateBody(state, additionalInformation.substring(begin), false);
			}
		}

		scanner.close();

		// Deep history sets both the flat and the deep flag; Flat sets only the flat flag. None or
		// a missing attribute changes nothing, while an empty or unknown value only prints an info
		// line.
		String history = e.getAttributeValue("History");
		if (history != null) {
			if (history.length() == 0) {
				System.out.println("Info: State + " + stateName + " has an history attribute but it is empty.");
			}

			else if (history.compareToIgnoreCase("None") == 0) {

			}

			else if (history.compareToIgnoreCase("Deep") == 0) {
				state.setFlat();
				state.setDeep();
			}

			else if (history.compareToIgnoreCase("Flat") == 0) {
				state.setFlat();
			} else {
				System.out.println("Info: State " + stateName
						+ " has an history attribute but its content is unexpected. Possible is None, Deep or Flat.");
			}

		}
		
		readStateChildren(chart, e, state, subState);
		
		return state;
	}

	
	protected void readStateChildren(StateChart chart, Element e, BaseVertex state, DiagramModel subState) throws CodegenException {
		// Dispatches on each child's element name. Nested states and init or final vertices become
		// children of this state and are also registered in the chart's state list, not as root
		// states.
		List<?> substates = e.getChildren();

		for (int i = 0; i < substates.size(); i++) {

			e = (Element) substates.get(i);

			// read the inner transitions
			if (e.getName().compareTo("InnerTransition") == 0) {
				Transition t = readTransition(e);
				// Inner transitions are flagged before storing, so they stay distinguishable from
				// ordinary transitions in the same list.
				t.setInner(true);
				addTransition(subState, t);
			} else if (e.getName().compareTo("EntryCode") == 0) {
				state.addEntryAction(e.getValue());
			}

			else if (e.getName().compareTo("ExitCode") == 0) {
				state.addExitAction(e.getValue());
			}

			else if (e.getName().compareTo("DoCode") == 0) {
				state.addDoAction(e.getValue());
			} else if (e.getName().compareTo("State") == 0) {
				// look for sub-states

				BaseVertex ns = new BaseVertex();
				// The recursion uses the same chart and region model, so deeper states and their
				// transitions land in the same containers.
				readState(chart, e, ns, subState);
				state.addChild(ns);

				chart.addState(ns);
			} else if (e.getName().compareTo("Transition") == 0) {
				// read the transition
				addTransition(subState, readTransition(e));
			} else if (e.getName().compareTo("InitTransition") == 0) {
				// read the transition
				addTransition(subState, readTransition(e));

			} else if (e.getName().compareTo("ChoiceState") == 0) {
				// Create a new pseudo state
				readChoiceState(e, new Choice(), chart, subState);
			}

			else if (e.getName().compareTo("FinalState") == 0) {
				// Create a new pseudo state
				BaseVertex ns = new BaseVertex();
				ns.markFinal();

				if (readFinalState(e, ns) != null) {
					state.addChild(ns);

					chart.addState(ns);
				}
			}

			else if (e.getName().compareTo("InitState") == 0) {
				// Create a new pseudo state
				BaseVertex ns = new BaseVertex();
				ns.markInitial();

				if (readInitState(e, ns, subState) != null) {
					chart.addState(ns);
					state.addChild(ns);
				}

			}

			// read the regions
			else if (e.getName().compareTo("Region") == 0) {
				// A Region becomes a SubState owned by this state. The region's Name serves as
				// both its name and its id.
				SubState newRegion = new SubState(state, null);
				String name = e.getAttributeValue("Name");

				newRegion.setRegionName(name);
				newRegion.setRegionId(e.getAttributeValue("Name"));
				newRegion.setRegionNote(readNote(e));
				newRegion.setReference(isDrawnSeparately(e));
				
				/**
				 * A region may define its own layout direction.
				 */
				Element layoutLR = e.getChild("LayoutLRDirection");
				if(layoutLR!=null) {
					// This LayoutLRDirection element is also seen by the readStates call below.
					// With a null region model, readStates writes it to layoutLRDirection as well.
					newRegion.setModified(parseBoolean(layoutLR.getText()));
				}

				
				state.addSubState(newRegion);
				// With no outer region model, the region's transitions go to the top-level
				// subStates list. Otherwise they go to the new region's own model.
				if (subState == null)
					readStates(newRegion.getRoot(), e, null);
				else
					readStates(newRegion.getRoot(), e, newRegion);
			}
		}
	}
	

	@Override
	public void parseElement(Element root) throws CodegenException {
		// Only a root Version attribute of exactly "1.0" is accepted; a missing attribute and any
		// other value are both rejected.
		Attribute version = root.getAttribute("Version");

		if (version == null) {
			throw new CodegenException("The XML input file has an unknown format!");
		}

		if (version.getValue().compareTo("1.0") != 0) {
			throw new CodegenException("The XML input file has an unknown version.");

		}

		/*
		 * Create now the state chart.
		 */

		stateMachine = new StateChart();
		// process the root states
		readStates(stateMachine, root, null);

		// Linking runs after the whole tree is read, so choices can be matched to transitions that
		// appear later in the file.
		linkTransitions(stateMachine);

		stateMachine.setDeepHistory(stateMachine.getRoot());

		/*
		 * Propagate the history to all regions and call all regions the link method.
		 */

		StateChart region;

		// getAllRegions also walks into regions nested in regions, so each of them is linked here.
		for (SubState subState : stateMachine.getAllRegions(stateMachine.getRoot())) {
			region = subState.getRoot();
			region.setDeepHistory(region.getRoot());
			linkTransitions(region);
		}

		/*
		 * Dump the state chart into the console...
		 */
		if (CodegenConfig.getInstance().isSilent()) {
			stateMachine.printCompactTree();

			System.out.println();
			Iterator<Transition> itt = subStates.iterator();

			while (itt.hasNext()) {
				Transition t = itt.next();
				t.printDebug();
				System.out.println("------------------");
			}
		}
	}

	
	
	/**
	 * Iterates only over the direct children of root and dispatches on element name. States, init,
	 * final and choice vertices become root vertices of the given chart, and the remaining
	 * elements fill parser fields or the global configuration.
	 */
	protected void readStates(StateChart classdiagram, Element root, DiagramModel subState) throws CodegenException {
		List<?> states = root.getChildren();
		for (int i = 0; i < states.size(); i++) {
			Element e = (Element) states.get(i);

			// read the root states
			if (e.getName().compareTo("State") == 0) {
				BaseVertex s = new BaseVertex();
				if (readState(classdiagram, e, s, subState) != null) {
					classdiagram.addRootState(s);
				}
			}
			else if (e.getName().compareTo("ChoiceState") == 0) {
				// Create a new pseudo state
				readChoiceState(e, new Choice(), classdiagram, subState);
			}

			else if (e.getName().compareTo("FinalState") == 0) {

				BaseVertex s = new BaseVertex();

				s.markFinal();
				// The generated FINAL name is only a placeholder: readFinalState always replaces
				// it with the Name or the Id.
				s.setName("FINAL" + nextId());

				if (readFinalState(e, s) != null) {
					classdiagram.addRootState(s);
				}
			}

			else if (e.getName().compareTo("InitState") == 0) {

				BaseVertex s = new BaseVertex();

				s.markInitial();

				if (readInitState(e, s, subState) != null) {
					classdiagram.addRootState(s);
				}

			}

			else if (e.getName().compareTo("Transition") == 0) {
				// read the transition
				addTransition(subState, readTransition(e));
			} else if (e.getName().compareTo("InnerTransition") == 0) {
				// read the transition
				Transition t = readTransition(e);
				t.setInner(true);
				addTransition(subState, t);
			}
			
			
			else if (e.getName().compareTo("Header") == 0) {
				// The text of Header, Action, PostAction, StateHeader and AdditionalIncludesStates
				// is stored in the parser's info.header, name, id, alias and stereotype fields
				// respectively.
				info.header = e.getText();
			}

			else if (e.getName().compareTo("Action") == 0) {
				name = e.getText();
			}

			else if (e.getName().compareTo("PostAction") == 0) {
				id = e.getText();
			}

			else if (e.getName().compareTo("StateHeader") == 0) {
				alias = e.getText();
			}

			else if (e.getName().compareTo("AdditionalIncludesStates") == 0) {
				stereotype = e.getText();
			}

			else if (e.getName().compareTo("Dimensions") == 0) {
				DiagramDimensions model = new DiagramDimensions();

				// All six attributes must be present integers, since Integer.parseInt throws
				// NumberFormatException on null or non-numeric text. They are passed to
				// setGeometry in the order size (W, H), BA, NO, TV, DW, which differs from the
				// order in which they are read.
				int h = Integer.parseInt(e.getAttributeValue("H"));
				int w = Integer.parseInt(e.getAttributeValue("W"));
				int ba = Integer.parseInt(e.getAttributeValue("BA"));
				int dw = Integer.parseInt(e.getAttributeValue("DW"));
				int no = Integer.parseInt(e.getAttributeValue("NO"));
				int tv = Integer.parseInt(e.getAttributeValue("TV"));

				model.setGeometry(new Dimension(w, h), ba, no, tv, dw);

				// The dimensions go into the shared configuration singleton rather than the chart,
				// so the last Dimensions element read wins.
				CodegenConfig.getInstance().model = model;
			}

			/**
			 * Realize if the layout is by default left to right.
			 */
			else if (e.getName().compareTo("LayoutLRDirection") == 0) {
				boolean value = parseBoolean(e.getText());

				if (subState != null) {
					subState.setModified(value);
				} else {
					layoutLRDirection = value;
				}
			}

			else if (e.getName().compareTo("Attributes") == 0) {

				// Clear the list of default read attributes!

				CodegenConfig.getInstance().instanceAttributes.clear();

				List<?> attList = e.getChildren();

				for (int hv = 0; hv < attList.size(); hv++) {
					Element attribute = (Element) attList.get(hv);

					Attribute2 attr = new Attribute2();

					attr.dataType = attribute.getAttributeValue("DataType");
					attr.variableName = attribute.getAttributeValue("VariableName");
					attr.defaultValue = attribute.getAttributeValue("DefaultValue");
					// A missing Visibility attribute replaces Attribute2's "private" default with
					// null.
					attr.visibility = attribute.getAttributeValue("Visibility");

					CodegenConfig.getInstance().instanceAttributes.add(attr);
				}
			}
		}
	}
	
	
}
