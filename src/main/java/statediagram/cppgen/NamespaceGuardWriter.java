package statediagram.cppgen;

import codegen.CodegenConfig;
import statediagram.generator.RouteContext;

public class NamespaceGuardWriter {

	/** The detected nesting depth of the configured C++ namespace(s). */
	private int namespaceDepth;

	public NamespaceGuardWriter() {
		namespaceDepth = 0;
		// With no namespace configured the depth stays 0, so closeNamespace writes no braces.
		if (CodegenConfig.getInstance().getNamespace().length() != 0) {
			// Depth is one more than the count of the word "namespace" in the configured text; for
			// example "a { namespace b" gives 1 + 1 = 2 closing braces.
			namespaceDepth = countOccurrences(CodegenConfig.getInstance().getNamespace(), "namespace");
			namespaceDepth++;
		}
	}

	/**
	 * Returns the number of non-overlapping occurrences of {@code token} in {@code data}.
	 *
	 * @param data  the string to search in
	 * @param token the substring to count
	 * @return the count of non-overlapping occurrences; 0 if either argument is empty
	 */
	private int countOccurrences(String data, String token) {
		if (data.isEmpty() || token.isEmpty()) {
			return 0;
		}
		int count = 0;
		int i = 0;
		// The search resumes after each match, so overlapping matches are not counted: "aaaa" with
		// token "aa" gives 2.
		while ((i = data.indexOf(token, i)) != -1) {
			count++;
			i += token.length();
		}
		return count;
	}

	/**
	 * Writes the opening {@code #ifndef}/{@code #define} include-guard block for a header
	 * file.  The guard identifier is built from the configured prefix and {@code fileName}.
	 * If underline include protection is enabled, leading and trailing underscores are added.
	 *
	 * @param context  the {@link RouteContext} to write lines into
	 * @param fileName the base class name used to form the guard token
	 */
	public void writeIncludeGuardStart(RouteContext context, String fileName) {
		String protectHeaderPrefixString = CodegenConfig.getInstance().getProtectHeaderPrefixString();
		if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
			context.writeLine("#ifndef __" + protectHeaderPrefixString + fileName + "_H__");
			context.writeLine("#define __" + protectHeaderPrefixString + fileName + "_H__");
		} else {
			context.writeLine("#ifndef " + protectHeaderPrefixString + fileName + "_H");
			context.writeLine("#define " + protectHeaderPrefixString + fileName + "_H");
		}
	}

	/**
	 * Builds and returns the namespace-qualified suffix string that is appended to include
	 * guard tokens.  The {@code "namespace"} keywords and spaces are removed from the
	 * namespace string, braces and colons are replaced by underscores, and the result is
	 * upper-cased.  Returns an empty string when no namespace is configured or when the
	 * namespace is not to be included in the header protection.
	 *
	 * @return an upper-case, sanitised namespace guard suffix, e.g. {@code "_MY_APP"}
	 */
	public String namespaceGuardSuffix() {
		// Both conditions must hold; an empty namespace yields no suffix even when the flag is
		// set.
		if (CodegenConfig.getInstance().getNamespace().length() != 0 && CodegenConfig.getInstance().isIncludeNamespaceInHeaderProtection()) {
			String ns = new String(CodegenConfig.getInstance().getNamespace());
			// Keywords and spaces are removed before braces and colons become underscores; for
			// example "a::b" becomes "_A__B".
			ns = ns.replace("namespace", "");
			ns = ns.replace(" ", "");
			ns = ns.replace("{", "_");
			ns = ns.replace(":", "_");
			return "_" + ns.toUpperCase();
		} else
			return "";
	}

	/**
	 * Writes the opening namespace block and increments {@code layer}.
	 * Does nothing if no namespace is configured.
	 *
	 * @param context the {@link RouteContext} to write lines into
	 * @param layer   the current brace-depth counter
	 * @return the incremented {@code layer} value (same as input if no namespace)
	 */
	public int openNamespace(RouteContext context, int layer) {
		if (CodegenConfig.getInstance().getNamespace().length() != 0) {
			context.writeLine("");
			context.writeLine("namespace " + CodegenConfig.getInstance().getNamespace() + " {");
			context.writeLine("");
			// Only one layer is added, however many nested namespaces the configured text opens.
			layer++;
		}
		return layer;
	}

	/**
	 * Returns the parameter list to use for methods without arguments.
	 * Returns {@code ""} when redundant void arguments are not to be used,
	 * or {@code "void"} otherwise.
	 *
	 * @return empty string or {@code "void"}
	 */
	public String voidReturnType() {
		if (CodegenConfig.getInstance().isNotUseRedundantVoidArgument()){
			return "";
		}else{
			return "void";
		}
	}

	/**
	 * Writes closing braces for each detected namespace level and decrements {@code layer}.
	 * Does nothing if no namespace is configured.
	 *
	 * @param context the {@link RouteContext} to write lines into
	 * @param layer   the current brace-depth counter
	 * @return the decremented {@code layer} value (same as input if no namespace)
	 */
	public int closeNamespace(RouteContext context, int layer) {
		if (CodegenConfig.getInstance().getNamespace().length() != 0) {
			context.writeLine("");
			// One brace is written per detected level, on one line, before the trailing namespace
			// comment.
			for (int i = 0; i < namespaceDepth; i++) {
				context.writeRaw("}");
			}
			context.writeLine(" //namespace " + CodegenConfig.getInstance().getNamespace());
			context.writeLine("");
			// Only one layer is removed, which matches the single increment in openNamespace.
			layer--;
		}
		return layer;
	}
}
