/*
 * Builds the lines of a Java if / else if chain that selects on the incoming event, choosing each
 * line's shape from its position index. An optional final else holds only a comment. formatFlagged
 * builds event comparisons, taking comment markers and the message accessor from the given
 * CodeTemplate.
 */
package statediagram.java;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;
import text.CodeIndenter;

/**
 * Utility methods that generate the Java event selection statements.
 * The generated code may include default lines i.e.
 * else{... Intentionally left blank }
 * 
 *
 */
public class JavaLineFormatter implements LineFormatter{

    CodeIndenter writer = new RouteContext(); //default tab writer
    CodeTemplate style;
    
    public JavaLineFormatter(CodeTemplate style){
    	this.style=style;
    }

	@Override
	public String indentLine(String line) {
		return line;
	}

	@Override
	public String formatLine(String prefixedState, int index, int targetLineIndex, boolean endElseBlock,boolean isLastRoute) {

		// A target index of 0 yields an empty string for every index; isLastRoute is never read.
		if (targetLineIndex == 0) { 
			return ""; // return nothing
		}

		if (index == 0) { 
			return "if("+prefixedState+"){";
		}
		
		// At the last index the chain is closed, optionally after an else containing only an
		// "Intentionally left blank" comment.
		if(index == targetLineIndex) {
			if(endElseBlock) {
				return "}"+"else{"+"\n" + writer.indentation(1)+ style.getEndMarker()+" Intentionally left blank"+ style.getIncludeBlock()+"\n"+"} "+style.getEndMarker()+"end of event selection"+style.getIncludeBlock();
			} else {
				return "}"+" "+style.getEndMarker()+"end of event selection"+style.getIncludeBlock();
			}
		}
		
		// An empty condition becomes a plain else branch.
		if ( prefixedState.length() == 0 ) {
			return "}"+"else{";
		}

		// else presume it's the }else if
		return "}"+"else if("+prefixedState+"){";
	}

	@Override
	public String quoteLine(String line) {
		return line;
	}

	@Override
	public String formatFlagged(String expression, boolean isExpression, String toFlag) {
		String format;
		if ( isExpression ) {
			format = expression;
		}
		else {
			
			
			// With enums enabled the event gets the "Events." prefix, e.g. "msg==Events.LINE";
			// otherwise the bare name, e.g. "msg==LINE".
			if ( CodegenConfig.getInstance().isUseJavaEnums() ) { 
				format = style.getAccessor(toFlag)+"=="+"Events."+expression; // msg == LINE
			}
			else {
					format = style.getAccessor(toFlag)+"=="+expression; // msg == LINE
			}
		}
		return format;
	}
}
