package statediagram.analysis;

import java.io.FileWriter;

import statediagram.model.DiagramModel;

/**
 * Allows to generate a print output about the composite state transition table.
 */
public interface StateTableWriter {
	/**
	 * Creates a state-composite table and writes its output to file.
	 *
	 * @param inputFileName - name of input statechart
	 * @param out - writer passed in by the caller
	 * @param m - diagram model
	 * @param layout - table-layout
	 */
	public abstract void				write(String inputFileName, FileWriter out,
			DiagramModel m, StateTableWriterBase.StateTableLayout layout)
			throws Exception;
}
