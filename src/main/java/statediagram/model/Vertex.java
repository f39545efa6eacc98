/*
 * Contract for diagram nodes, implemented by BaseVertex. It covers the name, parent and child
 * containment, history kind, entry, exit and do actions, trigger, note, title and comment. History
 * is exposed both as the HistoryType enum and as separate flat and deep flags, and BaseVertex maps
 * one form onto the other.
 */
package statediagram.model;

import java.util.List;

public interface Vertex {

	

	/**
	 * shallow and deep history support
	 */
	public enum HistoryType {
		/**
		 * no history mechanism
		 */
		NO,
		/**
		 * history mechanism on first level, only
		 */
		FLAT,
		/**
		 * history mechanism on all levels below
		 */
		DEEP	
	}
	
	/**
	 * set history mechanism
	 */
	void setHistory(HistoryType historyType);
	/**
	 * BaseVertex checks deep before flat, so a vertex with both flags set reports DEEP.
	 */
	HistoryType getHistory();
	
	boolean isComposite();
	boolean isFlat();
	String getName();
	List<Vertex> getChildren();
	boolean isDeep();
	Vertex getContainer();
	boolean isInitial();
	String getLabel();
	boolean hasRegions();
	StateList getRegions();
	String getExitAction();
	String getEntryAction();
	String getDoAction();
	void addEntryAction(String string);
	void addExitAction(String string);
	void addDoAction(String string);
	String getTrigger();

	void addTrigger(String trigger);
	boolean isFinal();
	void setFlat();

	boolean hasEntryAction();
	boolean hasExitAction();
	boolean hasDoAction();
	
	boolean hasComment();
	String getComment();
	boolean hasNote();
	String getNote();
	void setNote(String note);
	
	boolean hasTitle();
	String getTitle();
	void setTitle(String title);
	void clearDoAction();
	/**
	 * In BaseVertex this also sets the child's container to the receiving vertex and marks the
	 * receiver as composite.
	 */
	void addChild(Vertex child);
	void setContainer(Vertex superstate);
	void removeChild(Vertex node);
	void clearChildren();
	void setName(String newName);
	void clearEntryAction();
	boolean hasTrigger();
	
	void clearExitAction();
	void setComment(String comment);
	void clearHistory();
	void setDeep();
	String getQualifiedName();
	
}
