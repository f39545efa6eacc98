/*
 * Supplies the Python text fragments the state-machine generator splices into its output, such as
 * the state-variable name, branch headers that test a vertex against its container's state
 * variable, quoted names and optional trace calls. getTransitionLabel opens an if-chain and
 * getTransitionCondition continues it with elif, so the label must come first for each chain.
 * formatActionStatement yields "self.stateVar", which PythonRouteWriter joins with a destination
 * suffix to build its tests. Trace output depends on the trace flag in CodegenConfig at the moment
 * of each call.
 */
package statediagram.python;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator.CopyMode;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.simulator.PathSimulator;

public class PythonCodeTemplate implements CodeTemplate{

	/**
	 * Used here only to supply the line separator that follows each emitted action.
	 */
	RouteContext writer = new RouteContext();
	
	@Override
	public String getClassHeader() {
		return "";		
	}

	@Override
	public String getClassFooter() {
		return "";
	}


	@Override
	public String getTypedName(String aName, TypeMapper tm) {
		return null;
	}


	@Override
	public String getFieldName(String aName) {
		return "";
	}

	@Override
	public String getPrivateName(String aName) {
		return "";
	}

	@Override
	public String getSuffixedName(String aName) {
		return null;
	}

	@Override
	public String getStateVarName() {
		
		// This is the base name; vertices outside the root container read a variable formed by
		// appending the container's qualified name to it.
		return "stateVar";
	}

	@Override
	public String getFieldAccessor(String aName) {
		return null;
	}

	@Override
	public String getPrefixedName(String aName) {
		return "";
	}

	@Override
	public String getAccessor(String aAddition) {

		return "event";
	}

	@Override
	public String getTransitionLabel(Vertex aVertex, DiagramModel aModel) {
		String fmt="";
		String condition="";
		String statevarname;
		// States held directly by the container named "root" share the bare state variable, while
		// any other container gets its own suffixed variable, so each nesting level keeps its
		// current state separately.
		if ("root".equals(aVertex.getContainer().getName()))
		{
			statevarname=getStateVarName();
		}
		else
		{
			statevarname=getStateVarName()+aVertex.getContainer().getQualifiedName();	
		}
	    
	    // A final vertex gets a pass statement on the header line, which gives the Python branch a
	    // body even when no transition code follows it.
	    if (aVertex.isFinal())
	    {
	    	condition = "pass # pass automatically added";
	    }
	    
		// Example: a root-level vertex with qualified name Idle yields if self.stateVar == "Idle":
		// and a final one adds the pass text after the colon.
		fmt="if self."+statevarname+" == \""+ aVertex.getQualifiedName() +"\": " + condition;
		return fmt;
	}

	@Override
	public String getTransitionCondition(Vertex aVertex, DiagramModel aModel) {
		String fmt="";
		String condition="";
		String statevarname;
		if ("root".equals(aVertex.getContainer().getName()))
		{
			statevarname=getStateVarName();
		}
		else
		{
			statevarname=getStateVarName()+aVertex.getContainer().getQualifiedName();	
		}
	    
	    if (aVertex.isFinal())
	    {
	    	condition = "pass # pass automatically added";
	    }
	    
		// Built the same way as getTransitionLabel but starts with elif, so it only forms valid
		// Python after an if header produced for the same state variable.
		fmt="elif self."+statevarname+" == \""+ aVertex.getQualifiedName() +"\": " + condition;
		return fmt;
	}

	@Override
	public String formatAssignment(String aTarget, String aValue, String additionalVar) {
		return "#validation not supported";
	}

	@Override
	public String getStartMarker() {
		return "";
	}

	@Override
	public String getEndMarker() {
		// Together with getIncludeBlock this wraps header text in triple quotes, so lines such as
		// the generated-from notice become Python string literals rather than code.
		return "'''";
	}

	@Override
	public String getIncludeBlock() {
		return "'''";
	}

	@Override
	public String getHelperBlock() {
		return null;
	}

	@Override
	public String formatActionStatement(CopyMode aActionType) {
		// The CopyMode is ignored; callers append a suffix so the result names either the root
		// variable or a container's variable.
		return "self."+this.getStateVarName();
	}

	@Override
	public String formatActionCall(CopyMode aActionType) {
		return "";
	}

	@Override
	public String getStateDeclaration(Vertex stateAction) {
		String ont = "";
		// A null vertex, or one without the requested action, yields an empty string; otherwise
		// the action text is followed by the line separator so the next statement starts on its
		// own line.
		if (stateAction != null)
		{
			if (stateAction.hasEntryAction())
			{
				ont = stateAction.getEntryAction()+writer.lineSeparator();
			}
		}
		return ont;
	}

	@Override
	public String getEntryCode(Vertex stateAction) {
		String ont = "";
		if (stateAction != null)
		{
			if (stateAction.hasExitAction())
			{
				ont = stateAction.getExitAction()+writer.lineSeparator();
			}
		}
		return ont;
	}

	@Override
	public String getExitCode(Vertex stateAction) {
		String ont = "";
		if (stateAction != null)
		{
			if (stateAction.hasDoAction())
			{
				ont = stateAction.getDoAction()+writer.lineSeparator();
			}
		}
		return ont;
	}

	@Override
	public String getStateChangeCode(Vertex fromState, Vertex toState, Transition mytransition) {
		return null;
	}

	@Override
	public String getQuotedString(String aName) {
		// The name is wrapped as given, for example Idle becomes "Idle".
		return "\""+aName+"\"";
		
	}

	@Override
	public String getEdgeGuard(String cond, SubState owningState) {
		return null;
	}

	@Override
	public String getEdgeGuardNegated(String cond, SubState owningState, boolean negate) {
		return null;
	}

	@Override
	public String getTransitionCode(Transition mytransition, String aUniquearg, PathSimulator aSimulator) {
		
		// Without tracing the result is null. A null unique argument is treated as empty; event EV
		// with argument 2 yields TraceEvent("EV[2]"); and with no argument TraceEvent("EV");.
		if (CodegenConfig.getInstance().isTraceEnabled())
		{
			if (aUniquearg==null)
				aUniquearg="";
			if (aUniquearg.length()!=0)
			{
				return "TraceEvent(\""+mytransition.getEvent()+"["+aUniquearg+"]\");";
			}
			else
			{
				return "TraceEvent(\""+mytransition.getEvent()+"\");";
			}
		}
		return null;
	}

	@Override
	public String getRouteStatement(DiagramModel aModel, SubState aOwningState, String aDest) {
		return null;
	}

	@Override
	public String getIndentation(int aI) {

		// With tracing on, the number is traced, for example 3 gives TraceEvent("3");, and with
		// tracing off the result is null.
		if (CodegenConfig.getInstance().isTraceEnabled())
		{
			return "TraceEvent(\""+aI+"\");";
		}
		return null;	}

	@Override
	public String getLineSeparator() {

		return "";
	}

	@Override
	public String getBodySeparator() {
		return null;
	}

	@Override
	public String getBoolLiteral(boolean aState) {
		return "";
	}

	@Override
	public String getIndentUnit() {
		return "self.";
	}

	@Override
	public CopyMode resolveActionType(DiagramModel aModel, Vertex aState, boolean forceEnabled) {
		return null;
	}

	@Override
	public String getFileFooter() {

		return "";
	}

	@Override
	public String escapeIdentifier(String identifier) {
		return "";
	}

}
