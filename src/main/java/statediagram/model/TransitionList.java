/*
 * Holds the transitions of one diagram model and finds them by id with a linear scan. Public
 * readers get an unmodifiable view, while package-private methods used by ModelTransformer append
 * and remove entries directly. addTransition refuses null or a transition whose id is already
 * present, but appendTransition adds without that check.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Transition container, holds all transitions of one diagram model
 *
 */

public class TransitionList implements Serializable {

	private static final long serialVersionUID = 5527179852269773086L;
	private List<Transition> transitions = new ArrayList<Transition>();
	
	private boolean containsTransition(Transition addingTransition) {
		for (Transition transition: transitions) {
			if (transition.getId().equals(addingTransition.getId())) {
				return true;
			}
		}
		
		return false;
	}
	
	public List<Transition> getTransitions() {		
		// The view shows later changes to the list but throws UnsupportedOperationException on any
		// write made through it.
		return Collections.unmodifiableList(transitions); // return 'immutable' list
	}
	
	public ArrayList<Transition> copyTransitions() {
		// Shallow copy: the new list is separate but holds the same Transition objects, and the
		// cast requires that the stored list is an ArrayList.
		return (ArrayList<Transition>) ((ArrayList<Transition>)transitions).clone();
	}

	public Transition findTransition(String t1) {
		for (Transition t2: getTransitions()) {
			if (t2.getId().equals(t1)) 
				return t2;
		}
		return null;
	}
	
	/**
	 * Gives the same result as findTransition but scans the stored list directly instead of the
	 * view.
	 */
	public Transition findTransitionById(String t1) {
		for (Transition t2: transitions) {
			if (t2.getId().equals(t1)) 
				return t2;
		}
		return null;
	}
	
	/**
	 * Stores the given list itself, not a copy; propagateContext passes a fresh ArrayList, so each
	 * region gets its own list holding the same Transition objects.
	 */
	public void setTransitions(List<Transition> transitions) {
		this.transitions = transitions;
	}

	public void addTransitions(List<Transition> transitions) {
		this.transitions.addAll(transitions);
	}
	
	public void addTransition(Transition newTransition) {
		if ((newTransition == null) || (containsTransition(newTransition))) {
			System.out.println("addTransition error: Transition with id exists already\n");
			return;
		}
		transitions.add(newTransition);
	}

	/**
	 * Removes transition from current Region
	 */
	void removeTransition(Transition targetTransition) {
		// Transition does not override equals, so this removes only that exact object.
		transitions.remove(targetTransition);
		
	}

	
	void removeTransitions(List<Transition> list) {
		transitions.removeAll(list);
	}

	void appendTransition(Transition dublicateTransition) {
		transitions.add(dublicateTransition);
	}
	
	public int countTransitions() { return transitions.size(); }

}
