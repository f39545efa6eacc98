/*
 * Finds strongly connected components with Tarjan's algorithm on the nodes numbered s and above,
 * and returns the one holding the lowest node as a Component2. nextComponent resets the per-call
 * state, builds subGraph, runs strongConnect from unvisited nodes, picks a component with
 * lowestComponent and keeps only that component's internal edges. ElementaryCycles calls it first
 * with 0 and then from one past each returned start node.
 */
package statediagram.cycles;

import java.util.Vector;

public class StronglyConnectedComponents {

	// basic data 
	private int[][] adjacency = null;

	// temporary data
	private int[][] subGraph = null;
 	/**
 	 * These are recreated on each nextComponent call, while counter keeps growing across calls.
 	 */
 	private boolean[] visited = null;
	private Vector stack = null;
	private int[] lowLink = null;
	private int[] index = null;
	private int counter = 0;
	/**
	 * Components of two or more nodes found in this call, stored as Vectors of Integer indexes.
	 */
	private Vector components = null;

	public StronglyConnectedComponents(int[][] adjacency) {
		this.adjacency = adjacency;
	}
	
	public Component2 nextComponent(int s) {
		// initialization
		lowLink = new int[adjacency.length];
		index = new int[adjacency.length];
		visited = new boolean[adjacency.length];
		stack = new Vector();
		components = new Vector();
		
		buildSubGraph(s);
		
		// A DFS tree with no multi-node component leaves component null, so the loop moves on to
		// the next unvisited node.
		for (int i = s;i <adjacency.length;i++) {
			if (!visited[i]) {
				strongConnect(i);
				Vector component = lowestComponent();
				// restart with the next start node if the lowest component contains neither s nor s+1
				if ((component != null) && 
					(!component.contains(new Integer(s))) && 
					(!component.contains(new Integer(s+1)))) {
					return nextComponent(s+1);
				}
				Vector[] result = restrictToComponent(component);
				if (result != null) {
					// start at the first node having edges inside the component
					for (int l = 0; l < adjacency.length ; l++)	{
						if (result[l].size() > 0) {
							return new Component2(result,l);
						}
					}
				}
			}
		}
		
	// no more Strongly Connected Components
	return null;
	}
	
	/**
	 * Rows below s stay empty and edges into nodes below s are dropped; in the sample with s=3,
	 * row 4 keeps {5,6} and row 2 is empty.
	 */
	private void buildSubGraph(int s) {
		subGraph = new int[adjacency.length][0];
		for (int i = s; i < subGraph.length; i++) {
			Vector list = new Vector();
			for (int j = 0; j < adjacency[i].length; j++) {
				if (adjacency[i][j] >= s) {
					list.add(new Integer(adjacency[i][j]));
				}
			}
			if (list.size() > 0) {
				subGraph[i] = new int[list.size()];
				for (int j = 0; j < list.size(); j++) {
					Integer node = (Integer)list.get(j);
					subGraph[i][j] = node.intValue();
				}
			}
		}
	}
	

 	
	/**
	 * subGraph.length exceeds every node index, so the first member seen sets the minimum; the
	 * result is null when components is empty.
	 */
	private Vector lowestComponent() {
		int node = subGraph.length;
		Vector result = null;
		for (int i = 0; i < components.size(); i++) {
			Vector component = (Vector) components.get(i);
			for (int j = 0; j < component.size(); j++) {
				Integer currentNode = (Integer) component.get(j);
				if (currentNode.intValue() < node) {
					result = component;
					node = currentNode.intValue();
				}
			}
		}
		return result;
	}
	
	/**
	 * Nodes outside the component get empty lists, and a null component gives a null result.
	 */
	private Vector[] restrictToComponent(Vector component) {
		Vector[] result = null;
		if (component != null) {
			result = new Vector[subGraph.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new Vector();
			}
			for (int i = 0; i < component.size(); i++) {
				int node = ((Integer) component.get(i)).intValue();
				for (int j = 0; j < subGraph[node].length; j++) {
					int adjacentNode = subGraph[node][j];
					if (component.contains(new Integer(adjacentNode))) {
						result[node].add(new Integer(adjacentNode));
					}
				}
			}
		}
		return result;
	}
	
	private void strongConnect(int v) {
	    counter++;
		lowLink[v] = counter;
		index[v] = counter;
		visited[v] = true;
		stack.add(new Integer(v));
		Integer w = null;
		
		// search Circuit
		for (int i = 0; i < subGraph[v].length; i++) {
			int node = subGraph[v][i];
			if (!visited[node]) {
				strongConnect(node);
				lowLink[v] = Math.min(lowLink[v],lowLink[node]);
			} else if ((index[node] < index[v]) && (stack.contains(new Integer(node)))) {
			  lowLink[v] = Math.min(lowLink[v],index[node]);
		  	}
		}
		
		// lowLink equal to index marks v as the root of a component; popping stops at v because
		// every node above it on the stack has a larger index.
		if ((lowLink[v] == index[v]) && (stack.size() > 0)) {
			int index = -1; 
			Vector component = new Vector();
			do {
				w = (Integer) stack.get(stack.size()-1);
				stack.remove(stack.size()-1);
				component.add(new Integer(w.intValue()));
			} while (this.index[w.intValue()] > this.index[v]);
			// Single nodes are dropped, so a lone node with a self-loop forms no component.
			if (component.size() > 1) {
				components.add(component);
			}
		}
  }
	
// sample
public static void main(String[] args) {
	// These edges tie 0, 1, 2, 6, 7 and 8 into one component and 3, 4 and 5 into another, with 4→6
	// leading out of it; node 9 has no edges.
	boolean[][] adjacency = new boolean[10][];
	for (int i = 0; i < 10; i++) {
		adjacency[i] = new boolean[10];
	}
	adjacency[0][1] = true;
	adjacency[1][2] = true;
	adjacency[2][0] = true;
    adjacency[2][6] = true;	
	adjacency[3][4] = true;
	adjacency[4][5] = true;
	adjacency[4][6] = true;
	adjacency[5][3] = true;
	adjacency[6][7] = true;
	adjacency[7][8] = true;
	adjacency[8][6] = true;
	adjacency[6][1] = true;
	int[][] adjacencyLists = AdjacencyLists.toAdjacencyLists(adjacency);
   
  StronglyConnectedComponents sccs = new StronglyConnectedComponents(adjacencyLists);
	
	for (int i = 0;i < adjacencyLists.length; i++) {
		System.out.print("i: " + i + "\n");
		if (sccs.nextComponent(i) != null) {
			Vector[] t = sccs.nextComponent(i).getComponents();
			for (int j = i; j < t.length; j++) {			
				if (t[j].size() > 0) {
					System.out.print("j: " + j);
					for (int u = 0; u < t[j].size(); u++) {
						System.out.print(" _" + t[j].get(u).toString());
					}
					System.out.print("\n");
				}
			}
			System.out.print("\n");
		}
	}
	
  }

}
