/*
 * Declares a state-diagram reader that loads a file or an XML element and then exposes the built
 * chart, transitions, settings and header fields; BaseParser implements every method except
 * parseElement.
 */
package statediagram.parser;

import java.util.List;

import org.jdom2.Element;

import codegen.CodegenException;
import statediagram.model.StateChart;
import statediagram.model.Transition;
import statediagram.settings.Settings;

public interface IdentifierSanitizer {
	public abstract void parseFile(final String inputFile) throws CodegenException;
	public abstract void parseElement(final Element stateElement) throws CodegenException;
	public abstract StateChart getStateMachine();
	public abstract List<Transition> getTransitions();
	public abstract String getId();
	public abstract String getName();
	public abstract Settings getOptions();
	public abstract String getAlias();
	public abstract String getStereotype();
	public abstract String getNote();
	public abstract HeaderInfo getInfo();
}
