package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * this class represents a vertex, whether it is a state or 
 * a choice. So this is actually just the base class.
 */
public class BaseVertex implements Vertex, Serializable, Comparable<Vertex> {

	private static final long serialVersionUID = 7394026135547959393L;

	/**
	 * holds all children of this vertex
	 */
	private final List<Vertex> children = new ArrayList<Vertex>();
	
	/**
	 * the container vertex
	 */
	Vertex container = null;
	
	private boolean initial = false;
	private boolean finalFlag = false;

	private Label nameHolder = new Label();
	private String label = null;

	private String entryAction = null;
	private String exitAction = null;
	private String doAction = null;
	
	private String comment = "";
	private String note = "";
	private String title = "";
		
	@Override
	public boolean hasRegions() {
		// The region list is created lazily, so it may be null.
		if (regions==null) return false;
		if (regions.size()>0) 
			return true;
		return false;
	}
	
	/**
	 * checks the children recursively for regions
	 */
	public boolean hasNestedRegions() {
		// The search descends into composite children and goes on with later children until a
		// region is found.
		for (Vertex child: children) {
			if (child.hasRegions())
				return true;
			
			if (child.isComposite() && ((BaseVertex)child).hasNestedRegions())
				return true;
		}
		return false;
	}
		
	@Override
	public StateList getRegions() {
		return regions;
	}
	
	/**
	 * Null is ignored; the region list is created on first use.
	 */
	public void addSubState(SubState dublicateRegion) {
		if (dublicateRegion == null) return;
		
		if (regions == null)
			regions = new StateList();
		regions.add(dublicateRegion);
	}

	public void registerSubState(SubState region) {
		if (region == null) 
			return;
	
		// remove root from the region
		region.removeNode(region.getRoot().getRoot(), true);
		
		// add to nested one
		if (regions == null)
			regions = new StateList();
		regions.add(region);
	}

	private StateList regions;
	
	@Override
	public void addChild(Vertex child) {
		// The child container is set to this vertex, so its qualified name uses this name.
		child.setContainer(this);
		children.add(child);
		childrenFlag = true;		
	}

	@Override
	public void removeChild(Vertex child) {
		children.remove(child);
		// The composite flag clears only when the last child is removed.
		if (children.isEmpty())
			childrenFlag = false;
	}
	
	@Override
	public void clearChildren() {
		children.clear();
		childrenFlag = false;	
	}
		
	@Override
	public boolean isComposite() {
		return childrenFlag;
	}
	private boolean childrenFlag = false; // flag for composite state
	
	/**
	 * construct with name
	 */
	public BaseVertex(String newName) {	
		container = null;
		nameHolder = new Label(newName);
	}	

	/**
	 * construct with name, label and initial flag
	 */
	public BaseVertex(String nameValue, String newLabel, boolean newInitial) {		
		// The container stays null until set by addChild or setContainer.
		nameHolder = new Label(nameValue);		
		label = newLabel;
		initial = newInitial;
	}

	public BaseVertex() {
		
	}

	@Override
	public void setHistory(HistoryType history) {
		// DEEP sets only the deep flag, so a flat flag set earlier stays set.
		if (history == HistoryType.DEEP)
			setDeep();
		else if (history == HistoryType.FLAT)
			setFlat();
		else
			clearHistory();
	}
	
	@Override
	public HistoryType getHistory() {
		if (isDeep())
			return HistoryType.DEEP;
		else if (isFlat())
			return HistoryType.FLAT;
		else
			return HistoryType.NO;
	}
	
	@Override
	public void clearHistory() {
		flat = false;
		deep = false;
	}
	
	@Override
	public boolean isFlat() { return flat; }
	
	@Override
	public void setFlat() { flat = true; }
	
	private boolean flat = false;
	private boolean deep = false;

	/**
	 * holds the name of the state as entered in the diagram
	 */
	public void setName(String newName) {				
		nameHolder = new Label(newName);
	}

	/**
	 * adds a label
	 */
	public void setLabel(String newLabel) {
		label = newLabel;
	}

	/**
	 * marks this vertex as initial
	 */
	public void markInitial() {
		initial = true;
	}

	/**
	 * marks this vertex as final
	 */
	public void markFinal() {
		finalFlag = true;
	}

	/**
	 * adds an entry action, separated by a newline from an existing one
	 */
	public void addEntryAction(String string) {

		// Null and empty strings are ignored, so the action stays null until a non-empty one is
		// added.
		if (string == null) 
			return;
		
		if (string.isEmpty()) 
			return;
		
		if (entryAction == null)
			entryAction = string;
		else {
			// For example adding "b" after "a" gives "a\nb".
			entryAction += "\n";
			entryAction += string;
		}
	}

	public void clearEntryAction() {
		entryAction = null;
	}
	
	
	/**
	 * adds an exit action, separated by a newline from an existing one
	 */
	public void addExitAction(String string) {
		if (string == null) 
			return;
		
		if (string.isEmpty()) 
			return;
		
		if (exitAction == null)
			exitAction = string;
		else {
			exitAction += "\n";
			exitAction += string;
		}		
	}

	public void clearExitAction() {
		exitAction = null;
	}

	/**
	 * adds a do action
	 */
	public void addDoAction(String string) {
		if (string == null) 
			return;
		
		if (string.isEmpty()) 
			return;
		
		if (doAction == null)
			doAction = string;
		else {
			doAction += "\n";
			doAction += string;
		}		
	}

	public void clearDoAction() {
		doAction = null;
	}

	public String getDoAction() {
		return doAction;
	}

	
	public String getLabel() { return label; }

	public String getName() {	return nameHolder.getText();	}
	
	public String getQualifiedName() {
		if (getContainer() != null)
			return nameHolder.qualifiedName(getContainer().getName());
		return nameHolder.getText();
	}

	public boolean isInitial() { return initial; }

	public boolean isFinal() {
		return finalFlag;
	}

	public String getEntryAction() { return entryAction; }
	
	public String getExitAction() { return exitAction; }
	
	private Vertex parent = null;

	public Vertex getParent() { return parent; }
	public void setParent(Vertex parent) { 
		this.parent = parent; 
	}

	/**
	 * get the children
	 */
	public List<Vertex> getChildren() { return children; }

	public Vertex getContainer() { return container; }

	public void setContainer(Vertex newContainer) { container = newContainer; 	}

	public boolean isDeep() { return deep; }

	/**
	 * mark as deep history
	 */
	public void setDeep() {	deep = true; }

	public boolean hasDoAction() {
		if (doAction != null)
			if (doAction.length() > 0)
				return true;
		return false;		
	}
	
	public boolean hasEntryAction() {
		if (entryAction != null)
			if (entryAction.length() != 0)
				return true;
		return false;
	}

	public boolean hasComment() {
		if (comment != null)
			if (comment.length() != 0)
				return true;
		
		return false;
	}

	@Override
	public boolean hasNote() {
		return !note.isEmpty();
	}

	@Override
	public String getNote() {
		return note;
	}
	
	public void setNote(String newNote) {
		note = newNote;
	}

	@Override
	public boolean hasTitle() {
		// Title and note must not be null, because they are checked with isEmpty.
		return !this.title.isEmpty();
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String newTitle) {
		title = newTitle;
	}

	public void setComment(String comment) { this.comment = comment; }
	

	public void appendComment(String append) {
		// No separator is put between comments, unlike the actions.
		if (comment.isEmpty())
			comment = append;
		else {
			comment += append;
		}
	}
	


	public String getComment() {
		return comment;
	}

	/**
	 * returns the trigger - if not set, then it is just null
	 */
	public String getTrigger() {
		return trigger;
	}
	
	private String trigger = null;

	/**
	 * adds a trigger, separated by a newline from an existing one
	 */
	public void addTrigger(String trigger) {
		if (trigger == null) 
			return;
		
		if (trigger.isEmpty()) 
			return;
		
		if (this.trigger == null)
			this.trigger = trigger;
		else {
			this.trigger += "\n";
			this.trigger += trigger;
		}
	}

	public boolean hasExitAction() {
		if (exitAction != null)
			if (exitAction.length() != 0)
				return true;
		return false;

	}

	public boolean hasTrigger() {
		if (trigger != null)
			if (trigger.length() != 0)
				return true;
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Vertex o) {		
		// Vertices are ordered by name; the same name compares equal.
		return getName().compareTo(o.getName());
	}

	
	
	
}
