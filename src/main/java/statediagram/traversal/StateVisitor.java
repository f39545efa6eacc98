/*
 * StateCollector calls this once per reached state and does not use the result.
 */
package statediagram.traversal;

import codegen.CodegenException;
import statediagram.model.Vertex;

public interface StateVisitor {
    boolean visitState(Vertex state) throws CodegenException;
}
