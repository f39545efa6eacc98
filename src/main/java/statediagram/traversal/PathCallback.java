/*
 * PathExplorer calls this once per step. Returning false queues the new executor for expansion,
 * while returning true stops that branch.
 */
package statediagram.traversal;

import codegen.CodegenException;
import statediagram.model.DiagramModel;
import statediagram.timer.StateChartExecutor;
import statediagram.timer.StateSet;

public interface PathCallback {
    boolean visitStep(StateChartExecutor chartExec, StateSet beforeSet, StateSet afterSet,
                   String path, int exitCode, DiagramModel model) throws CodegenException;

}
