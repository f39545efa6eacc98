package statediagram.cgen.header;

import java.util.Scanner;

import text.CodeIndenter;
import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.generator.LineFormatter;
import statediagram.generator.RouteContext;

/**
 * Implementation of LineFormatter for C code generators.
 */
public class CodeFormatter implements LineFormatter {

    CodeIndenter indenter = new RouteContext();
    CodeTemplate naming;

    public CodeFormatter( CodeTemplate naming ){
        super();
        this.naming=naming;
    }

    /**
     * Return the next line of the transition code as an if-case.
     * The first line opens the selection, the last line closes it.
     * This call returns the code in one cell in the current transition table row.
     * 
     * @param text Current contents of transition action cell (multiple lines separated by "\n").
     * @param lineNo The number of this line within the cell
     * @param lines The number of lines in the cell
     * @param guarded true if the transition is guarded (applies to last line only).
     * @param hasDefault true if the corresponding transition row contains a default entry (applies to last line only)
     * @return The contents of one cell as if-case syntax  
     */
    @Override
    public String formatLine( String text, int lineNo, int lines, boolean guarded, boolean hasDefault) {
        // An empty cell produces no code at all, regardless of the other flags.
        if (lines==0) return ""; 
        // Line 0 always opens the selection, even if lines is 1, so the closing brace comes from a
        // later call with lineNo equal to lines.
        if (lineNo==0) { // first line
            return "if("+text+"){";
        }
        // Non-short-circuit & is harmless here since both operands are plain booleans. A guarded
        // row ends in an else branch so events not matched by any guard still reach a handler.
        if ((lineNo==lines)&guarded) { // last line, one more selection line needed
            String tmp="}else{\n";

            // A configured handler block replaces the placeholder comment and is indented one
            // level inside the else.
            String blockText=CodegenConfig.getInstance().getUnknownEventHandler();
            if (blockText==null) {
            	tmp += indenter.indentation(1) + naming.getEndMarker()+" Intentionally left blank"+naming.getIncludeBlock()+"\n";
            } else {
            	tmp += indenter.indentText(blockText, 1, false)+"\n";
            }
            return  tmp+ "} "+naming.getEndMarker()+"end of event selection"+naming.getIncludeBlock();
        } else if ((lineNo==lines)&&(!guarded)) { // last line, and unguarded
        	return "} "+naming.getEndMarker()+"end of event selection"+naming.getIncludeBlock();
        }
        
        // An empty condition on a middle line becomes a bare else, so it must be the last
        // condition before the closing line.
        if (text.length()==0) return "}else{"; 
        // normal line
        return ("}else if("+text+"){");
    } 

    /**
     * Build the condition for a transition. In HSM mode the guard is returned
     * unchanged, otherwise the event variable is compared with the guard value.
     * @param guard is the guard expression
     * @param useHSM indicate whether the model is generated as HSM.
     * @param flag is the name used for the event variable and event type
     */
    @Override
    public String formatFlagged( String guard, boolean useHSM, String flag) {
        // In HSM mode the guard is already a full condition and is emitted unchanged.
        if (useHSM) { // HSM
            return guard;
        }
        // NOT HSM
        if (CodegenConfig.getInstance().getHsmUserDefinedEventParameter().length()==0)
        	return naming.getAccessor(flag)+"==("+flag.toUpperCase()+"_EVENT_T)"+ guard;
        // User defined parameter is used for events. Same user defined event parameter is used for HSM and non HSM 
		return CodegenConfig.getInstance().getHsmUserDefinedEventParameter().length()>0?"userData->"+naming.getAccessor(flag)+"==("+flag.toUpperCase()+"_EVENT_T)"+ guard:naming.getAccessor(flag)+"==("+flag.toUpperCase()+"_EVENT_T)"+ guard;
    }


    /**
     * Replace a leading guard function indication by the route separator
     * and the guard/action function separator.
     */
    @Override
    public String indentLine( String text ){
        StringBuffer buf = new StringBuffer(text);
        
        String funcSignature=null;
        funcSignature=CodegenConfig.getInstance().getTransitionGuardFunctionIndication();


        // Only a prefix at the very start of the text is recognised; the separators are inserted
        // in reverse so the route separator ends up first.
        if (text.startsWith(funcSignature)) {
        	buf.delete(0, funcSignature.length());
        	buf.insert(0,CodegenConfig.getInstance().getTransitionGuardActionFunctionSeparator() );
            buf.insert(0,indenter.getPrefix());
        }  
        return buf.toString();
    }


    /** Write transitions action strings line by line. 
     * Lines marked as function calls are prefixed with the route separator.
     */
    @Override
    public String quoteLine( String text ){
        StringBuffer tmp = new StringBuffer();
        // Recognize extended syntax flag for function call
        String funcSignature=null;
        funcSignature=CodegenConfig.getInstance().getTransitionActionFunctionIndication();
                                   
        Scanner scannerText = new Scanner(text);
        while ( scannerText.hasNextLine() ) {
            String nextLine = scannerText.nextLine();
            // Each line is handled on its own and always ends in a newline, including the last
            // one.
            if (nextLine.startsWith(funcSignature)) {
            	nextLine = nextLine.substring(funcSignature.length(),nextLine.length())+"\n";

            	tmp.append(indenter.getPrefix()+ CodegenConfig.getInstance().getTransitionGuardActionFunctionSeparator()+nextLine );
            } else {
                tmp.append(nextLine+"\n");            
            }
        }
        if (scannerText!=null) scannerText.close();
        
        return tmp.toString();
    }
}
