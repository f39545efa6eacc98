/*
 * Holds the per-node edge lists of one strongly connected component and the start node chosen by
 * StronglyConnectedComponents; the constructor also records, in members, each index from the start
 * onward whose edge list is non-empty.
 */
package statediagram.cycles;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class Component2 {

	private Set members = null;
	private Vector[] components = null;
	private int start = -1;
	
	public Component2(Vector[] components,int s) {
		this.components = components;
		this.start = s;
		
		this.members = new HashSet();
				
		if (this.components != null) {
			for (int i = this.start; i < this.components.length; i++) {
				if (this.components[i].size() > 0) {
				  members.add(new Integer(i));
				}
			}
		}
	}

	public Vector[] getComponents() {
		return components;
	}
	public int getStart() {
		return start;
	}
}
