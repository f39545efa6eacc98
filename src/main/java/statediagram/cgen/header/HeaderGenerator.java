package statediagram.cgen.header;

import java.io.FileWriter;

import codegen.CodegenException;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;

/**
 * Top level code generator to generate C code including
 * .h and .c. The .h contains macro definitions and function
 * declarations. The .c file contains the functions to be executed.
 */
public class HeaderGenerator extends StateMachineCodeGenerator {

    /**
     * Create a generator for the given state machine.
     * @param model model of the current state machine in flattened form (top level).
     * @param name Name of the statemachine (not restricted to C syntax, e.g. ThePlayer?).
     */
    public HeaderGenerator( DiagramModel model, String name) {
        super(  model, name );
    }


    /**
     * Generate code for the statemachine from a StateGraph.
     * The statemachine and other flags are in CodegenConfig.
     * @param smName Name of the statemachine (not restricted to C syntax, e.g. ThePlayer?).
     */
    public void generate( String smName, FileWriter source, FileWriter debugHeader, FileWriter datatable, FileWriter header, String fileName, DiagramModel model ) throws CodegenException {
    	
        new MachineSourceWriter( this ).writeSource( smName, source, fileName, model );
        
        new DebugHeaderWriter( this ).writeDebugHeader( smName, debugHeader, fileName, model );

        new DataTableWriter( this ).writeHeader( smName, datatable, fileName, model );
        
        new CHeaderGenerator ( this ).writeHeader( smName, header, fileName, model);
 
    }
    
    /**
     * Generate the validation source and header files for the statemachine.
     * The statemachine and other flags are in CodegenConfig.
     * @param smName Name of the statemachine (not restricted to C syntax, e.g. ThePlayer?).
     */
    public void generateSourceAndHeader( String smName, FileWriter source, FileWriter header,  String fileName, DiagramModel v ){
                
        // One writer instance produces both files, the source before the header.
        ValidationWriter vw  = new  ValidationWriter( this );
        
        vw.writeValidateSourceFile(smName, source, fileName, v);
        
        vw.writeValidateHeaderFile( smName, header, fileName );
    }

    /**
     * Debug output is reported as enabled exactly when inEntryRegion is set.
     */
    public boolean isDebugEnabled() {
      return (inEntryRegion);
    }

}
