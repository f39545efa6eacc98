/*
 * Supplies C/C++ snippets for the evConsumed flag: an opening test that it is still zero, an
 * assignment that marks an event as consumed, a closing brace and the zero initial value. When the
 * standard-library option is on, the numbers are cast to the configured return/process-event type.
 */
package statediagram.cppgen;

import codegen.CodegenConfig;
import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

/**
 * Implementation-class for consumed-code generator strategy, provides
 * generator-based implementation of type-mapping for consumed-code w.r.t.
 * conditions and actions (C/C++).
 */
public class CppConsumedGenerator implements TypeMapper {
        /** Represents the consumed bool variable */
        public static final String CONSUMED_VAR = "evConsumed";

        /** @see TypeMapper#getDefaultValue() */
	@Override
	public String								getDefaultValue()
	{
		if (CodegenConfig.getInstance().isUseStdLibrary()) {
			return "if(" + CONSUMED_VAR + "==static_cast<" +
				CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(0)" + "){";
		} else {
			return "if(" + CONSUMED_VAR + "==0){";
		}
	}

        /** @see TypeMapper#getTypeNameFor(Transition) */
	@Override
	public String getTypeNameFor(Transition t)
	{
		if (CodegenConfig.getInstance().isUseStdLibrary()) {
			// Transitions that are not conditions set the flag to 1 and condition transitions set
			// it to 16, so generated code can tell the two apart.
			if (!t.isCondition()) {
				return CONSUMED_VAR + "=static_cast<" +
					CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(1U);";
			} else {
				return CONSUMED_VAR + "=static_cast<" + CodegenConfig.getInstance().
					getReturnAndProcessEventType() + ">(16U);";
			}
		} else {
			if (!t.isCondition()) {
				return CONSUMED_VAR + "=1U;";
			} else {
				return CONSUMED_VAR + "=16U;";
			}
		}
	}

        /** @see TypeMapper#getTypePrefix()  */
	@Override
	public String getTypePrefix()
	{
		// Closes the block that getDefaultValue opens.
		return "}";
	}

        /** @see TypeMapper#getTypeSuffix() */
	@Override
	public String								getTypeSuffix()
	{
		return "0U";
	}
}
