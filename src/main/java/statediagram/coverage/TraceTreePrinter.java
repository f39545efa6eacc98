/*
 * Prints a TraceStep tree as numbered, indented lines, each child shown as a step from its parent
 * under the child's event, with names resolved through the diagram model.
 */
package statediagram.coverage;

import statediagram.model.DiagramModel;

/**
 * Supports the generation of coverage documentation.
 *
 */
public class TraceTreePrinter {
	private TraceStep root;
	private DiagramModel model;
	/**
	 * Line number for output; not reset between print calls.
	 */
	int counter = 0;
	public TraceTreePrinter(TraceStep root, DiagramModel c) {
		this.root = root;
		this.model = c;
	}

	public TraceStep getRoot() {
		return root;
	}

	public void addChild(TraceStep parent, TraceStep child) {
		parent.children.add(child);
	}

	public void print() {
		System.out.println(counter++ + ": " + indent(0) + root.resolveName(model));
		printChildren(root, 1);
	}

	/**
	 * Recurses depth-first, indenting one level deeper per generation.
	 */
	private void printChildren(TraceStep parent, int level) {
		for (TraceStep child : parent.children) {

			System.out.println(counter++ + ": " + indent(level)  +"From '" + parent.resolveName(model)  + 
					"' taking event " + child.getEvent() + " ending in '" + child.resolveName(model) + "'");
			if (!child.children.isEmpty()) {
				printChildren(child, level + 1);
			}
		}
	}
	private String indent(int level) {
		String result = "";
		for (int i = 0; i < level; ++i) {
			result  += "  ";
		}
		return result;
	}

}
