package statediagram.simulator.json;

/*
Edges:
-tipStr(ep) draws ends of an edge depending on style (dir)

-dir is a style:  "none", "forward", "back", "both"
-op: a set of drawing operations for a particular edge (see below)

 */
public class Edge {
}
