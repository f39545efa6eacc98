package statediagram.cgen.header;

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

public class CodeContext implements CodeTemplate {

  /**
   * Used here only to produce indentation and line-separator text for getFieldAccessor and
   * getFieldName.
   */
  RouteContext writer;

  public CodeContext() {
    writer = new RouteContext();
  }

  @Override
  public String getTransitionLabel(Vertex from, DiagramModel d) {
    return "case " + from.getQualifiedName() + ":";
  }

  @Override
  public String getExitCode(Vertex fromState) {
    String docCode = "";

    // Emits the state's do action plus a newline; a null vertex, or a vertex without a do action,
    // yields an empty string.
    if (((fromState) != null) && (fromState).hasDoAction()) {
      docCode = (fromState).getDoAction() + "\n";
    }

    return docCode;
  }

  @Override
  public String getEntryCode(Vertex fromState) {
    String docCode = "";
    // Emits the exit action the same way; null or no exit action gives "".
    if (((fromState) != null) && (fromState).hasExitAction()) {
      docCode = (fromState).getExitAction() + "\n";
    }
    return docCode;
  }

  @Override
  public String getStateDeclaration(Vertex state) {
    String docCode = "";
    // Emits the entry action the same way; null or no entry action gives "".
    if (((state) != null) && (state).hasEntryAction()) {
      docCode = (state).getEntryAction() + "\n";
    }
    return docCode;
  }

  @Override
  public String getTransitionCondition(Vertex from, DiagramModel d) {
    // getTransitionLabel ignores the model argument, so passing null still yields the same "case
    // <qualified name>:" text.
    return getTransitionLabel(from, null);
  }

  @Override
  public String getTransitionCode(Transition t, String module, PathSimulator gen) {
    String code = null;

    // Returns null when tracing is off, so callers must handle null. In pointer mode with
    // guarded-event index 3 this gives "TraceEvent(instanceVar->inst_id, 3U);".
    if (CodegenConfig.getInstance().isTraceEnabled()) {
      code = "TraceEvent(" + formatActionCall(CopyMode.NONE)
          + "inst_id, "
          + gen.indexOfGuardedEvent(t, module) + "U);";
    }
    return code;
  }

  @Override
  public String getIndentation(int level) {
    String code = null;

    // Same trace call shape, with the given level as the number; null when tracing is off.
    if (CodegenConfig.getInstance().isTraceEnabled()) {
      code = "TraceEvent(" + formatActionCall(CopyMode.NONE)
          + "inst_id, " + level + "U);";
    }
    return code;
  }

  @Override
  public String getLineSeparator() {
    return CodegenConfig.getInstance().isUseInstancePointer() ? "->" : ".";
  }

  @Override
  public String getPrefixedName(String module) {
    // The trailing space lets getTypedName append the variable name directly, e.g. module "foo"
    // gives "FOO_EV_CONSUMED_FLAG_T evConsumed = <suffix>;".
    return module.toUpperCase() + "_EV_CONSUMED_FLAG_T ";
  }

  @Override
  public String getTypedName(String module, TypeMapper typeMapper) {
    return getPrefixedName(module) + "evConsumed = "
        + typeMapper.getTypeSuffix() + ";";
  }

  @Override
  public String getSuffixedName(String module) {
    return "";
  }

  @Override
  public String getPrivateName(String module) {
    return "break; " + getEndMarker() + " end of case " + module + " "
        + getIncludeBlock();
  }

  @Override
  public String getEdgeGuard(String module, SubState sub) {
    String guard = "";
    // Builds a parameter list that ends with ")", so the caller supplies the function name and
    // "(". For module "m" with instance parameters and no user parameter, the result is "const
    // M_INSTANCEDATA_T * const instanceVar, M_INSTANCEDATA_T *instanceVarCopy, M_EVENT_T msg)".
    if (CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters()) {
      if (CodegenConfig.getInstance().hasHsmUserDefinedParameter()) {

        guard += CodegenConfig.getInstance().getHsmUserDefinedParameter()
            + "* const userInstanceVar, ";
        guard += module.toUpperCase() + "_INSTANCEDATA_T *" + getHelperBlock()
            + "Copy, ";
      } else {
        guard += "const " + module.toUpperCase() + "_INSTANCEDATA_T * const "
            + getHelperBlock() + ", " + module.toUpperCase()
            + "_INSTANCEDATA_T *" + getHelperBlock() + "Copy, ";
      }
    } else {
      guard += module.toUpperCase() + "_INSTANCEDATA_T *" + getHelperBlock()
          + "Copy, ";
    }

    // An empty user event parameter selects the generated event enum type; otherwise a pointer to
    // the user type named userData is declared.
    String accessor = CodegenConfig.getInstance().getHsmUserDefinedEventParameter();

    if (accessor.length() == 0) {

      guard += module.toUpperCase() + "_EVENT_T " + getAccessor(module) + ")";
    } else {
      guard += accessor + " *userData)";
    }

    return guard;
  }

  @Override
  public String getEdgeGuardNegated(String module, SubState sub, boolean asPointer) {
    String guard = "";

    // Emits arguments in the same order as getEdgeGuard. With asPointer true, the copy is already
    // a pointer, so no "&" is prefixed; the branch without instance parameters always takes the
    // copy's address.
    String pointer = "&";

    if (asPointer) {
      pointer = "";
    }

    if (CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters()) {
      if (CodegenConfig.getInstance().hasHsmUserDefinedParameter()) {
        String symName = CodegenConfig.getInstance().getHsmUserDefinedParameter()
            + "";

        guard += "userInstanceVar, ";
        guard += pointer + getHelperBlock() + "Copy, ";

      } else {
        guard += getHelperBlock() + ", ";
        guard += pointer + getHelperBlock() + "Copy, ";
      }
    } else {
      guard += "&" + getHelperBlock() + "Copy, ";
    }
    String accessor = CodegenConfig.getInstance().getHsmUserDefinedEventParameter();
    if (accessor.length() == 0) {
      guard += getAccessor(module);
    } else {

      guard += "userData";
    }

    return guard;
  }

  @Override
  public String formatAssignment(String variable, String assnValue, String module) {
    // For module "m" in pointer mode this gives "mValidationHandler(x, v, instanceVar->inst_id);".
    return module + "ValidationHandler(" + variable + ", " + assnValue + ", "
        + formatActionCall(CopyMode.NONE)
        + "inst_id);";
  }

  @Override
  public String getEndMarker() {
    return "/*";
  }

  @Override
  public String getStartMarker() {
    return " ";
  }

  @Override
  public String getIncludeBlock() {
    return " */";
  }

  @Override
  public String getClassHeader() {
    return "";
  }

  @Override
  public String getClassFooter() {
    return "";
  }

  @Override
  public String getFileFooter() {
    return "static ";
  }

  @Override
  public String getQuotedString(String string) {
    return string;
  }

  @Override
  public String getIndentUnit() {
    return "";
  }

  @Override
  public String formatActionCall(CopyMode type) {
    // Four outcomes, each depending on pointer mode: AMPERSAND_COPY gives "(&instanceVarCopy)->"
    // or "instanceVarCopy."; NONE gives "instanceVar->" or "instanceVar."; any other mode, such as
    // COPY, gives "instanceVarCopy->" or "instanceVarCopy.".
    if (type.equals(CopyMode.AMPERSAND_COPY)) {
      if (CodegenConfig.getInstance().isUseInstancePointer()) {
        return "(&" + getHelperBlock()
            + "Copy)->";
      } else {
        return getHelperBlock()
            + "Copy" + ".";
      }
    } else {
      if (type.equals(CopyMode.NONE)) {
        if (CodegenConfig.getInstance().isUseInstancePointer()) {
          return getHelperBlock() + "->";
        } else {
          return getHelperBlock() + ".";
        }
      } else if (CodegenConfig.getInstance().isUseInstancePointer()) {
        return getHelperBlock()
            + "Copy->";
      } else {
        return getHelperBlock() + "Copy" + ".";
      }
    }

  }

  @Override
  public String getHelperBlock() {
    String r = "instanceVar";
    // The base name must be non-empty because charAt(0) is read; base name "oven" gives
    // "instanceVarOven".
    if (CodegenConfig.getInstance().isPrefixInstanceVarWithMachineName()) {
      String machine = CodegenConfig.getInstance().getBaseName();

      r += Character.toUpperCase(machine.charAt(0)) + machine.substring(1);
    }
    return r;
  }

  @Override
  public String formatActionStatement(CopyMode type) {
    // For example, "instanceVar->stateVar" in pointer mode with CopyMode.NONE.
    return formatActionCall(type) + getStateVarName();
  }

  @Override
  public String getStateChangeCode(Vertex from, Vertex to, Transition t) {
    return null;
  }

  @Override
  public String getFieldAccessor(String module) {
    // Opens the function body. The local instance pointer setup appears only when a user parameter
    // is configured and instance parameters are enabled. That is the getEdgeGuard branch where
    // userInstanceVar, not instanceVar, is the parameter.
    String code = "" + "{";

    if (CodegenConfig.getInstance().getHsmUserDefinedParameter().length() != 0) {
      if (CodegenConfig.getInstance().isHsmFunctionWithInstanceParameters()) {
        code += writer.lineSeparator();
        code += writer.indentation(1) + module.toUpperCase()
            + "_INSTANCEDATA_T *" + getHelperBlock()
            + "; /* ptr to instance data */" + writer.lineSeparator();
        code += writer.indentation(1) + "/* Set instance var once */" + writer.lineSeparator();
        code += writer.indentation(1) + getHelperBlock() + "=&(userInstanceVar->"
            + getHelperBlock() + ");" + writer.lineSeparator();
        code += writer.lineSeparator();
      }
    }

    return code;
  }

  @Override
  public String getBodySeparator() {
    return "}";
  }

  @Override
  public String getAccessor(String module) {
    // Compared case-insensitively with "yes"; a missing property is null, which never equals
    // "yes", so "msg" is returned.
    if ("yes".equalsIgnoreCase(CodegenConfig.getInstance().getConfig().getProperty("PrefixMsgWithMachineName"))) {
      return module + "Msg";
    } else {
      return "msg";
    }
  }

  @Override
  public CopyMode resolveActionType(DiagramModel d, Vertex from, boolean asCopy) {
    // Without sibling states, the instance is accessed directly; otherwise the copy is used, by
    // value or by address depending on asCopy.
    if (!d.hasSiblingStates()) {
      return CopyMode.NONE;
    }
    if (asCopy) {
      return CopyMode.COPY;
    }
    return CopyMode.AMPERSAND_COPY;

  }

  @Override
  public String getBoolLiteral(boolean hasArgs) {
    // Only pointer mode passes the instance name as an argument; the comma is added when further
    // arguments follow.
    if (CodegenConfig.getInstance().isUseInstancePointer()) {
      String str = "";
      str = getHelperBlock();
      if (hasArgs) {
        str += ",";
      }
      return str;
    } else {
      return "";
    }

  }

  @Override
  public String escapeIdentifier(String name) {
    // The name is appended directly after the state variable, e.g. "switch
    // (instanceVar->stateVarX) {".
    return "switch (" + formatActionStatement(CopyMode.NONE) + name
        + ") {";
  }

  @Override
  public String getStateVarName() {
    return "stateVar";
  }

  @Override
  public String getFieldName(String machineName) {
    // Closes the switch started by escapeIdentifier. A configured machine-name text is placed in
    // the default arm at indent 2; otherwise a placeholder comment is used.
    String code = "" + writer.indentation(1) + "default:\n";

    String str = CodegenConfig.getInstance().getMachineName();
    if (str != null) {
      code += writer.indentText(str, 2, false) + "\n";
    } else {
      code += writer.indentation(2) + getEndMarker() + " Intentionally left blank"
          + getIncludeBlock() + "\n";
    }
    code += writer.indentation(1) + "break;\n";
    code += "} " + getEndMarker() + " end switch " + machineName
        + getIncludeBlock();
    return code;
  }

  @Override
  public String getRouteStatement(DiagramModel d, SubState sub, String machineName) {
    // getIndentUnit returns "", so it adds nothing here; sub-state models pass asPointer true,
    // which leaves "&" off the copy argument.
    return "evConsumed |= " + getIndentUnit() + machineName
        + sub.getRegionName() + "("
        + getEdgeGuardNegated(machineName, sub, (d instanceof SubState))
        + ");";
  }
}
