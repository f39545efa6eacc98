package statediagram.cycles;

import java.util.List;
import java.util.Vector;

/**
 * Johnson-style enumeration of elementary cycles; each cycle is a list of node objects in stack
 * order, starting at the component's start node.
 */
public class ElementaryCycles {
	// input and result
	private List cycles = null;
	private int[][] adjacency = null;
	private Object[] nodes = null;
	
	// helper variable
	private boolean[] visited = null;
	private Vector[] blockedLists = null;
	private Vector stack = null;
	
	
	public ElementaryCycles(boolean[][] adjacency,Object[] nodes) {
		this.nodes = nodes;
		// Node indices in the lists are positions in nodes, so nodes must have at least as many
		// entries as the matrix has rows.
		this.adjacency = AdjacencyLists.toAdjacencyLists(adjacency);
	}
	
	public List findCycles() {
		cycles = new Vector();
		
		visited = new boolean[adjacency.length];
		blockedLists = new Vector[adjacency.length];
		stack = new Vector();
		
		StronglyConnectedComponents sccs = new StronglyConnectedComponents(adjacency);
		int s = 0;
		while (true) {
			// Each round only sees nodes numbered s or higher, so a cycle is reported once, from
			// its lowest node.
			Component2 component = sccs.nextComponent(s);
			if (component != null) {
				Vector[] graph = component.getComponents();
				if (graph == null) {
					break;
				}
				
				s = component.getStart();
				
				for (int i = 0;i < graph.length;i++){
					// Only nodes with edges inside the component get their block state reset;
					// others keep stale flags from earlier rounds.
					if ((graph[i] != null) && (graph[i].size() > 0)) {
						visited[i] = false;
						blockedLists[i] = new Vector();
					}
				}
				
				findCircuit(s,s,graph);
			} else {
				break;
			}
			// The next search starts after the start node just used, dropping it from all later
			// subgraphs.
			s++;
		}
		return cycles;
	}
	
	private boolean findCircuit(int v,int s,Vector[] graph) {
		boolean f = false;
		
		// add the node to the stack
		stack.add(new Integer(v)); 
		// block the node
		visited[v] = true; 
		
		// search for elementary cycles through the adjacent nodes l of node v
		for (int i = 0;i < graph[v].size();i++) { 
			int l = ((Integer)graph[v].get(i)).intValue();
			
		// we've found an elementary cycle
		if (l == s) { 
			Vector cycle = new Vector();
			for (int j = 0;j < stack.size();j++) {
				int index = ((Integer)stack.get(j)).intValue();
				cycle.add(nodes[index]);
			}
			cycles.add(cycle);
			f = true;
		} else if (!visited[l]) { 	// we enter the recursion for the adjacent node l of node v
			if (findCircuit(l,s,graph)) {
				f = true;
			}
		}
		}
		
		// an elementary cycle was found through this node
		if (f) { 
			unblock(v);
		} else { 
			// no elementary cycle found for this node:
			// for all vertices w in adjacency(v) 
			 for (int i = 0;i < graph[v].size();i++) {
				int w = ((Integer)graph[v].get(i)).intValue();
					// Records that v waits on w, without duplicates, so unblocking w later frees
					// v.
					if (!blockedLists[w].contains(new Integer(v))) {
						blockedLists[w].add(new Integer(v));
				}
			}
		}
		
		// remove the node from the stack
		stack.remove(new Integer(v));
		
		return f;
	}
	
	private void unblock(int v) {
		visited[v] = false;
		Vector list = blockedLists[v];
		// Empties the list while unblocking, so each wait entry is used at most once.
		while (list.size() > 0) {
			Integer node = (Integer) list.get(0);
			list.remove(0);
			if (visited[node.intValue()]) {
				unblock(node.intValue());
			}
		}
	}
}
