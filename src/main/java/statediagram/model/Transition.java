/*
 * Models one diagram edge as source and target names plus optional event, guard and action text,
 * with inner, condition and active flags. Every instance carries an id. The copy constructor
 * assigns a fresh random UUID and records the id passed to it in a separate ids list, so copies
 * made while choices are split can be traced back. The has checks and both label formatters treat
 * null and empty strings alike.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * this represents one line between two vertices
 */
public class Transition implements Serializable {
			
	private static final long serialVersionUID = 143332L;
	
	// main attributes of a transition
	String source;
	String target;	
	
	String event = null; 	// might be null
	String guard;			// might be null
	String action = null;  	// might be null

	// other attributes
	boolean condition = false;
	boolean inner = false;
	/**
	 * active starts false and changes only through activate and deactivate.
	 */
	private boolean active = false;
	
 
	/**
	 * TransitionList compares this id to detect duplicates and to find transitions.
	 */
	private String id; // Unique id for truly distinguishing transitions between each other
	private ArrayList<String> ids = new ArrayList<String>(); // list of ids
	
	/**
	 * These three start as empty strings rather than null.
	 */
	private String notation = "";
	private String owner = "";
	private String comment = "";

	public void printDebug() {
		System.out.println("Transition:");
		System.out.println("Event: " + event);
		System.out.println("Guard: " + guard);
		System.out.println("Action: " + action);
		System.out.println("IsInner: " + inner);
		System.out.println("IsCondition: " + condition);
	}
	
	/**
	 * Copies action, event, source, target, guard, inner and condition. Owner, comment, notation,
	 * the active flag and the copied transition's own ids are not copied; only firstTransitionId,
	 * which may be null, is added.
	 */
	public Transition(Transition transitionCopy, String firstTransitionId) {
		// create own id
		setId(UUID.randomUUID().toString());
		setAction(transitionCopy.getAction());
		setEvent(transitionCopy.getEvent());
		setSource(transitionCopy.getSource());
		setTargetId(transitionCopy.getTargetId());
		setGuard(transitionCopy.getGuard());
		setInner(transitionCopy.isInner());
		setCondition(transitionCopy.isCondition());
		// add id of old transition
		addId(firstTransitionId);
	}
	
	public void activate() {
		active = true;
	}
	
	public void deactivate() {
		active = false;
	}
	
	public boolean isActive() {
		return active;
	}

	/**
	 * The id is required: null throws NullPointerException and an empty string throws
	 * IllegalArgumentException; source, target and guard start null.
	 */
	public Transition(String id3) {

		if (id3 == null)
			throw new NullPointerException("Transition Id must not be null");

		if (id3.isEmpty())
			throw new IllegalArgumentException("Transition Id must not be empty");
		
		// store unique id
		id = id3;
	}

	public void setOwner(String owner) { this.owner = owner; }
	public String getOwner() { return owner; }
	/**
	 * Callers must not set owner or comment to null, since hasOwner and hasComment would then
	 * throw NullPointerException.
	 */
	public boolean hasOwner() { return owner.length() != 0; }
	public void setComment(String comment) { this.comment = comment; }
	public String getComment() { return comment; }
	public boolean hasComment() { return comment.length() != 0; }

	/**
	 * setId skips the null and empty checks made by the id constructor.
	 */
	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
	
	public void setEvent(String event) { this.event = event; }
	public String getEvent() { return event; }
	public void setGuard(String guard) { this.guard = guard; }
	public String getGuard() { return guard; }
	
	/** 
	 * sets the action; null is ignored
	 */
	public void setAction(String action) { 
		// Null leaves the current action unchanged, so clearing an action needs an empty string,
		// which is stored as given.
		if (action == null)
			return;
		if (action.isEmpty()) 
			this.action = "";
		else
			this.action = action; 
	}

	/**
	 * appends an action, separated by a newline from an existing one
	 */
	public void appendAction(String action) { 
		// Example: an existing action "a" plus "b" gives "a\nb", and with no prior action the
		// result is "b". Null or empty input changes nothing. An existing empty action "" becomes
		// "\nb".
		if (action == null)
			return;
		if (action.isEmpty())
			return;
		if (this.action == null) 
			this.action = ""; // we are the first
		else 
			this.action += "\n";
		this.action += action; // append content
	}
	
	
	public String getAction() { return action; }
	
	public void setSource(String source) { this.source = source; }
	public void setTargetId(String target) { this.target = target; }
	public String getSource() { return source; }
	public String getTargetId() { return target;   }

	public void setCondition(boolean condition) { this.condition = condition; }
	public void markCondition() { condition = true; }
	public void clearCondition() { condition = false; }
	public boolean isCondition() { 
		return condition;
	}
	
	public boolean isInner() { return inner; }
	
	public void setInner(boolean newInner) {
		inner = newInner;
	}
	
	/**
	 * Returns null until addId has been called, as with transitions built by the id-only
	 * constructor.
	 */
	public String getFirstId() { 
		if (ids.size()==0)
			return null;
		return ids.get(0); 
	}

	/**
	 * An index past the end gives null; a negative index reaches ids.get and throws
	 * IndexOutOfBoundsException.
	 */
	public String getIdAt(int i) { 
		if (ids.size()>i)
			return ids.get(i); 

		return null;
	}

	public int countIds() { return ids.size(); }

	public void addId(String id) { ids.add(id); }

	/**
	 * getSourceRef, setSourceRef, getTarget and setTarget read and write the same fields as
	 * getSource, setSource, getTargetId and setTargetId.
	 */
	public String getSourceRef() { return source; }
	public void setSourceRef(String nameref) {  
		this.source = nameref; 	
	}

	public String getTarget() { return target; }
	public void setTarget(String name) { target = name; }

	public boolean hasEvent() { 
		if (event != null)
			if (event.length() > 0)
				return true;
		return false;
	}
	public boolean hasAction() { 
		if (action != null)
			if (action.length() > 0)
				return true;
		return false;
	}
	public boolean hasNotation() {
		if (notation != null)
			if (notation.length() > 0)
				return true;
		return false;
	}
	public boolean hasGuard() { 
		if (guard != null)
			if (guard.length() > 0)
				return true;
		return false;
	}

	/**
	 * Joins event, then [guard], then " / action", skipping empty parts; event "e", guard "g" and
	 * action "a" give "e[g] / a", while an action alone gives " / a".
	 */
	public String toString() {

		String ret = "";
		
		if (event != null)
			if (event.length() != 0)
				ret += event;
		
		if (guard != null) 
			if (guard.length() != 0)
				ret += "[" + guard + "]";
		
		if (action != null) 
			if (action.length() != 0)
				ret += " / " + action;
		
		if (ret.length()>0)
			return ret;
		return "";
	}

	/**
	 * Same as toString without the action part, so matchesLabel compares against text such as
	 * "e[g]" and ignores actions.
	 */
	public String formatLabel() {

		String ret = "";
		
		if (event != null)
			if (event.length() != 0)
				ret += event;
		
		if (guard != null) 
			if (guard.length() != 0)
				ret += "[" + guard + "]";
		
		if (ret.length()>0)
			return ret;
		return "";
	}
	
	public void setNotation(String not) { notation = not; } 
	public String getNotation() { return notation; }

	public boolean matchesLabel(String label) {
		return formatLabel().equals(label);
	}
	
}
