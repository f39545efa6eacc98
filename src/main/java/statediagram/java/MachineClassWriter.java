package statediagram.java;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.model.DiagramModel;
import statediagram.model.StateChart;
import statediagram.model.Vertex;

public class MachineClassWriter extends StateMachineCodeGenerator {

    JavaTemplates styleHelper = new JavaTemplates();

    public MachineClassWriter(DiagramModel model, String machineName){
        super(model,machineName);
    }

    public void generate(String logicalName,FileWriter writer0,String srcFileName,DiagramModel model) throws CodegenException {
    	
        writer = writer0;
        sourceName = srcFileName;

        int baseIndent = 0;
        
        String version = CodegenConfig.getInstance().getVersion(); // append to heading docu
        RouteContext codeIndenter = new RouteContext();
        codeIndenter.setWriter(writer);
        RouteContext.setPrefix(logicalName);
        
         
        
        String namespace = CodegenConfig.getInstance().getNamespace();
        if ( namespace.length()!=0 ) {
        	codeIndenter.writeLine(namespace);
        	codeIndenter.writeLine("");
        }
        
        writeCopyright(codeIndenter,this.styleHelper);
       
        codeIndenter.writeLine(styleHelper.getEndMarker()+" This file is generated from "+srcFileName+ " - do not edit manually " + styleHelper.getIncludeBlock());
        codeIndenter.writeLine(styleHelper.getEndMarker()+" Generated on: "+CodegenConfig.getInstance().getFileHeaderDate()+ version+ " */\n\n");
        
        if(model.hasNote()){ // write to  0 indent assuming we start writing at 0 indent
            codeIndenter.writeLine(model.getNote());
        }
    
        // now write the state handler
        writeMachineClass(codeIndenter,baseIndent,model); 
        
        String msg = "";
        
        if (CodegenConfig.getInstance().isUseEventObject()) {
        	// I<logical name>Event is the event interface's name
        	msg = "I"+logicalName+"Event "+"evObj";
        } else {
	        if (CodegenConfig.getInstance().isUseJavaEnums() ) {
	            msg = "Events msg";
	        } else {
	        	msg = "int msg";
	        }
        }
        
        codeIndenter.writeLine("");
        codeIndenter.writeLine("");
        
        // PROCESS EVENT method
        codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"public "+ "int " + "processEvent("+msg+"){");
        codeIndenter.writeLine("");
        String retDecl = codeIndenter.indentation(baseIndent+2);
        codeIndenter.writeLine(retDecl+"int evConsumed = 0;");

        codeIndenter.writeLine("");    
        
        codeIndenter.writeLine(
        	codeIndenter.indentText(CodegenConfig.getInstance().getConfig().getProperty("AdditionalLocalMachineVars"),2,false)
   		);

        codeIndenter.writeLine("");
        
        codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"if(m_initialized==false) return 0;");
        
        codeIndenter.writeLine("");
        
        if(model.hasDescription()){
        		codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"/* action code */");
        		codeIndenter.writeLine(codeIndenter.indentText(model.getDescription(), baseIndent+2, false)); // add indentation
        		codeIndenter.writeLine("");
        }   	
        
        writeStateFunction(codeIndenter,srcFileName,2, model);

        if(model.hasName()){
            String postActionCode = model.getName();
        	codeIndenter.writeLine("");
            String str = codeIndenter.indentation(1)+"/* Post Action Code */";
            codeIndenter.writeLine(str);
            codeIndenter.writeRaw(codeIndenter.indentText(postActionCode, 1, false));
            codeIndenter.writeLine("");    	
        }	
    	    
        codeIndenter.writeLine(retDecl+"return evConsumed;");
        codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"}");
        codeIndenter.writeLine("}");
    }

    private String declareStateVars(String machineName, Vertex src, DiagramModel model) {
        String str = "";
        List<Vertex> states = model.getRoot().getChildren(src, false);
        for(Vertex target : states){
            // we obviously ignore leaf states and choice states
            if(target.getChildren().isEmpty()){
                continue;
            }
            String var = this.styleHelper.getClassFooter()+ " " + this.styleHelper.getStateVarName() + target.getName();
            
            str += var+";\n";
            str += this.declareStateVars(machineName,target,model);
        }
        return str;
    }
    
    
    
    private String changeToStateMethods(String machineName, Vertex src, RouteContext codeIndenter, DiagramModel model){
        String str = "";
        List<Vertex> states = model.getRoot().getChildren(src, false);

        for(Vertex target : states){
            // we obviously ignore leaf states and choice states
            if(target.getChildren().isEmpty()){
                continue;
            }
            // we generate code: protected void <machine>ChangeToState<name>(<type> state){stateVar<name> = state;}
            String method = "protected void " + machineName.toLowerCase()+"ChangeToState"+target.getName()+"(" +this.styleHelper.getClassFooter()+ " state){\n";
            
        	method += codeIndenter.indentation(1)+ "stateVar"+target.getName()+" = state;\n";
            method += "}\n\n";
            str += method;
            str += this.changeToStateMethods(machineName,target,codeIndenter,model);
        }
        
        return str;

    	
    }
    
    private void writeMachineClass(RouteContext codeIndenter,int baseIndent,DiagramModel model){


        StateChart uml = model.getRoot();
        
        List states = uml.getVisibleStates();
        CodegenConfig.getInstance().getBaseClassStates();
        
        boolean hasBaseClassDerivedMachines = CodegenConfig.getInstance().getBaseClassMachine().isEmpty() == false;

        try{
            codeIndenter.writeLine("");
            String machineDeclaration;

            if ( hasBaseClassDerivedMachines  ) {
            	
                machineDeclaration = codeIndenter.indentation(baseIndent)+"public class "+machineName+" "+"extends "+CodegenConfig.getInstance().getBaseClassMachine();
                codeIndenter.writeLine(machineDeclaration);
                
            }
            else {
                machineDeclaration = codeIndenter.indentation(baseIndent)+"public class "+machineName;
                codeIndenter.writeLine(machineDeclaration);
            }
             
	        codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"{");
	        codeIndenter.writeLine("");
                baseIndent +=1;
            
            if ( CodegenConfig.getInstance().isUseJavaEnums() ) {
                this.writeStatesEnum(codeIndenter,baseIndent,states);
                this.writeEventsEnum(codeIndenter,baseIndent,model);
            } else {
            	
            	// write public static final int CoolingOffSub = 0; etc.
            	// and __UNKNOWN_STATE__ as last identifier + 1
                this.writeStateIntConstants(codeIndenter,baseIndent,states);
                this.writeStateConstants(codeIndenter,baseIndent,model);
            }
                
            codeIndenter.writeLine("");
            
            // generate flag if initialized: protected boolean m_initialized=false;
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"// flag if initialized");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"protected boolean m_initialized=false;");
            
            codeIndenter.writeLine("");
            
            String str = codeIndenter.indentation(baseIndent)+this.styleHelper.getClassFooter()+ " " + this.styleHelper.getStateVarName() + ";";
            codeIndenter.writeLine(str);
            
            
            // generate the state variables of the composite states
            codeIndenter.writeRaw(codeIndenter.indentText(
        			this.declareStateVars(machineName, uml.getRoot(),model),1,false));
            
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"// State handler class default ctor");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"public "+machineName+"()");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"{");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"}");
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"/* Helper(s) to reset history */");
            codeIndenter.writeRaw(codeIndenter.indentText(this.resetHistoryMethods(machineName,uml.getRoot(),model),baseIndent,false));
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"/* Helper to get innermost active state id */");
            codeIndenter.writeLine(codeIndenter.indentText(this.innermostStateMethod(machineName,baseIndent,codeIndenter,model),baseIndent,false));
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"// Helper(s) to find out if the machine is in a certain state");
            
            states = model.getRoot().getVisibleStates();
            Iterator iter = states.iterator();
            while ( iter.hasNext() ) {
                Vertex state = (Vertex)iter.next();
                if(state.isInitial()){ // can never query if we're in an initial state
                    continue;
                }
                
                // collect the path of states leading to this state
                List<Vertex> path = new ArrayList<Vertex>();
                model.getRoot().collectPath(state, path);
                String query = "public boolean isIn"+state.getName()+"(){return ((";
                for(int i=0;i < path.size()-1  ;i++){ // skip the last path element
                    
                	String stateVar = this.styleHelper.getStateVarName();
                	if(path.get(i).getContainer()!=model.getRoot().getRoot()){
                		stateVar += path.get(i).getContainer().getName();
                	}
                	query += "("+stateVar+"== "+ this.styleHelper.getClassHeader() + path.get(i).getName()+")";
                
                    if(i<path.size()-2){
                		query+="&&"; // not for the last element
                    }	
                    
                }
                query +=") ? (true) : (false));}";
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+query);
            }

            codeIndenter.writeLine("");
            codeIndenter.writeLine("");
            
            if ( CodegenConfig.getInstance().isTraceEnabled() ) {

                // write the ability to override the tracing
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"// overwrite method to add own trace code");
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"protected void "+ machineName + "TraceEvent(int evt)" + "{");
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+" System.out.println(\"Trace Event: \" + traceEvents[evt]);");
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"}");
                codeIndenter.writeLine("");

                List<String> eventNames = getSimulator().getEventNames();
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"public String[] traceEvents={");
                int i=0;
                for ( ; i<=eventNames.size()-2; i++ ) {
                    codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"\""+eventNames.get(i)+"\",");
                }
                if (!eventNames.isEmpty())
                    codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"\""+eventNames.get(i)+"\"");
                codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"};");
                codeIndenter.writeLine("");
                codeIndenter.writeLine("");
            }
 
            codeIndenter.writeLine("");
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"// Reinitialize the state machine");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"public void reInitialize(){");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"m_initialized=false;");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"initialize();");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"}");
            codeIndenter.writeLine("");
            
            // Write the initialize method switching to the default states
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"public void initialize(){");
            
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"if(m_initialized==false){");
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"m_initialized=true;");
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"// Set state vars to default states");
            
            str = this.styleHelper.getStateVarName()+ " = " + this.styleHelper.getClassHeader()+model.resolveChoice(model.getRoot().getRoot()).getName()+"; /* set init state of top state */\n";
            codeIndenter.writeLine(codeIndenter.indentText(str + this.initHistoryStates(machineName,uml.getRoot(),model), baseIndent+2, false));
            codeIndenter.writeLine("");
            
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+2)+"//call on entry code of default states");

            // generate the appropriate entry code...
            codeIndenter.writeLine( codeIndenter.indentText(this.buildEntryCode(uml.getRoot(),model,0),baseIndent+2,false) );
            codeIndenter.writeLine("");

            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"}");
            codeIndenter.writeLine("");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"}");
            codeIndenter.writeLine("");
            
            
            
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"protected void "+machineName.toLowerCase()+"ChangeToState(" +this.styleHelper.getClassFooter()+ " state){");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent+1)+"stateVar=state;");
            codeIndenter.writeLine(codeIndenter.indentation(baseIndent)+"}");
            codeIndenter.writeLine("");
            
            
            
            
            codeIndenter.writeRaw(codeIndenter.indentText(this.changeToStateMethods(machineName,uml.getRoot(),codeIndenter,model),baseIndent,false));
            codeIndenter.writeLine("");
        }
        catch(Exception ex){
            System.out.println("Internal error creating the machine class. Please create a bug report.");
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    
    
    private String innermostStateMethod(
    		String machineName, 
    		int indentLevel, 
    		RouteContext codeIndenter, 
    		DiagramModel model ) {
    	
        StringBuffer method = new StringBuffer();
        
        List innerStates = model.getRoot().getLeafStates();
        innerStates = sortStates(innerStates,model);
        method.append( "public " );
        if ( CodegenConfig.getInstance().isUseJavaEnums() ) {
            method.append( "States" ); // return type of enum States
        } else {
            method.append( "int" ); // return type int
        }
        method.append(" getInnermostActiveState() {" + "\n");
        boolean isFirst = true;
        boolean doIndentElse = false;
        int index = innerStates.size()-1;
        int cnt = innerStates.size();
        while ( cnt > 0 ) {

            if ( !isFirst && index>=0 ) {
                doIndentElse = true;
            }

            String text = ((Vertex)innerStates.get(index)).getName();
            if ( isFirst ) {
                isFirst = false;
                method.append( codeIndenter.indentation(indentLevel) + "if(" + "isIn" + text + "()" +"){" );
                method.append("\n");
                if ( CodegenConfig.getInstance().isUseJavaEnums() ) {
                    method.append( codeIndenter.indentation(indentLevel+1) + "return" + " " + "States." +text+";"  );
                } else {
                    method.append( codeIndenter.indentation(indentLevel+1) + "return" + " " + text+";" );
                }
                method.append("\n");
            }
            else if ( doIndentElse ) {
                method.append( codeIndenter.indentation(indentLevel) + "}else if(" + "isIn" + text + "()" +"){" );
                method.append("\n");
                if ( CodegenConfig.getInstance().isUseJavaEnums() ) {
                    method.append( codeIndenter.indentation(indentLevel+1) + "return" + " " + "States." +text+";"  );
                } else {
                    method.append( codeIndenter.indentation(indentLevel+1) +"return" + " " + text+";" );
                }
                method.append("\n");
            }
            
            // decrement the counter since we have written either an if or an else branch
            cnt--;index--;
        }
        method.append( codeIndenter.indentation(indentLevel) + "}else{" );
        method.append("\n");
        if ( CodegenConfig.getInstance().isUseJavaEnums() ) {
            method.append( codeIndenter.indentation(indentLevel+1) + "return States.__UNKNOWN_STATE__;" );
        }
        else{
        	method.append( codeIndenter.indentation(indentLevel+1) + "return __UNKNOWN_STATE__;" );
        }
        method.append("\n");
        method.append( codeIndenter.indentation(indentLevel) + "}" + "\n");

        method.append("}");
        return method.toString();
    }

    private void writeStateConstants(RouteContext codeIndenter,int indent,DiagramModel model){

        Set<String> events = this.collectEventNames(model);
        String enumInt= "";
        int i=0;
    	
    	boolean add_default_identifier = true;
    	
        for(String evKey : events){
            if(evKey.compareTo(this.machineName.toUpperCase()+"_NO_MSG")==0){
            	add_default_identifier = false;
            }
        	
            enumInt="public static final int "+evKey+" = "+(i++)+";";
        	
            codeIndenter.writeLine(codeIndenter.indentation(indent)+enumInt);
        }
        // add the default event
        if(add_default_identifier == true){
	        enumInt="public static final int "+this.machineName.toUpperCase()+"_NO_MSG = "+i+";";
	        codeIndenter.writeLine(codeIndenter.indentation(indent)+enumInt);
        }
        codeIndenter.writeLine(codeIndenter.indentation(indent)+"\n");
    }

    private void writeStateIntConstants(RouteContext codeIndenter,int indent,List<Vertex> states){

    	
    	String stateConstant="";
        int i=0;
        for(Vertex state : states){
            if(state.getName()==null){
                continue;
            }
            stateConstant="public static final int "+state.getName()+" = "+(i++)+";";
            codeIndenter.writeLine(codeIndenter.indentation(indent)+stateConstant);
        }
        
        stateConstant="public static final int __UNKNOWN_STATE__ = "+i+";";
        codeIndenter.writeLine(codeIndenter.indentation(indent)+stateConstant);
        codeIndenter.writeLine("\n");
    }
    
    private void writeEventsEnum(RouteContext codeIndenter,int indent,DiagramModel model){

        Set<String> events = this.collectEventNames(model);
        String enumInt= "";
    	
    	boolean add_default_identifier = true;
    	
        codeIndenter.writeLine(codeIndenter.indentation(indent)+"public enum Events  {");
        for(Iterator iter = events.iterator();iter.hasNext();){
            String str = (String)iter.next();
        
            if(str.compareTo(this.machineName.toUpperCase()+"_NO_MSG")==0){
            	add_default_identifier = false;
            }
        	
            enumInt= str + ",";
        	
            codeIndenter.writeLine(codeIndenter.indentation(indent+1)+enumInt);
        }
        // add the default event
        if(add_default_identifier == true){
        	enumInt=this.machineName.toUpperCase()+"_NO_MSG"; // add no comma at the end
        	
            codeIndenter.writeLine(codeIndenter.indentation(indent+1)+enumInt);
        }
        codeIndenter.writeLine(codeIndenter.indentation(indent)+"}"+"\n");
    }

    private void writeStatesEnum(RouteContext codeIndenter,int indent,List<Vertex> states){

        String enumInt= "";
        
        codeIndenter.writeLine(codeIndenter.indentation(indent)+"public enum States {");
        
        for(Iterator iter = states.iterator();iter.hasNext();){
            Vertex state = (Vertex)iter.next();
            if(state.getName()==null){
                continue;
            }
            enumInt=state.getName()+",";
            codeIndenter.writeLine(codeIndenter.indentation(indent+1)+enumInt);
        }
        
        // add Unknown
        codeIndenter.writeLine(codeIndenter.indentation(indent+1)+"__UNKNOWN_STATE__");
        codeIndenter.writeLine(codeIndenter.indentation(indent)+"}");
        codeIndenter.writeLine("");
    }
        
    /**
     * Helper method to generate default initialization code such as stateVarRoom = States.OFF;
     */
    private String initHistoryStates(String modelName,Vertex source,DiagramModel model) throws CodegenException {
        String str = "";
        List<Vertex>  states = model.getRoot().getChildren(source, false);
        for(Vertex target : states){
            // we obviously ignore leaf states and choice states
            if(target.getChildren().isEmpty()){
                continue;
            }
            Vertex initialSource = model.resolveChoice(target);
            str += this.styleHelper.getStateVarName() + target.getName() + " = " + this.styleHelper.getClassHeader() +initialSource.getName() + "; /* set init state of "+target.getName()+" */\n";
            // recursively init the substates
            str += initHistoryStates(modelName,target,model)  ;
        }
        return str;
    }

    private String resetHistoryMethods(String modelName,Vertex source,DiagramModel model) throws CodegenException {
        String str = "";
        List<Vertex> states = model.getRoot().getChildren(source, false);
        for(Vertex target : states){
            // we obviously ignore leaf states and choice states
            if(target.getChildren().isEmpty()){
                continue;
            }
            
            Vertex initialSource = model.resolveChoice(target);
            str += "public void resetHistory"+target.getName()+"(){"+this.styleHelper.getStateVarName() + target.getName() + "=" + this.styleHelper.getClassHeader() + initialSource.getQualifiedName() + ";}\n";
            // recursively reset history for substates
            str += resetHistoryMethods(modelName,target,model);
        }
        return str;
    }
    
    
}
