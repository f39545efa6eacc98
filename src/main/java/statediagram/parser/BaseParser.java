/*
 * Parses the body text of states and the labels of transitions into the state model for
 * state-diagram readers. parseStateBody cuts a state body at each section keyword that
 * findSectionStart locates and adds entry, do, exit and constraint text to the vertex. It turns
 * each onEvent section into an inner self transition via parseActionLabel and collects these in
 * subStates, which getTransitions returns. The name searches look at the machine's top level first
 * and then at every region under its root. Subclasses supply parseElement and fill the machine and
 * header fields the getters return.
 */
package statediagram.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.model.BaseVertex;
import statediagram.model.Choice;
import statediagram.model.Shape;
import statediagram.model.StateChart;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.settings.Settings;

public abstract class BaseParser implements IdentifierSanitizer {

	/**
	 * Inner transitions from onEvent sections build up here across every parseStateBody call;
	 * getTransitions hands out this same list.
	 */
	protected List<Transition> subStates = new ArrayList<Transition>();
	protected Settings options = new Settings();
	protected StateChart stateMachine;
	protected int counter = 0;
	protected String name = null;
	protected String id = null;
	protected String note = null;
	protected String alias = null;
	protected String stereotype = null;
	protected HeaderInfo info = new HeaderInfo();
	/**
	 * Numbers the pm_ transitions; it starts at 1 and is shared by all states this instance
	 * parses, so the names stay distinct.
	 */
	int pmCounter = 1; // for auto-naming

	private void appendOption( final String option ) {
		options.prefix += option;
	}

	/**
	 * Returns the value from before the increment, so successive calls give "0", "1", "2".
	 */
	protected String nextId() {
		return Integer.toString( ++counter - 1 );
	}

	public final String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Example: "Idle (H)" finds "(H)" at 5 and returns "Idle" with the flat flag set. "Idle (H*)"
	 * contains no "(H)", so it reaches the second branch, returns "Idle" and sets flat and deep. A
	 * marker at position 0 matches neither branch, and the value is then only stripped.
	 */
	public String stripHistoryMarker( final BaseVertex state, final String value) {
		String result = value;
		final int posHistlong = value.indexOf(" (H)");
		final int posHist = value.indexOf("(H)");
		final int posHistlongDeep = value.indexOf(" (H*)");
		final int posHistDeep = value.indexOf("(H*)");

		if ((posHistlong > 0) || (posHist > 0)) {
			result = value.substring(0, posHist);
			state.setFlat();
		}
		else if ((posHistlongDeep > 0) || (posHistDeep > 0)) {
			result = value.substring(0, posHistDeep);
			state.setFlat();
			state.setDeep();
		}
		return result.strip();

	}

	public String getStereotype() {
		return stereotype;
	}


	public void parseFile( final String inputFile ) throws CodegenException {
		throw new CodegenException("This statediagram.parser does not support method parse(final String inputFile)");
	}

	/**
	 * Sets the flat history flag on every vertex that getChildren returns for regionInside; the
	 * debug name is only worked out when debug output is on.
	 */
	protected void reportHistoryFlags( final BaseVertex regionInside, final StateChart stateMachine ) {
		for (final Vertex child : stateMachine.getChildren(regionInside, false )) {
			if (CodegenConfig.getInstance().isDebugOutput()) {
				String name;
				if (child.getName() != null) {
					name = child.getName();
				}
				else {
					name = "state with unknown name ";
				}
				if (CodegenConfig.getInstance().isSilent())
					System.out.println("History flag of " + name + " set because parent has deep history flag set." );
			}
			child.setFlat();
		}
	}

	public Settings getOptions() {
		return options;
	}

	public List<Transition> getTransitions() {
		return subStates;
	}


	/**
	 * Looks the id up in the chart passed in, not in the stateMachine field.
	 */
	public Vertex findState( final String id, final StateChart stateMachine ) throws CodegenException {

		return stateMachine.getState( id );

		}

		/**
		 * Sorting puts any -1 entries first, so the loop skips them and returns the smallest real
		 * position. For " a() onExit: b() action: c()" that is 5. "constraints:" is not a
		 * boundary, so it stays inside the preceding section's text.
		 */
		int findSectionStart( final String input, final int start ) {

		final int p1 = input.indexOf("onEntry:");
		final int p2 = input.indexOf("onExit:");
		final int p3 = input.indexOf("action:");
		final int p4 = input.indexOf("onEvent");

		final int pos[] = {p1, p2, p3, p4};
		Arrays.sort( pos );

		for (final int p :pos) {
			if (p >= 0)
				return p;
		}
		return -1;
	}

	/**
	 * Characters go to the event until '/' starts the action or '[' starts the guard. The guard
	 * runs to ']', and text after it is dropped until '/'. Inside the action every character is
	 * kept. Example: "evt [x>0] / go()" gives event "evt", guard "x>0" and action "go()".
	 */
	void parseActionLabel( final String line, final Transition transition) {
		final String GUARD = "GUARD";
		final String EVENT = "EVENT";
		final String ACTION = "ACTION";
		final String WAITEVENT = "WAITEVENT";
		String state = EVENT;
		String event = new String();
		String guard = new String();
		String action = new String();
		for (int i = 0; i < line.length(); ++i) {
			final char c = line.charAt( i );
			switch (state) {
			case EVENT: /* start token*/
				if (c== '/' ) {
					state = ACTION;
				}
				else if (c == '[') { /* must only occur once*/
					// Once the transition is marked as a condition, '[' stays in the event text
					// instead of opening a guard.
					if (transition.isCondition()) {
						event += c;
					}
					else
						state = GUARD;
				}
				else if (c == '!') { // Active source code area
					transition.activate();
				}
				else if (c == '#') {
					transition.markCondition();
				}
				else
					event += c;
				break;

			case GUARD:
				if (c != ']') {
					guard += c;
				}
				else if (c == ']') {
					state = WAITEVENT;
				}
				break;

			case ACTION:
				action += c;
				break;

			case WAITEVENT:
				if (c == '/') {
					state = ACTION;
				}
				break;
			}

		}

		transition.setAction(stripLeadingNewline(action).trim() );
		transition.setEvent( removeLineBreaks(event).trim() );
		transition.setGuard(stripLeadingNewline(guard).trim() );

	}

	String stripLeadingNewline( final String s ) {
		if (s.length() == 0) return s;
		if (s.charAt(0) == '\n' ) {
			return s.substring( 1 );
		}
		else
			return s;
	}

	String removeLineBreaks( final String s ) {
		return s.replace("\r", "" ).replace("\n", "" );
	}

	/**
	 * Each keyword is cut off by its length (8, 7, 7, 8 or 12 characters). The text up to the next
	 * keyword goes to the vertex, and the loop restarts at that keyword. For example, "onEntry:
	 * a() onExit: b()" adds entry "a()" and then exit "b()". Text that does not start with a
	 * keyword, leading whitespace included, throws.
	 */
	protected void parseStateBody(final Vertex state, final String label, final boolean inSubRegion) throws CodegenException {
		String body = label;
		while (body.length() != 0) {
			if (body.startsWith("onEntry:") ) {
				final String rest = body.substring( 8 );
				final int n = findSectionStart(rest, 0);
				if (n < 0){
					state.addEntryAction(rest.trim());
					body = "";
				}
				else {
					state.addEntryAction( rest.substring( 0, n ).trim() );
					body = rest.substring( n );
				}
			}
			else if (body.startsWith("action:") ) {
				final String rest = body.substring( 7 );
				final int n = findSectionStart(rest, 0);
				if (n < 0){
					state.addDoAction(rest.trim());
					body = "";
				}
				else {
					state.addDoAction( rest.substring( 0, n ).trim() );
					body = rest.substring( n );
				}
			}

			else if (body.startsWith("onExit:") ) {
				final String rest = body.substring( 7 );
				final int n = findSectionStart(rest, 0);
				if (n < 0) {
					state.addExitAction( rest.trim() );
					body = "";
				}
				else {
					state.addExitAction( rest.substring( 0, n ).trim() );
					body = rest.substring( n );
				}
			}
			else if (body.startsWith("onEvent:") ) {
				final String rest = body.substring( 8 );
				final int n = findSectionStart(rest, 0);
				if (n < 0) {
					final String behaviorLabel = rest.trim();
					// Each onEvent section becomes an inner transition whose source and target are
					// both the state's label; it goes to subStates, not to the vertex.
					final Transition pm = new Transition("pm_" + pmCounter++);
					pm.setInner(true);
					pm.setSource(state.getLabel() );
					pm.setTargetId(state.getLabel() );
					parseActionLabel(behaviorLabel, pm);
					subStates.add(pm);
					body = "";
				}
				else {
					final String behaviorLabel = rest.substring( 0, n ).trim();
					final Transition pm = new Transition("pm_" + pmCounter++);
					pm.setInner(true);
					pm.setSource(state.getLabel() );
					pm.setTargetId(state.getLabel() );
					parseActionLabel(behaviorLabel, pm);
					subStates.add(pm);
					body = rest.substring( n );
				}
			}
			else if (body.startsWith("constraints:") || body.startsWith("Constraints:") ) {
				final String rest = body.substring( 12 );
				final int n = findSectionStart(rest, 0);
				if (n < 0) {
					state.addTrigger(rest.trim() );
					body = "";
				}
				else {
					state.addTrigger(rest.substring( 0, n ).trim() );
					body = rest.substring( n );
				}
			}
			else
				throw new CodegenException( "Error in state definition text of state " + state.getName() + "\n" +
						"Context=" + body + "\n" +
						"Expecting 'onEntry:' or 'onExit' ...");

		}

	}

	protected boolean isHierarchical() {
		return true;
	}

	/**
	 * Returns the first choice whose label equals name, checking the machine's own choices before
	 * each region root in getAllRegions order; null if none matches.
	 */
	public Choice findChoiceByName(final String name) {
		for (final Choice label: getStateMachine().getChoices()) {
			if (label.getLabel().compareTo(name) == 0) {
				return label;
			}
		}
		final Iterator<?> iterator = getStateMachine().getAllRegions(stateMachine.getRoot()).iterator();
		while (iterator.hasNext()) {
			for (final Choice label: ((SubState)iterator.next()).getRoot().getChoices()) {
				if (label.getLabel().compareTo(name) == 0) {
					return label;
				}
			}
		}

		return null;
	}


	/**
	 * Same search order as findChoiceByName, over the junctions.
	 */
	public Shape findJunctionByName(final String name) {
		for (final Shape trigger: getStateMachine().getJunctions()) {
			if (trigger.getLabel().compareTo(name) == 0) {
				return trigger;
			}
		}

		final Iterator<?> iterator = getStateMachine().getAllRegions(stateMachine.getRoot()).iterator();
		while (iterator.hasNext()) {
			for (final Shape trigger: ((SubState)iterator.next()).getRoot().getJunctions()) {
				if (trigger.getLabel().compareTo(name) == 0) {
					return trigger;
				}
			}

		}

		return null;
	}

	public StateChart getStateMachine() {
		return stateMachine;
	}

	public String getNote() {
		return note;
	}

	public HeaderInfo getInfo() {
		return info;
	}

	public void setNote(final String note) {
		this.note = note;
	}

	/**
	 * The region name is joined with no separator: region "Main" and label "Idle" give "MainIdle".
	 */
	protected String qualifyName(final BaseVertex region, final String label) {
		if (CodegenConfig.getInstance().isPrefixStateNamesWithParentName() ) {
			return region.getName() + label;
		}
		else
			return label;
	}

}
