/*
 * Keeps coverage nodes both as a tree under the root and in a flat list used to find parents by
 * id, and renders the tree to standard output as numbered indented text or as a Graphviz DOT
 * digraph.
 */
package statediagram.coverage;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the state tree generated during path analysis.
 * Is being used to generate the coverage documentation.
 *
 */
public class CoverageTree {
	private CoverageNode root;
	/**
	 * Never reset, so a repeated printTree call keeps counting from where the last one stopped.
	 */
	int lineCounter = 0;
	List<CoverageNode> allNodes =new ArrayList<CoverageNode>();
	public CoverageTree(CoverageNode root) {
		this.root = root;
		allNodes.add(root);
	}
	public CoverageNode getRoot() {
		return root;
	}
	/**
	 * Attaches the node under every stored node whose id equals parentNode, and stores it even
	 * when none matches, leaving it unreachable from the root.
	 */
	public void addNode(int parentNode, CoverageNode node) {
		for (CoverageNode p : allNodes) {
			if (p.getId() == parentNode) {
				p.addChild(node);
			}
		}
		allNodes.add(node);
	}

	public void printTree() {
		System.out.println(lineCounter++ + ": " + indent(0) + root.toString());
		printChildren(root, 1);
	}

	private void printChildren(CoverageNode parent, int level) {
		for (CoverageNode  child : parent.getChildren()) {

			System.out.printf(lineCounter++ + ": " + indent(level)  +"From '" + parent.toString()  + 
					"' taking event " + child.getEvent() + " ending in '" + child.toString() + "'" + "\n");
			if (!child.getChildren().isEmpty()) {
				printChildren(child, level + 1);
			}
		}
	}
	/**
	 * Two spaces per level, e.g. level 2 gives four spaces.
	 */
	private String indent(int level) {
		String result = "";
		for (int i = 0; i < level; ++i) {
			result  += "  ";
		}
		return result;
	}

	public void toDot() {
		StringBuffer sb = new StringBuffer();
		sb.append("digraph G{\n");
		sb.append("\tstyle=\"rounded\";\n");
		appendNodeDeclaration(sb, root);
		appendEdges(sb,root);
		sb.append("}");
		System.out.println(sb.toString());
	}

	/**
	 * Declares a rounded record node named by its numeric id and labelled with the state set.
	 */
	private void appendNodeDeclaration(StringBuffer sb, CoverageNode elem) {
		sb
		.append(elem.getId()  + "[bgcolor=transparent, shape=record, style=rounded, label=<{" + elem.getState() + "| }>];\n");
	}
	private void appendEdges(StringBuffer sb, CoverageNode parent) {
		for (CoverageNode child : parent.getChildren()) {
			appendNodeDeclaration(sb, child);
			sb
			.append(parent.getId() + "->" + child.getId() +
					" [label=\"" + child.getEvent() + "\"];\n");

			if (!child.getChildren().isEmpty()) {
				appendEdges(sb, child);
			}
		}

	}

}
