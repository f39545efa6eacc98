/*
 * Keeps SubState entries unique by region id, re-sorting with Collections.sort after each add or
 * removeState, which needs SubState to have a natural ordering. printAll runs every check on each
 * sub-machine with a fresh ModelChecker and prints each report; the first CodegenException stops
 * the loop.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class encapsulates a list of root states / a hierarchical statediagram.model
 */
public class StateList extends ArrayList<SubState> implements Cloneable, Serializable {
	private static final long serialVersionUID = -5547769588098606888L;
	
	public StateList() {
	}	
	
	public void printAll() throws Exception {
		for (SubState s : this) {
			// Do robustness tests for all sub-machines
			String message = (new ModelChecker(s)).runRobustnessTests(ModelChecker.CheckKind.ALL);
			System.out.println(message);
		}
	}

	/**
	 * Matches on region id; a null name throws NullPointerException because equals is called on
	 * it.
	 */
	public SubState findState(String name) {
		for (SubState s : this) {
			if (name.equals(s.getRegionId())) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * A SubState whose region id is already present is not added and false is returned.
	 */
	public boolean add(SubState state) {
		if (findState(state.getRegionId()) != null) {
			return false;
		}
		boolean result = super.add(state);
		sortStates();
		return result;
	}
	
	public boolean removeState(SubState state) {
		boolean result = super.remove(state);
		sortStates();
		return result;
	}

	private void sortStates() {
		Collections.sort(this);
	}

	public String toString() {
		String result = "";
		for (Iterator i = iterator(); i.hasNext(); ) {
			SubState state = (SubState) i.next();
			result += state.toString()+ " ";
		}
		return result;
	}

}
