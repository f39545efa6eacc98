/*
 * Picks the per-language implementations of CodeTemplate, LineFormatter, TypeMapper and
 * RouteWriter, plus an indent width, from the language set in the CodegenConfig singleton. Every
 * creator tests the same language field in the same if/else order and falls back to the CX classes
 * for any value it does not list. Line formatters are built around a template from
 * createCodeTemplate. Route writers receive a RouteContext and a CodeTemplate that the caller
 * passes in, so a caller usually creates the template first and then reuses it.
 */
package statediagram.generator;

import codegen.CodegenConfig;
import statediagram.cgen.header.BranchEmitter;
import statediagram.cgen.header.CodeContext;
import statediagram.cgen.header.CodeFormatter;
import statediagram.cgen.header.EventConsumedCode;
import statediagram.conditions.ConditionBranchEmitter;
import statediagram.conditions.EventConsumedWriter;
import statediagram.conditions.RustEventSelector;
import statediagram.conditions.RustTemplates;
import statediagram.cppgen.CppConsumedGenerator;
import statediagram.cppgen.CppEventSelectGenerator;
import statediagram.cppgen.CppIfElseGenerator;
import statediagram.cppgen.CppSwitchGenerator;
import statediagram.codegen.style.CSharpCodeTemplate;
import statediagram.codegen.style.CSharpLineFormatter;
import statediagram.codegen.style.CSharpRouteWriter;
import statediagram.codegen.style.CSharpTypeMapper;
import statediagram.java.JavaEventTemplates;
import statediagram.java.JavaLineFormatter;
import statediagram.java.JavaRouteWriter;
import statediagram.java.JavaTemplates;
import statediagram.lua.LuaCodeTemplate;
import statediagram.lua.LuaLineFormatter;
import statediagram.lua.LuaRouteWriter;
import statediagram.lua.LuaTypeMapper;
import statediagram.python.PythonCodeTemplate;
import statediagram.python.PythonLineFormatter;
import statediagram.python.PythonRouteWriter;
import statediagram.python.PythonTypeMapper;
import statediagram.swift.SwiftEvConsumedBuilder;
import statediagram.swift.SwiftEventBranchBuilder;
import statediagram.swift.SwiftStateCaseBuilder;
import statediagram.swift.SwiftSyntax;

public class GeneratorFactory {
    /**
     * Read once when the factory is constructed, so this instance never sees a language changed in
     * the config afterwards; a new factory is needed to pick up the change.
     */
    CodegenConfig.Language language = CodegenConfig.getInstance().getLanguage();

    /**
     * Returns a new template on each call. Only the Rust template receives actionPrefix; every
     * other branch drops it.
     */
    public CodeTemplate createCodeTemplate(String actionPrefix) {
        CodeTemplate emitter = null;
        // Comparing enum constants with == is sufficient because each constant is a single
        // instance, and a null language simply matches no branch.
        if (language == CodegenConfig.Language.CX) {
            emitter = new CodeContext();
        } else if (language == CodegenConfig.Language.JAVA) {
            emitter = new JavaTemplates();
        } else if (language == CodegenConfig.Language.CPPX) {
            emitter = new CppSwitchGenerator();
        } else if (language == CodegenConfig.Language.CSHARP) {
            emitter = new CSharpCodeTemplate();
        } else if (language == CodegenConfig.Language.SWIFT) {
            emitter = new SwiftSyntax();
        } else if (language == CodegenConfig.Language.PYTHON) {
            emitter = new PythonCodeTemplate();
        } else if (language == CodegenConfig.Language.LUA) {
            emitter = new LuaCodeTemplate();
        } else if (language == CodegenConfig.Language.RUST) {
            emitter = new RustTemplates(actionPrefix);
        } else {
            // Any language not matched above, including a null value, gets the same CodeContext as
            // CX.
            emitter = new CodeContext();
        }
        return emitter;
    }

    /**
     * Each branch calls createCodeTemplate again, so the formatter owns a fresh template rather
     * than one the caller already holds. For Rust, actionPrefix flows through to that template.
     */
    public LineFormatter createLineFormatter(String actionPrefix) {
        LineFormatter lineFormatter = null;
        if (language == CodegenConfig.Language.CX) {
            lineFormatter = new CodeFormatter(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.JAVA) {
            lineFormatter = new JavaLineFormatter(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.CPPX) {
            lineFormatter = new CppEventSelectGenerator(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.CSHARP) {
            lineFormatter = new CSharpLineFormatter(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.SWIFT) {
            lineFormatter = new SwiftEventBranchBuilder(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.PYTHON) {
            lineFormatter = new PythonLineFormatter(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.LUA) {
            lineFormatter = new LuaLineFormatter(createCodeTemplate(actionPrefix));
        } else if (language == CodegenConfig.Language.RUST) {
            lineFormatter = new RustEventSelector(createCodeTemplate(actionPrefix));
        } else {
            lineFormatter = new CodeFormatter(createCodeTemplate(actionPrefix));
        }
        return lineFormatter;
    }

    /**
     * Takes no arguments, unlike the other creators. The fallback for an unlisted language is
     * EventConsumedCode, the same class as the CX branch.
     */
    public TypeMapper createTypeMapper() {
        TypeMapper typeMapper = null;
        if (language == CodegenConfig.Language.CX) {
            typeMapper = new EventConsumedCode();
        } else if (language == CodegenConfig.Language.JAVA) {
            typeMapper = new JavaEventTemplates();
        } else if (language == CodegenConfig.Language.CPPX) {
            typeMapper = new CppConsumedGenerator();
        } else if (language == CodegenConfig.Language.CSHARP) {
            typeMapper = new CSharpTypeMapper();
        } else if (language == CodegenConfig.Language.SWIFT) {
            typeMapper = new SwiftEvConsumedBuilder();
        } else if (language == CodegenConfig.Language.PYTHON) {
            typeMapper = new PythonTypeMapper();
        } else if (language == CodegenConfig.Language.LUA) {
            typeMapper = new LuaTypeMapper();
        } else if (language == CodegenConfig.Language.RUST) {
            typeMapper = new EventConsumedWriter();
        } else {
            typeMapper = new EventConsumedCode();
        }
        return typeMapper;
    }

    /**
     * Package-private, unlike the other creators. The same context and emitter are passed
     * unchanged to whichever writer is chosen, so the caller decides whether the template matches
     * the configured language.
     */
    RouteWriter createRouteWriter(RouteContext context, CodeTemplate emitter) {
        RouteWriter routeWriter = null;
        if (language == CodegenConfig.Language.CX) {
            routeWriter = new BranchEmitter(context, emitter);
        } else if (language == CodegenConfig.Language.JAVA) {
            routeWriter = new JavaRouteWriter(context, emitter);
        } else if (language == CodegenConfig.Language.CPPX) {
            routeWriter = new CppIfElseGenerator(context, emitter);
        } else if (language == CodegenConfig.Language.CSHARP) {
            routeWriter = new CSharpRouteWriter(context, emitter);
        } else if (language == CodegenConfig.Language.SWIFT) {
            routeWriter = new SwiftStateCaseBuilder(context, emitter);
        } else if (language == CodegenConfig.Language.PYTHON) {
            routeWriter = new PythonRouteWriter(context, emitter);
        } else if (language == CodegenConfig.Language.LUA) {
            routeWriter = new LuaRouteWriter(context, emitter);
        } else if (language == CodegenConfig.Language.RUST) {
            routeWriter = new ConditionBranchEmitter(context, emitter);
        } else {
            routeWriter = new BranchEmitter(context, emitter);
        }
        return routeWriter;
    }

    /**
     * Python gets 1 and every other language gets 2, including languages with no explicit branch;
     * for example, a Lua factory returns 2.
     */
    int getIndentWidth() {
        if (language == CodegenConfig.Language.PYTHON) {
            return 1;
        }
        return 2;
    }

}
