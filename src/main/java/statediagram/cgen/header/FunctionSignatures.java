package statediagram.cgen.header;

import codegen.CodegenConfig;
import statediagram.generator.CodeTemplate;
import statediagram.model.Vertex;

/**
 * Utility class with functions related to signatures for C.
 * Contains variant of function signatures and utility functions for header file
 */
public class FunctionSignatures {

	HeaderGenerator generator;
	
	FunctionSignatures( HeaderGenerator h) {
		generator=h;
	}
	
    /**
     * Returns the parameter list for event handler functions to be used in the header file (prototype).
     * @param upperCaseSmName The name of the state machine (converted to upper case for data structures).
     * @param m Code template for the parameter name.
     * @return String with the parameters, "void" if there are none.
     */
    public String handlerParamList( String upperCaseSmName, CodeTemplate m ) {
      CodegenConfig config = CodegenConfig.getInstance();

        String line="";
        
        // The three has* checks are mutually exclusive, so exactly one branch or the void case
        // applies.
        if (hasInstanceDataOnly()) {

            // An empty user type means the generated instance type named after the machine is used
            // instead.
            String typeName=config.getHsmUserDefinedParameter();
            if (typeName.length()==0) {
                line = upperCaseSmName.toUpperCase()+"_INSTANCEDATA_T *"+m.getHelperBlock();            
            } else {
                 line = typeName+"* userInstanceVar";
            }
        } else if (hasUserDataOnly()) {
            String typeName=CodegenConfig.getInstance().getHsmUserDefinedEventParameter();
            if (typeName.length()==0) {
                // Two spaces separate type and name in the generated text.
                line = upperCaseSmName.toUpperCase()+"_EVENT_T  "+m.getAccessor(upperCaseSmName);            
            } else {
                line = typeName+ " *userData";
            }
        }  else if (hasBothDataParams()) {
            String typeName=config.getHsmUserDefinedParameter();
            if (typeName.length()==0) {
                line = upperCaseSmName.toUpperCase()+"_INSTANCEDATA_T *"+m.getHelperBlock();            
            } else {
                 line = typeName+"* userInstanceVar";
            }
            String eventTypeName=CodegenConfig.getInstance().getHsmUserDefinedEventParameter();
            if (eventTypeName.length()==0) {
                line = line+ ", "+upperCaseSmName.toUpperCase()+"_EVENT_T  "+m.getAccessor(upperCaseSmName);            
            } else {
                line = line+", "+eventTypeName+ " *userData";
            }
        } else { // no parameters
          line="void";
        }	

        return line;
    }
    
    /**
     * Both instance data pointer and event data pointer for the handler functions
     */
    protected boolean hasBothDataParams() {
      CodegenConfig config = CodegenConfig.getInstance();
      return (  config.isHsmFunctionWithEventParameter() && (config.isHsmFunctionWithInstanceParameters()) );
    }

    /**
     * The handler functions has only an event parameter.
     */
    protected boolean hasUserDataOnly() {
      CodegenConfig config = CodegenConfig.getInstance();
      return ( (config.isHsmFunctionWithEventParameter() && (!config.isHsmFunctionWithInstanceParameters())));    
    }

    /**
     * The handler functions has only an instance data pointer for the parameter list.
     */
    protected boolean hasInstanceDataOnly() {
      CodegenConfig config = CodegenConfig.getInstance();
      return ( (config.isHsmFunctionWithInstanceParameters() && (!config.isHsmFunctionWithEventParameter())));
    }

    /** Get the name (including suffix Entry) for an entry action for
     * the state whose name is given.
    */
    protected String entryFunctionName( Vertex node ) {
      return (node.getName().toLowerCase()+"Entry");
    }

    /**
     * Parameter declaration to be included as parameter in function calls.
     * @param upperCaseSmName Name of the state machine (converted to upper case).
     * @param m Code template with the exact parameter name.
     * @param writable true if the parameter is writable, false if write access is not allowed.
     * @param voidArgument true if "void" should be generated when no instance pointer is used
     * @return The parameter
     */
    public String instanceParamDecl( String upperCaseSmName, CodeTemplate m, boolean writable, boolean voidArgument ) {
      CodegenConfig config = CodegenConfig.getInstance();

        String accessor=null; // Result String
        if (config.isUseInstancePointer()) { // Most common 
        	// The pointer itself is always const; writable only decides whether the pointed-to
        	// data is const.
        	accessor = ((writable)?"":"const ")+upperCaseSmName.toUpperCase()+"_INSTANCEDATA_T * const "+m.getHelperBlock(); 
        } else {
            // Without an instance pointer the result is "void" for a declaration or empty for a
            // call argument list.
            if (voidArgument) accessor="void";
            else
            	accessor="";                 
        }
        return accessor;
    }

}
