/*
 * Converts a boolean adjacency matrix into one array per node listing the target indexes in
 * ascending order; a row with no true entries becomes a zero-length array.
 */
package statediagram.cycles;

import java.util.Vector;

public class AdjacencyLists {

	public AdjacencyLists() {		
	}
	
	public static int[][] toAdjacencyLists(boolean[][] adjacency) {
		int[][] result = new int[adjacency.length][];
		
		for (int i = 0;i < adjacency.length; i++) {
			Vector vector = new Vector();
			for (int j = 0;j < adjacency[i].length; j++) {
				if (adjacency[i][j]) {
					vector.add(new Integer(j));
				}
			}
			result[i] = new int[vector.size()];
			for (int u = 0;u < vector.size();u++) {
				Integer j = (Integer)vector.get(u);
				result[i][u] = j.intValue();
			}
		}
		
		return result;
	}
}
