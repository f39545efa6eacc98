package statediagram.cppgen;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import codegen.CodegenConfig;
import codegen.CodegenException;
import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.generator.StateMachineCodeGenerator;
import statediagram.generator.TypeMapper;
import statediagram.model.DiagramModel;
import statediagram.model.SubState;
import statediagram.model.Transition;
import statediagram.model.Vertex;
import statediagram.parser.Attribute2;

public class CppGenerator extends StateMachineCodeGenerator
{

    public CppGenerator( DiagramModel model, String machineName )
    {
        super( model, machineName );
    }


    @Override
    public void writeEventHeader( final String machineName, final FileWriter fs, final String source, final DiagramModel model )
    {
        writer = fs ;
        int indentDepth = 0 ;

        CodeTemplate codeTemplate = new CppSwitchGenerator();
        CodegenConfig config = CodegenConfig.getInstance() ;
        String version= config.getVersion();
        RouteContext out = new RouteContext();
        NamespaceGuardWriter writer = new NamespaceGuardWriter();
        out.setWriter(fs);
        writeCopyright( out, codeTemplate ) ;
        out.writeLine( codeTemplate.getEndMarker() + " This file is generated from "+ source + " - do not edit manually " + codeTemplate.getIncludeBlock() ) ;
        out.writeLine( codeTemplate.getEndMarker() + " Generated on: "+ config.getFileHeaderDate()+ version+" */\n\n" ) ;


        writer.writeIncludeGuardStart(out, machineName.toUpperCase()+writer.namespaceGuardSuffix() +"_EXT" );
        out.writeLine( "" );
        // Check if we need a <cstdint for the config flags
        // or not . If not assume intrinsic types are available.
        if ( config.isUseStdLibrary() )
        {
            out.writeLine( "#include <cstdint>" ) ;
            out.writeLine( "" );

        }

        out.writeLine( "// Events which can be sent to the state-machine" ) ;
        Iterator event ;
        Collection events= new HashSet();
        for( Transition transition : model.getAllTransitions() )
        {
            if ( !transition.isActive() )
            {
                if ( transition.getEvent() != null )
                {
                    if ( transition.getEvent().compareTo("") != 0 )
                    {
                        // exclude conditions
                        if ( !transition.isCondition() )
                        {
                            events.add(transition.getEvent());
                        }
                    }
                }

            }
        }

        event = events.iterator() ;
        boolean sawNoMsg=false ;
        int v = Integer.parseInt( config.getConfig().getProperty( "EventFirstValue" ) ) ;
        boolean first=true;
        writer.openNamespace(out, indentDepth);

        if ( config.isUseEnumBaseTypes() )
        {
            String typeName = config.getEnumBaseTypeForEvents();
            out.writeLine(out.indentation(indentDepth+1) + "enum class " + machineName.toUpperCase() + "_EVENT_T : "+ typeName+ " {");

        }
        else
        {
            out.writeLine(out.indentation(indentDepth+1) + "enum " + machineName.toUpperCase() + "_EVENT_T {");
        }

        while ( event.hasNext() )
        {
            String eventName = (String) event.next() ;
            if ( eventName.compareTo(machineName.toUpperCase()+"_NO_MSG")==0)
            {
                sawNoMsg=true;
            }
            if ( first )
            {
                out.writeLine(out.indentation(indentDepth+3) + eventName+"="+v+"U" +",");
                first=false;
            }
            else
            {
                out.writeLine(out.indentation(indentDepth+3) + eventName+"," );
            }
        }
        if ( !sawNoMsg )
        {
            out.writeLine(out.indentation(indentDepth+3) + machineName.toUpperCase()+"_NO_MSG" );
        }
        out.writeLine(out.indentation(indentDepth+1)+"};\n");

        out.writeLine("");
        out.writeLine("");
        out.writeLine("");
        out.writeLine("");

        writer.closeNamespace(out, indentDepth);

        out.writeLine("\n#endif");
    }

    @Override
    public void writeHeader( String machineName, FileWriter fs, String source, DiagramModel model ) throws CodegenException
    {
        writer = fs ;
        int indentDepth=0 ;
        CodegenConfig config = CodegenConfig.getInstance() ;

        CodeTemplate codeTemplate = new CppSwitchGenerator();
        String version= config.getVersion();
        RouteContext out = new RouteContext();
        out.setWriter(fs);
        NamespaceGuardWriter writer = new NamespaceGuardWriter();

        writeCopyright( out, codeTemplate ) ;
        out.writeLine( codeTemplate.getEndMarker() + " This file is generated from "+ source + " - do not edit manually " + codeTemplate.getIncludeBlock() ) ;
        out.writeLine( codeTemplate.getEndMarker() + " Generated on: "+ config.getFileHeaderDate()+ version+" */\n\n" ) ;


        writer.writeIncludeGuardStart(out, machineName.toUpperCase()+writer.namespaceGuardSuffix() );
        out.writeLine( "" );
        // if a dot representation of the machine should be added,
        // do so here.
        if ( config.isPending() )
        {
            try
            {
                out.writeLine(buildDotGraphComment(model));
            }
            catch ( Exception ex )
            {
                out.writeLine( "/* Error - could not create dot representation of the machine */" ) ;
            }
        }
        // Check if the user wants to get some additional include files.
        // Those files will be embedded into the output verbatim
        String userIncludes = config.getAdditionalMachineInclude();
        if ( !userIncludes.isBlank() )
        {
            out.writeLine( "// User defined includes" ) ;
            out.writeLine( userIncludes );
            out.writeLine("");

        }
        // Check if we need a <cstdint for the config flags
        // or not . If not assume intrinsic types are available.
        if ( config.isUseStdLibrary() )
        {
            out.writeLine( "#include <cstdint>" ) ;
            out.writeLine( "#include <string>" ) ;
        }
        // include the extensions header
        out.writeLine("#include \""+machineName+"_ext.h\"");

        // include the state header if we are told
        // to write to multiple headers and source files.
        if ( config.isSeparateStateClasses() )
        {
            // include base class for states, if we have any
            String baseStates = config.getBaseClassStates();
            if ( !baseStates.isEmpty() )
            {
                out.writeLine("#include \"" + baseStates + ".h\"");
            }
            // forward header for factory class
            out.writeLine("#include \"" + machineName + "Factory.h\"");

            // is the user told us to create only one state header file ?
            if ( config.isCreateOneCppStateHeaderFileOnly() )
            {
                out.writeLine("#include \"" + machineName + "State.h\"");
            }
            else
            {
                for ( Vertex state : model.getAllNodes(true) )
                {
                    if (state.getName() != null)
                    {
                        out.writeLine("#include \"" + state.getName() + "State.h\"");
                    }
                }
            }
        }
        if ( !config.getBaseClassMachine().isEmpty() )
        {
            out.writeLine("#include \"" + config.getBaseClassMachine() + ".h\"");
        }


        // Open Namespace (if enabled)
        indentDepth+=writer.openNamespace(out, indentDepth);

        if ( !config.getBaseClassMachine().isEmpty() )
        {
            out.writeLine(out.indentation(indentDepth)+"class "+machineName+": public "+config.getBaseClassMachine());
        }
        else
        {
            out.writeLine(out.indentation(indentDepth)+"class "+machineName);
        }
        out.writeLine(out.indentation(indentDepth)+"{");
        // make the thing public from here throughout the constructors
        out.writeLine(out.indentation(indentDepth+1)+"public:") ;
        // Ctor
        out.writeLine(out.indentation(indentDepth+2)+"explicit "+machineName+"("+writer.voidReturnType()+");") ;
        if ( config.isSeparateStateClasses() )
        {
            // have a second ctor for getting the concrete factory instance
            out.writeLine(out.indentation(indentDepth+2) + "explicit " + machineName + "("+machineName+"Factory* ptr);");
        }
        out.writeLine("");
        // Destructor
        String dtor = destructorDecl(true) ;
        if ( dtor.length()!=0)
        {
            out.writeLine("");
            out.writeLine( out.indentation(indentDepth+2)+dtor + "();" ) ;
        }
        out.writeLine("");

        if ( !config.isCppxTemplateUse() || ! config.isCppHsmFunctionWithEventParameter() )
        {
            if ( !config.isCppxTemplateUse() ) {
                if (config.isCppHsmFunctionWithEventParameter() && !config.isEnableTrailingReturnType()) {
                    out.writeLine(out.indentation(indentDepth + 2) + codeTemplate.getPrefixedName(machineName) + "processEvent(const " + machineName.toUpperCase() + "_EVENT_T msg);");
                } else if (config.isCppHsmFunctionWithEventParameter() && config.isEnableTrailingReturnType()) {
                    out.writeLine(out.indentation(indentDepth + 2) + "auto processEvent(const " + machineName.toUpperCase() + "_EVENT_T msg) -> " + codeTemplate.getPrefixedName(machineName) + ";");
                } else {
                    out.writeLine(out.indentation(indentDepth + 2) + codeTemplate.getPrefixedName(machineName) + "processEvent(" + writer.voidReturnType() + ");");
                }
            }
        }
        out.writeLine("");

        // Initialize method
        out.writeLine(out.indentation(indentDepth+2)+"void initialize("+writer.voidReturnType()+");");

        out.writeLine("");
        // get list of history reset methods and render
        // the prototypes to the header file
        String hist = resetHistoryDecls( out, indentDepth+2, machineName, model.getRoot().getRoot(), model);
        if ( !hist.isBlank() )
        {
            out.writeLine(out.indentation(indentDepth + 2) + "// Helper(s) to reset history");
            out.writeRaw(hist);
        }
        out.writeLine("");

        // generate all needed test functions for isIn()
        // tests
        out.writeRaw(out.indentation(indentDepth+2) + "// Helper(s) to find out if the machine is in a certain state\n");
        out.writeRaw(isInStateDecls( out, indentDepth+2, machineName, model));
        out.writeLine("");
        out.writeLine("");

        // Helper to get the innermost id
        out.writeLine(out.indentation(indentDepth+2)+"// Helper returning the innermost active state id.");
        if ( config.isUseEnumBaseTypes() )
        {
            String stateType = config.getEnumBaseTypeForStates();
            out.writeLine(out.indentation(indentDepth+2) + "enum class States : "+stateType+" {");

        }
        else
        {
            out.writeLine(out.indentation(indentDepth+2) + "enum States{");
        }

        for ( Vertex state : model.getAllNodes(true) )
        {
            if ( state.getName() != null )
            {
                out.writeLine(out.indentation(indentDepth + 3) + state.getName() + ",");
            }
        }
        out.writeLine(out.indentation(indentDepth+3)+"NUM_STATES  // number of states in the machine");
        out.writeLine(out.indentation(indentDepth+2)+ "};");

        out.writeLine("");

        if ( config.isEnableTrailingReturnType() )
        {
            out.writeLine(out.indentation(indentDepth+2) + "auto getInnermostActiveState("+writer.voidReturnType()+") const -> States;");
        }
        else
        {
            out.writeLine(out.indentation(indentDepth+2) + "States getInnermostActiveState("+writer.voidReturnType()+") const;");
        }
        out.writeLine("");
        out.writeLine("");
        // Declare the methods returning the state name and the event name
        if ( config.isUseStdLibrary() )
        {
            if ( config.isEnableTrailingReturnType() )
            {
                // return state name and event as std::string
                out.writeLine(out.indentation(indentDepth+2)+"// Returns the state name as string");
                out.writeLine(out.indentation(indentDepth+2)+"auto getNameByState(const States state) const -> std::string ;");
                out.writeLine("");
                out.writeLine(out.indentation(indentDepth+2)+"// Returns the event as string");
                out.writeLine(out.indentation(indentDepth+2)+"auto getNameByEvent(const " + machineName.toUpperCase()+"_EVENT_T evt) const -> std::string;");

            }
            else
            {
                // return state name and event as const std::string
                out.writeLine(out.indentation(indentDepth+2)+"// Returns the state name as string");
                out.writeLine(out.indentation(indentDepth+2)+"const std::string getNameByState(const States state) const;");
                out.writeLine("");
                out.writeLine(out.indentation(indentDepth+2)+"// Returns the event as string");
                out.writeLine(out.indentation(indentDepth+2)+"const std::string getNameByEvent(const " + machineName.toUpperCase()+"_EVENT_T evt) const;");
            }
        }
        else
        {
            // return the pointer to the state name string and the event
            out.writeLine(out.indentation(indentDepth+2) + "// Returns the state name as string");
            out.writeLine(out.indentation(indentDepth+2) + "const char* getNameByState(const unsigned short state) const;");
            out.writeLine("");
            out.writeLine(out.indentation(indentDepth+2) + "// Returns the event as string");
            out.writeLine(out.indentation(indentDepth+2) + "const char* getNameByEvent(const " + machineName.toUpperCase()+"_EVENT_T evt) const;");
        }

        out.writeLine("");

        out.writeLine(out.indentation(indentDepth+1)+config.getVisibilityInitializedVar());

        String initializedType=config.getInitializedFlagType();
        out.writeLine("");

        // install a prototype for the validation handler if the
        // user wants to validate all state transitions.
        if ( config.isValidationCall() )
        {
            out.writeLine(out.indentation(indentDepth + 2) + "// Prototype of the validation handler.");
            out.writeLine(out.indentation(indentDepth + 2) + "// You have to implement this function yourself and define your own");
            out.writeLine(out.indentation(indentDepth + 2) + "// reaction if the validation fails.");
            out.writeLine(out.indentation(indentDepth + 2) + "virtual void validationHandler(const States from, const States to) const=0;");
        }
        out.writeLine("");

        out.writeLine(out.indentation(indentDepth+2)+initializedType + " m_initialized;");
        out.writeLine("");

        if ( config.isSeparateStateClasses() )
        {
            // declare pointers to states
            out.writeLine("");
            out.writeLine(out.indentation(indentDepth+1) + "//states");
            for ( Vertex state : model.getAllNodes(true) )
            {
                if ( state.getName() != null )
                {
                    out.writeLine(out.indentation(indentDepth+1) + state.getName() + "State * m_" + state.getName().toLowerCase() + ";");
                }
            }
            out.writeLine("");
            out.writeLine(out.indentation(indentDepth+1) + "//factory to create states");
            out.writeLine(out.indentation(indentDepth+1) + machineName+"Factory* m_factory;");
        }
        out.writeLine("");
        out.writeLine("");

        out.writeLine(out.indentation(indentDepth+1)+config.getVisibilityStateVars());

        // Data structure for the actual+history states
        out.writeLine(out.indentation(indentDepth+2)+"// State variables");
        out.writeLine(out.indentation(indentDepth+2)+"struct stateVarsT{");
        writeStateVariables( machineName, model, indentDepth+2, out );
        out.writeLine(out.indentation(indentDepth+2)+"};");
        out.writeLine("");
        out.writeLine(out.indentation(indentDepth+2)+"stateVarsT stateVars;");
        out.writeLine(out.indentation(indentDepth+2)+"stateVarsT stateVarsCopy;");

        out.writeLine("");

        if ( config.instanceAttributes.size() > 0 )
        {
            out.writeLine(out.indentation(indentDepth+1)+"// Additional instance variables");
        }

        String lastVisibility="" ;
        for ( Attribute2 attribute : config.instanceAttributes )
        {
            if ( !lastVisibility.equals(attribute.visibility))
            {
                out.writeLine("");
                lastVisibility=attribute.visibility;
                out.writeLine(out.indentation(indentDepth+1) + attribute.visibility+":");
            }
            out.writeLine( out.indentation(indentDepth+2) + attribute.dataType+" "+attribute.variableName+";") ;
        }
        out.writeLine("");


        if ( !config.isInlineChangeToStateCode() ) {
            out.writeLine("");
            out.writeLine(out.indentation(indentDepth+2) + "// Prototypes for the change state function");
            out.writeLine(out.indentation(indentDepth + 2) + "void " + machineName.toLowerCase() + "ChangeToState(States state);");

            out.writeRaw(out.indentText(changeToStateDecls(machineName, model.getRoot().getRoot(), out, model), indentDepth + 2, false));
            out.writeLine("");
        }
        out.writeLine("");
        out.writeLine("");
        out.writeLine( "" );


        if ( !config.isCppxTemplateUse() ) {
            // Prototypes for subsm state functions
            writeRegionPrototypes( machineName, model, config, out, codeTemplate, indentDepth + 2 );
        }
        out.writeLine("");


        if ( config.isCppxTemplateUse() )
        {
            // put the event handler into the class
            out.writeLine(out.indentation(indentDepth+1)+"public:");
            writeEventHandler( machineName,source,model,indentDepth+2,codeTemplate,out,false);
        }

        out.writeLine(out.indentation(indentDepth) + "};") ;

        // Namespace (if enabled)
        writer.closeNamespace(out, indentDepth);


        out.writeLine("");
        out.writeLine("#endif // __"+machineName.toUpperCase()+writer.namespaceGuardSuffix()+"_H__");
        out.writeLine("");

    }

    protected void writeStateVariables(String machineName, DiagramModel model, int indentDepth, RouteContext out )
    {
        String stateName = "States " + syntax.getStateVarName() + ";";

        out.writeLine(out.indentation(indentDepth+1)+stateName );
        String statesVars = getStateVariables(machineName,model.getRoot().getRoot(),model,"States ",";\n" );
        if ( statesVars.length() != 0 )
        {
            out.writeRaw( out.indentText( statesVars, indentDepth+1, false ));
        }
    }


    private String changeToStateDecls( String machineName,Vertex state, RouteContext out, DiagramModel model )
    {
        String code = "";
        Vertex child = null;
        List children;

        children = model.getRoot().getChildren( state, false);
        Iterator it = children.iterator();
        while ( it.hasNext() )
        {
            child = (Vertex) it.next();
            if ( !child.getChildren().isEmpty() )
            {
                code = code + "void "+machineName.toLowerCase()+"ChangeToState" + child.getName() + "(States state);\n";
                code = code + changeToStateDecls( machineName,child, out,model );
            }
            if ( child.hasRegions() )
            {
                for ( SubState region : child.getRegions() )
                {
                    code = code + "void "+machineName.toLowerCase()+"ChangeToState" + region.getRegionName() + "(States state);\n";
                    code = code + changeToStateDecls( machineName,region.getRoot().getRoot(), out,region );
                }
            }
        }
        return code;
    }

    private String isInStateDecls(RouteContext out, int indentDepth, String machineName,DiagramModel model )
    {
        Vertex state=null;
        String body="";
        String indent="";
        NamespaceGuardWriter namespace = new NamespaceGuardWriter();


        // Loop over all states to generate the
        // isIn() methods.
        for ( Iterator i = model.getRoot().getAllStates().iterator(); i.hasNext(); )
        {
            state = (Vertex) i.next() ;
            // skip initial states
            if ( state.isInitial() )
            {
                continue ;
            }

            if ( CodegenConfig.getInstance().isEnableTrailingReturnType() )
            {
                indent=out.indentation( indentDepth ) ;
                body+= indent+"auto isIn" + state.getName() + "(" + namespace.voidReturnType()+ ") const -> bool;\n";
            }
            else
            {
                indent=out.indentation( indentDepth ) ;
                body+= indent+"bool isIn" + state.getName() + "(" + namespace.voidReturnType()+ ") const;\n";
            }
        }

        return( body );
    }


    private String resetHistoryDecls(RouteContext out, int indentDepth, String machineName, Vertex state, DiagramModel model)
    {
        String code = "";
        Vertex child = null;
        List children;
        NamespaceGuardWriter writer = new NamespaceGuardWriter();

        children = model.getRoot().getChildren(state, false);
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            child = (Vertex) it.next();
            if (!child.getChildren().isEmpty())
            {
                code = code + out.indentation(indentDepth)+"void resetHistory" + child.getName() + "(" + writer.voidReturnType() + ");\n";
                code = code + resetHistoryDecls(out,indentDepth, machineName, child, model);
            }
        }
        return code;
    }

    private String innermostStateBody(RouteContext out, int indentDepth,String machineName,DiagramModel model  )
    {
        StringBuffer code  = new StringBuffer();
        List l_states;
        Vertex  state;
        CodeTemplate codeTemplate=new CppSwitchGenerator();
        NamespaceGuardWriter writer = new NamespaceGuardWriter();

        l_states = sortStates( model.getRoot().getLeafStates(), model);

        String returnType=machineName+"::States";

        if ( CodegenConfig.getInstance().isEnableTrailingReturnType() )
        {
            code.append( out.indentation(indentDepth) + "auto " + machineName +"::getInnermostActiveState(" + writer.voidReturnType() + ") const -> "+returnType+"{\n" );
        }
        else
        {
            code.append( out.indentation(indentDepth) + machineName + "::States " + machineName + "::getInnermostActiveState(" + writer.voidReturnType() + ") const {\n" ) ;
        }
        code.append( "\n" ) ;

        // declare a variable to hold the id of the current state
        code.append( out.indentation(indentDepth+1)+machineName+"::States state = "+codeTemplate.getClassHeader()+"NUM_STATES;\n");
        code.append("\n" ) ;

        boolean first=true, sawElse=false;
        int i=l_states.size()-1 ;
        int num=l_states.size();

        while (num > 0)
        {
            // iterate from the last to the first element of the sorted states

            if ((first==false) && (i>=0))
            {
                sawElse=true;
            }

            state = (Vertex) l_states.get(i);
            String name = state.getName();

            if ( first )
            {
                code.append( out.indentation(indentDepth+1)+"if(isIn"+name+"()){\n");
                code.append(out.indentation(indentDepth + 2) + "state = " + codeTemplate.getClassHeader() + name + ";\n");
            }
            else if (sawElse)
            {
                code.append( out.indentation(indentDepth+1)+"}else if(isIn"+name+"()){\n");
                code.append(out.indentation(indentDepth + 2) + "state = " + codeTemplate.getClassHeader() + name + ";\n");
            }
            first = false ;
            --num ;
            --i ;
        }
        code.append(out.indentation(indentDepth + 1) + "}else{\n");
        code.append(out.indentation(indentDepth + 2) + "// intentionally left blank\n");
        code.append(out.indentation(indentDepth + 1) + "}\n" ) ;

        code.append(out.indentation(indentDepth+1)+"return (state);\n");
        code.append( out.indentation(indentDepth)+"}");
        code.append("\n") ;

        return( code.toString() );
    }


    @Override
    public void writeSource( String machineName, FileWriter fs, String source, DiagramModel model ) throws CodegenException
    {
        writer = fs ;
        sourceName=source;
        int indentDepth = 0 ;

        CodeTemplate codeTemplate = new CppSwitchGenerator();
        String version= CodegenConfig.getInstance().getVersion();
        RouteContext out = new RouteContext();
        out.setWriter(fs);
        RouteContext.setPrefix(machineName);

        NamespaceGuardWriter writer = new NamespaceGuardWriter();

        writeCopyright(out, codeTemplate);
        out.writeLine(codeTemplate.getEndMarker()+" This file is generated from "+source+" - do not edit manually "+codeTemplate.getIncludeBlock());
        out.writeLine(codeTemplate.getEndMarker()+" Generated on: "+CodegenConfig.getInstance().getFileHeaderDate()+version+" */\n\n")   ;

        if (model.hasNote())
        {
            out.writeLine(model.getNote());
        }
        else
        {
            out.writeLine("/* Include default headers (no header definition in UML state-chart provided) */");
            out.writeLine("/* Define a header comment in your statediagram.model to define own includes here. */");
            out.writeLine("#include <cstdint>") ;
            if ( CodegenConfig.getInstance().isUseStdLibrary() )
            {
                out.writeLine("#include <array>");
                out.writeLine("#include <string>");
            }
            out.writeLine("#include \""+machineName+"_ext.h\"");
            out.writeLine("#include \""+machineName+".h\"");
        }

        // Open Namespace(if enabled)
        indentDepth+=writer.openNamespace(out, indentDepth);

        // Ctor
        out.writeLine(out.indentation(indentDepth)+machineName+"::"+machineName+"("+writer.voidReturnType()+")");
        out.writeLine(out.indentation(indentDepth)+"{") ;
        out.writeLine(out.indentation(indentDepth+1)+"m_initialized=static_cast<"+CodegenConfig.getInstance().getInitializedFlagType()+">(0U);");
        if ( CodegenConfig.getInstance().isSeparateStateClasses() )
        {
            out.writeLine(out.indentation(indentDepth+1)+"m_factory=nullptr;");
        }
        if ( CodegenConfig.getInstance().isCallInitializeInCtor() )
        {
            out.writeLine(out.indentation(indentDepth+1)+"initialize();");
        }
        out.writeLine(out.indentation(indentDepth)+"}") ;
        out.writeLine( "" ) ;
        if ( CodegenConfig.getInstance().isSeparateStateClasses() )
        {
            out.writeLine(out.indentation(indentDepth) + machineName + "::" + machineName + "(" + machineName + "Factory *ptr)");
            out.writeLine(out.indentation(indentDepth) + "{");
            out.writeLine(out.indentation(indentDepth+1)+"m_initialized=static_cast<"+CodegenConfig.getInstance().getInitializedFlagType()+">(0U);");
            out.writeLine(out.indentation(indentDepth+1)+"if(ptr!=nullptr){");
            out.writeLine(out.indentation(indentDepth+2) + "m_factory = ptr;");
            out.writeLine(out.indentation(indentDepth+1)+"}else{");
            out.writeLine(out.indentation(indentDepth+2) + "m_factory=nullptr;");
            out.writeLine(out.indentation(indentDepth+1)+"}");
            if ( CodegenConfig.getInstance().isCallInitializeInCtor() )
            {
                out.writeLine(out.indentation(indentDepth+1)+"initialize();");
            }
            out.writeLine(out.indentation(indentDepth) + "}");
            out.writeLine( "" ) ;
        }
        out.writeLine( "" ) ;

        // generate the name and event tables
        if ( CodegenConfig.getInstance().isUseStdLibrary() )
        {
            writeNameArrays( out, machineName, indentDepth, model );
        }
        else
        {
            writeNameTablesC( out, machineName, indentDepth, model );
        }
        out.writeLine( "" ) ;

        // generate all needed resetHistory() methods
        out.writeLine(out.indentation(indentDepth) + "// Helper(s) to reset history");
        out.writeRaw(resetHistoryDefs( out, indentDepth, machineName, model.getRoot().getRoot(), model));
        out.writeLine("");

        // generate all needed test functions for isIn()
        // tests
        out.writeLine(out.indentation(indentDepth)+"// Helper(s) to find out if the machine is in a certain state\n");
        out.writeRaw(isInStateDefs( out, indentDepth, machineName, model));
        out.writeLine("");

        out.writeLine(out.indentation(indentDepth)+"// Helper to get id of innermost active state\n");
        out.writeRaw(innermostStateBody( out, indentDepth, machineName, model ));
        out.writeLine("");


        // initialize method
        out.writeLine(out.indentation(indentDepth)+"// Initialize method. Must be called once to init the machine");
        writeInitialize( out, indentDepth, machineName, model );

        if ( !CodegenConfig.getInstance().isInlineChangeToStateCode() )
        {
            out.writeLine("");
            out.writeLine(out.indentation(indentDepth) + "void " + machineName + "::" + machineName.toLowerCase() + "ChangeToState(States state){");
            out.writeLine(out.indentation(indentDepth + 1) + "stateVarsCopy.stateVar=state;");
            out.writeLine(out.indentation(indentDepth) + "}");
            out.writeLine("");

            out.writeRaw(out.indentText(changeToStateDefs(machineName, model.getRoot().getRoot(), out, model), indentDepth, false));
            out.writeLine("");
        }
        out.writeLine("");


        String dtor = destructorDecl(false) ;
        if ( dtor.length()!=0)
        {
            out.writeLine(out.indentation(indentDepth) + machineName + " :: " + dtor + "(){");
            if ( CodegenConfig.getInstance().isSeparateStateClasses() )
            {
                out.writeLine(out.indentation(indentDepth+1)+"if(m_initialized==static_cast<"+CodegenConfig.getInstance().getInitializedFlagType()+">(1U)){");
                for (Vertex state : model.getAllNodes(true))
                {
                    if (state.getName() != null)
                    {
                        out.writeLine(out.indentation(indentDepth + 2) + "if(m_" + state.getName().toLowerCase() + "!=0) delete m_" + state.getName().toLowerCase() + ";");
                    }
                }
                out.writeLine(out.indentation(indentDepth+1)+"}");
            }

            out.writeLine(out.indentation(indentDepth)+"}");
             out.writeLine( "" ) ;
        }
        out.writeLine( "" ) ;


        if ( !CodegenConfig.getInstance().isCppxTemplateUse() ) {
            // In case of CppX the processEvent() handler is written into the header
            // Otherwise its written to the source/implementation file
            writeEventHandler(machineName, source, model, indentDepth, codeTemplate, out, false);
        }

        // Namespace (if enabled)
        writer.closeNamespace(out, indentDepth);
    }

    private void writeEventHandler( String machineName, String source, DiagramModel model, int indentDepth, CodeTemplate codeTemplate, RouteContext out , boolean qualified) throws CodegenException  {
        TypeMapper mapper=new CppConsumedGenerator();
        NamespaceGuardWriter writer = new NamespaceGuardWriter();

        out.writeLine(out.indentation(indentDepth)+"// State machine event handler");
        String returnType=codeTemplate.getPrefixedName( machineName );
        String prefix="";
        if ( qualified )
        {
            prefix=machineName+"::";
        }

        // install the proc, use trailing return types if available
        if ( CodegenConfig.getInstance().isEnableTrailingReturnType() )
        {
            if ( CodegenConfig.getInstance().isCppxTemplateUse() && CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
                // proc with event argument and template
                out.writeLine(out.indentation(indentDepth) + "template <typename T>");
                out.writeLine(out.indentation(indentDepth) + "auto "+prefix+"processEvent(const " + machineName.toUpperCase() + "_EVENT_T msg, " + CodegenConfig.getInstance().getCppxTemplateParameter()+") -> "+returnType+"{");
            }
            else if  ( CodegenConfig.getInstance().isCppxTemplateUse() )
            {
                // proc without an event and with a template
                out.writeLine(out.indentation(indentDepth) + "template <typename T>");
                out.writeLine(out.indentation(indentDepth) + "auto "+prefix+"processEvent(" +CodegenConfig.getInstance().getCppxTemplateParameter()+") -> "+ returnType + "{");
            }
            else if ( CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() )
            {
                // event dispatcher with parameter
                out.writeLine( out.indentation(indentDepth) + "auto "+ codeTemplate.getSuffixedName( machineName ) +prefix+ "processEvent(const " + machineName.toUpperCase() + "_EVENT_T msg) -> "+returnType+"{");
            }
            else
            {
                // event dispatcher without an event argument (default)
                out.writeLine( out.indentation(indentDepth) + "auto "+ codeTemplate.getSuffixedName( machineName ) +prefix+ "processEvent(" + writer.voidReturnType() + ") -> " +returnType+"{");
            }
            out.writeLine("");

            if ( CodegenConfig.getInstance().isCppxTemplateUse() && !(CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) )
            {
                // we must retrieve the currently processed event from the dispatcher
                String msgcode = machineName.toUpperCase() +"_EVENT_T msg = " + CodegenConfig.getInstance().getCppxTemplateMsgAccessor();
                out.writeLine(out.indentation(indentDepth+1)+ msgcode);
                out.writeLine("");
            }

            out.writeLine( out.indentation(indentDepth+1) + "auto evConsumed = static_cast<" +CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(" + mapper.getTypeSuffix()+");");

            out.writeLine("");

        }
        else
        {
            if ( CodegenConfig.getInstance().isCppxTemplateUse() && CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) {
                // proc with event argument and template
                out.writeLine(out.indentation(indentDepth) + "template <typename T>");
                out.writeLine( out.indentation(indentDepth) + codeTemplate.getPrefixedName( machineName )+prefix+ "processEvent(const " + machineName.toUpperCase() + "_EVENT_T msg, " + CodegenConfig.getInstance().getCppxTemplateParameter()+"){");
            }
            else  if  ( CodegenConfig.getInstance().isCppxTemplateUse() )
            {
                // proc without arguments and with template
                out.writeLine(out.indentation(indentDepth) + "template <typename T>");
                out.writeLine( out.indentation(indentDepth) + codeTemplate.getPrefixedName( machineName )+prefix+ "processEvent(" +CodegenConfig.getInstance().getCppxTemplateParameter()+ "){");
            }
            else if ( CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter() )
            {
                // proc with argument and no template
                out.writeLine( out.indentation(indentDepth) + returnType + codeTemplate.getSuffixedName( machineName ) +prefix+ "processEvent(const " + machineName.toUpperCase() + "_EVENT_T msg){");
            }
            else
            {
                // event dispatcher without an event argument (default)
                out.writeLine( out.indentation(indentDepth) + returnType + codeTemplate.getSuffixedName( machineName ) +prefix+ "processEvent(" + writer.voidReturnType() + "){");
            }
            out.writeLine("");

            if ( CodegenConfig.getInstance().isCppxTemplateUse() && !(CodegenConfig.getInstance().isCppHsmFunctionWithEventParameter()) )
            {
                // we must retrieve the currently processed event from the dispatcher
                String msgcode = machineName.toUpperCase() +"_EVENT_T msg = " + CodegenConfig.getInstance().getCppxTemplateMsgAccessor();
                out.writeLine(out.indentation(indentDepth+1)+ msgcode);
                out.writeLine("");
            }

            String classHeader = codeTemplate.getPrefixedName( machineName );
            if ( CodegenConfig.getInstance().isUseStdLibrary() )
            {
                out.writeLine( out.indentation(indentDepth + 1) + classHeader+ "evConsumed = static_cast<" +CodegenConfig.getInstance().getReturnAndProcessEventType() + ">(" + mapper.getTypeSuffix()+");");
            }
            else
            {
                out.writeLine( out.indentation(indentDepth + 1) + classHeader + "evConsumed = " + mapper.getTypeSuffix() + ";");
            }
            out.writeLine( "" ) ;
        }

        out.writeLine(out.indentText(CodegenConfig.getInstance().getConfig().getProperty( "AdditionalLocalMachineVars" ), 1, false));
        out.writeLine("");

        if (CodegenConfig.getInstance().isCallInitializeInCtor() == false )
        {
            out.writeLine(out.indentation(indentDepth+1)+"if(m_initialized==static_cast<"+CodegenConfig.getInstance().getReturnAndProcessEventType()+">(0U)){");
            out.writeLine( out.indentation( indentDepth + 2 ) + "return static_cast<"+CodegenConfig.getInstance().getReturnAndProcessEventType()+">(0);" );
            out.writeLine(out.indentation(indentDepth+1)+"}");
            out.writeLine( "" ) ;

        }
        out.writeLine(out.indentation(indentDepth+1)+"//Create copy of statevar");
        out.writeLine(out.indentation(indentDepth+1)+"stateVarsCopy = stateVars;");
        out.writeLine( "" ) ;

        // write the action code found in the parsed UML diagram (if any)
        if (model.hasDescription())
        {
            out.writeLine( out.indentation(indentDepth+1)+"/* action code */" );
            out.writeLine( out.indentText (model.getDescription(),indentDepth+1, false) );

            out.writeLine("");
        }


        // output the state code to change states and execute STT's
        super.writeStateFunction( out, source, indentDepth+1, model);

        // retrieve the state from the temp structure
        out.writeLine("");
        out.writeLine( out.indentation(indentDepth+1) + "// Copy state variables back" );
        out.writeLine( out.indentation(indentDepth+1) + "stateVars = stateVarsCopy;" );
        out.writeLine( "" ) ;

        // any post processing code in the parsed UML diagram (if any)?
        if (model.hasName())
        {
            String postAction = model.getName() ;
            out.writeLine( "");
            out.writeLine( out.indentation(indentDepth+1) + "/* Post Action Code */" );
            out.writeRaw( out.indentText (postAction,indentDepth+1, false) );
            out.writeLine( "" ) ;
            out.writeLine( "" ) ;
        }

        out.writeLine( out.indentation(indentDepth+1) + "return (evConsumed);" ) ;
        out.writeLine( out.indentation( indentDepth )+"} // end processEvent" ) ;

        out.writeLine( "" ) ;
        out.writeLine( "" ) ;
        out.writeLine( "" ) ;
        out.writeLine( "" ) ;


        // write region code
        writeRegionCode( machineName, source, model, codeTemplate, mapper, out, indentDepth );

    }

    private String destructorDecl( boolean isHeader )
    {
        String hasDtor= CodegenConfig.getInstance().getStateMachineClassDestructor() ;

        if ( hasDtor.equalsIgnoreCase("No"))
        {
            return("") ;
        }
        else if ( hasDtor.equalsIgnoreCase("yes"))
        {
            return("~"+machineName) ;
        }
        else if ( hasDtor.equalsIgnoreCase("Virtual"))
        {
            if ( isHeader )
            {
                return ("virtual ~" + machineName);
            }
            else
            {
                return("~"+machineName) ;
            }
        }
        else
        {
            System.out.println("Unknown option for keyword StateMachineClassHasDestructor. Check your config file.") ;
        }
        return("") ;
    }


    private String stateVarInitCode(String machineName,Vertex state,DiagramModel model ) throws CodegenException
    {
        String code="";
        Vertex child=null;
        List children;
        Vertex v=null;
        CodeTemplate codeTemplate=new CppSwitchGenerator();

        children=model.getRoot().getChildren( state,false) ;

        for ( Iterator it=children.iterator();it.hasNext();)
        {
            child = (Vertex) it.next();
            if (!child.getChildren().isEmpty())
            {
                // set default states
                v=child;
                v=model.resolveChoice(v) ;

                code+="stateVarsCopy."+codeTemplate.getStateVarName()+child.getName()+" = "+codeTemplate.getClassHeader()+v.getName()+"; /* set init state of "+child.getName()+" */\n";
                code+=stateVarInitCode(machineName,child,model) ;
            }
            else
            {
                if ( child.hasRegions() )
                {
                    // region code here
                    for ( Iterator r=child.getRegions().iterator();r.hasNext();)
                    {
                        SubState region = (SubState) r.next();
                        if ( child.equals(  region.getRegion() ))
                        {
                            code+="stateVarsCopy."+codeTemplate.getStateVarName()+region.getRegionName()+" = "+codeTemplate.getClassHeader()+ region.resolveChoice( region.getRoot().getRoot()).getName()+"; /* set init state of "+region.getRegionName()+" */\n";
                        }
                        else
                        {
                            System.out.println("Fatal Error getStateVarInitCode. Issue a bug report with a simple statediagram.model causing this problem.");
                            System.exit(1);
                        }

                        code+=stateVarInitCode(machineName,region.getRoot().getRoot(),region) ;
                    }
                }
            }

        }
        return( code );
    }


    /**
     * Creates the definitions of the changeToState methods for all
     * composite child states of the given state.
     *
     * @param machineName String the name of the machine
     * @param state Vertex the current state (outermost)
     * @param out the target stream to write to
     * @param model Graph the parsed statediagram graph
     * @return String a string containing the intended code fragment.
     */

    private String changeToStateDefs( String machineName,Vertex state,RouteContext out, DiagramModel model )
    {
        String code="";
        Vertex child=null;
        List children;

        children=model.getRoot().getChildren( state,false) ;
        for ( Iterator i=children.iterator();i.hasNext();)
        {
            child=(Vertex) i.next();
            if (!child.getChildren().isEmpty())
            {
                code+="void "+machineName+"::"+machineName.toLowerCase()+"ChangeToState"+child.getName()+"(States state){\n";
                code += out.indentation(1) + "stateVarsCopy.stateVar" + child.getName() + " = state;\n";
                code+="}\n";
                code+=changeToStateDefs( machineName,child, out,model );
            }
            if ( child.hasRegions() )
            {
                for ( SubState region : child.getRegions() )
                {
                    code+="void "+machineName+"::"+machineName.toLowerCase()+"ChangeToState"+region.getRegionName()+"(States state){\n";
                    code += out.indentation(1) + "stateVarsCopy.stateVar" + region.getRegionName() + " = state;\n";
                    code+="}\n";
                    code+=changeToStateDefs( machineName,region.getRoot().getRoot(), out,region );
                }
            }
        }
        return code;
    }


    private void writeInitialize( RouteContext out, int indentDepth, String machineName, DiagramModel model ) throws  CodegenException
    {

        CodeTemplate codeTemplate=new CppSwitchGenerator();
        NamespaceGuardWriter writer = new NamespaceGuardWriter();


        out.writeLine( out.indentation(indentDepth)+"void "+ machineName+"::initialize("+writer.voidReturnType()+"){");

        if (CodegenConfig.getInstance().isTraceEnabled())
        {
            out.writeLine( out.indentation(indentDepth+1)+codeTemplate.getIndentUnit()+machineName+codeTemplate.getIndentation( getTraceEventCount()) );
        }
        out.writeLine(out.indentation(indentDepth+1)+"//call on entry code of default states");
        out.writeLine( out.indentation(indentDepth+1)+"if(m_initialized==static_cast<"+CodegenConfig.getInstance().getInitializedFlagType()+">(0U)){");
        out.writeLine(out.indentation(indentDepth+2)+"m_initialized=static_cast<"+CodegenConfig.getInstance().getInitializedFlagType()+">(1U);");
        out.writeLine( "" ) ;
        out.writeLine( out.indentation(indentDepth+2)+"//Create copy of statevar");
        out.writeLine( out.indentation(indentDepth+2)+"stateVarsCopy = stateVars;");
        out.writeLine( "" ) ;
        out.writeLine( out.indentation(indentDepth+2)+"// Set state vars to default states\n");

        Vertex v=null;
        String str = "";
        v=model.getRoot().getRoot() ;
        v=model.resolveChoice(v) ;

        str+="stateVarsCopy."+codeTemplate.getStateVarName()+ " = " +codeTemplate.getClassHeader()+v.getName()+"; /* set init state of top state */\n";
        str += stateVarInitCode(machineName, model.getRoot().getRoot(), model);

        out.writeLine(out.indentText(str, indentDepth + 2, false));

        if ( CodegenConfig.getInstance().isSeparateStateClasses() )
        {
            // create the instances for all states by calling the factory
            out.writeLine(out.indentation(indentDepth+2) + "if(m_factory!=nullptr){");
            out.writeLine(out.indentation(indentDepth+3)+"// use factory");
            for ( Vertex state : model.getAllNodes(true) )
            {
                if ( state.getName() != null )
                {
                    out.writeLine(out.indentation(indentDepth + 3) + "m_" + state.getName().toLowerCase() + " = m_factory->create" + state.getName() + "State();");
                }
            }
            out.writeLine(out.indentation(indentDepth+2)+"}else{");
            for ( Vertex state : model.getAllNodes(true) )
            {
                if ( state.getName() != null )
                {
                    out.writeLine(out.indentation(indentDepth + 3) + "m_" + state.getName().toLowerCase() + " = new " + state.getName() + "State();");
                }
            }

            out.writeLine(out.indentation(indentDepth+2)+"}");

            // set state machine backref in state classes
            if ( CodegenConfig.getInstance().isBackrefToMachineInStateClasses() && CodegenConfig.getInstance().isSeparateStateClasses() )
            {
                out.writeLine(out.indentation(indentDepth + 2) + "// set state machine backref in state classes");
                for ( Vertex state : model.getAllNodes(true) )
                {
                    if ( state.getName() != null )
                    {
                        out.writeLine(out.indentation(indentDepth+2)+"m_"+state.getName().toLowerCase()+"->setBackRef(this);");
                    }
                }
            }
        }

        if ( CodegenConfig.getInstance().instanceAttributes.size() > 0 )
        {
            out.writeLine(out.indentation(indentDepth+2)+"// Initialize additional instance variables");
        }
        for ( Attribute2 attribute : CodegenConfig.getInstance().instanceAttributes )
        {
            out.writeLine(out.indentation(indentDepth+2)+attribute.variableName+" = "+attribute.defaultValue+";");
        }
        out.writeLine( "" ) ;



        String entry;
        entry=buildEntryCode(model.getRoot().getRoot(),model,0) ;
        out.writeLine("\n");
        if ( entry.length()!=0)
        {
            out.writeLine( out.indentText( entry,3, false ) );
        }

        out.writeLine( out.indentation(indentDepth+2)+"// Copy state variables back" );
        out.writeLine( out.indentation(indentDepth+2)+"stateVars = stateVarsCopy;" );
        out.writeLine( "" ) ;

        out.writeLine(out.indentation(indentDepth+1)+"}");
        out.writeLine( "" ) ;
        out.writeLine( out.indentation(indentDepth)+"}");
    }



    private String resetHistoryDefs(RouteContext out, int indentDepth, String machineName, Vertex state, DiagramModel model) throws CodegenException
    {
        String code = "";
        Vertex child = null;
        List children;
        Vertex v;
        CodeTemplate codeTemplate=new CppSwitchGenerator();
        NamespaceGuardWriter writer = new NamespaceGuardWriter();

        children = model.getRoot().getChildren( state,false);

        for ( Iterator i=children.iterator();i.hasNext();)
        {
            child=(Vertex) i.next();
            if (!child.getChildren().isEmpty())
            {
                v=child;
                v=model.resolveChoice( v );

                code+=out.indentation(indentDepth)+"void "+machineName+"::resetHistory"+child.getName()+"("+writer.voidReturnType()+"){\n";
                code+=out.indentation(indentDepth+1)+"stateVars.stateVar"+child.getName()+"="+codeTemplate.getClassHeader()+ v.getQualifiedName()+";\n";
                code+=out.indentation(indentDepth)+"}\n";
                code+="\n";

                code+=resetHistoryDefs( out,indentDepth,machineName, child, model );
            }
        }
        return code;
    }


    private String isInStateDefs(RouteContext out, int indentDepth, String machineName, DiagramModel model )
    {
        String body="";
        String indent;
        Vertex state;
        List ancestors ;
        CodeTemplate codeTemplate=new CppSwitchGenerator();
        NamespaceGuardWriter writer = new NamespaceGuardWriter();


        // Loop over all states to generate the
        // isIn() methods.
        for ( Iterator it=model.getRoot().getAllStates().iterator(); it.hasNext(); )
        {
            state = (Vertex) it.next() ;
            // skip initial states
            if ( state.isInitial() )
            {
                continue ;
            }
            ancestors = new ArrayList();
            model.getRoot().collectPath( state,ancestors ) ;

            // Write the method signature for the current state
            if ( CodegenConfig.getInstance().isEnableTrailingReturnType() )
            {
                indent=out.indentation( indentDepth ) ;

                body+= indent+ "auto " + machineName+ "::isIn" + state.getName() + "(" + writer.voidReturnType()+ ") const -> bool {"+"return((";
            }
            else
            {
                indent=out.indentation( indentDepth ) ;
                body+= indent + "bool " + machineName + "::isIn" + state.getName() + "(" + writer.voidReturnType() + ") const {" + "return((";
            }
            // Now loop over all ancestors of this state
            // to compare the enum var of the class/function with
            // the enum value of the ancestor states name
            int i1 ;
            for ( i1=0;i1<ancestors.size()-1;i1++ )
            {
                String vars="stateVars."+codeTemplate.getStateVarName() ;
                if ( ((Vertex)ancestors.get(i1)).getContainer()!=model.getRoot().getRoot() )
                {
                    vars+=((Vertex)ancestors.get(i1)).getContainer().getName() ;
                }

                body+= "("+vars+ "== "+ codeTemplate.getClassHeader()+ ((Vertex)ancestors.get(i1)).getName() + ")";
                if ( i1<ancestors.size()-2 )
                {
                    body+= "&&";
                }
            }
            body+= ") ? (true) : (false));}\n";
        }

        return( body );
    }


    /**
     * Writes static tables of the state names and event names and the
     * getNameByState() and getNameByEvent() methods returning C strings.
     *
     * @param out RouteContext the target to write to
     * @param machineName String the name of the statemachine
     * @param indentDepth int indentation level
     * @param model DiagramModel the parsed statediagram
     */

    private void writeNameTablesC( RouteContext out, String machineName, int indentDepth, DiagramModel model  )
    {
        Iterator j;
        Set events;

        out.writeLine( "" ) ;
        // emit the table of state names
        out.writeLine( out.indentation(indentDepth)+"/* State names */" ) ;
        out.writeLine( out.indentation(indentDepth)+"const char states[]=" );
        out.writeRaw( out.indentation(indentDepth+1)+"\"" );

        for (Vertex state : model.getAllNodes(true))
        {
            if (state.getName() != null)
            {
                out.writeRaw(state.getName() + "\\0");
            }
        }
        out.writeLine( "\";" ) ;
        out.writeLine( "" ) ;



        // write idx array for state names
        out.writeLine( out.indentation(indentDepth)+"const unsigned short state_idx[]={" ) ;
        out.writeRaw( out.indentation(indentDepth+1)+"0," );

        int count=0 ;
        for ( Iterator it=model.getAllNodes(true).iterator();it.hasNext(); )
        {
            Vertex v = (Vertex) it.next();
            if ( v.getName() != null )
            {
                count +=v.getName().length()+1 ;
                if ( it.hasNext() )
                {

                    out.writeRaw(  ( count+"," ) ) ;
                }
                else
                {
                    out.writeRaw(  ( count+"" ) ) ;
                }
            }
        }
        out.writeRaw( "};" ) ;
        out.writeLine( "" ) ;


        events=model.getTransitionLabels(false);

        String _event;
        boolean sawNoMsg=false ;

        out.writeLine( "" ) ;
        // emit the table of event strings
        out.writeLine( out.indentation(indentDepth)+"/* Event names */" ) ;
        out.writeLine( out.indentation(indentDepth)+"const char events[]=" );
        out.writeRaw( out.indentation(indentDepth+1)+"\"" );

        for ( j=events.iterator();j.hasNext(); )
        {
            _event=(String) j.next();
            if ( _event.compareTo("NO_MSG")==0 )
            {
                sawNoMsg=true;
            }
            out.writeRaw( _event+"\\0" );
        }
        // add a "NO_MSG" to the list if the model doesn't define one
        if ( !sawNoMsg )
        {
            out.writeRaw( "NO_MSG\\0" );
        }
        out.writeRaw( "\";" ) ;
        out.writeLine( "" ) ;
        out.writeLine( "" ) ;

        // write idx array for events
        out.writeLine( out.indentation(indentDepth)+"const unsigned short evt_idx[]={" ) ;
        out.writeRaw( out.indentation(indentDepth+1)+"0," );

        int count2=0 ;
        for ( j=events.iterator();j.hasNext(); )
        {
            count2 +=(((String) j.next()).length()+1 );
            if ( j.hasNext() )
            {
                out.writeRaw(  ( count2+"," ) ) ;
            }
            else
            {
                out.writeRaw(  ( count2+"" ) ) ;
            }
        }
        out.writeRaw( "};" ) ;
        out.writeLine( "" ) ;

        out.writeLine( "" ) ;

        // write out the getNameByState() member method
        out.writeLine( out.indentation(indentDepth)+"const char* "+
                machineName+"::getNameByState(const unsigned short state) const {");
        out.writeLine( out.indentation(indentDepth+1)+"return (states+state_idx[state]);" );
        out.writeLine( out.indentation(indentDepth)+"}");
        out.writeLine( "" ) ;

        // write out the getNameByEvent() member method
        out.writeLine( out.indentation(indentDepth)+"const char* "+
                machineName+"::getNameByEvent(const "+machineName.toUpperCase()+"_EVENT_T evt) const {");
        out.writeLine( out.indentation(indentDepth+1)+"return (events+evt_idx[evt]);" );
        out.writeLine( out.indentation(indentDepth)+"}");

        out.writeLine( "" ) ;

    }


    private void writeNameArrays( RouteContext out, String machineName, int indentDepth, DiagramModel model  )
    {
        int count=0;
        Vertex state;
        Iterator j;
        Set events;

        // count the number of states,not including the "empty"
        // states
        for (Vertex state2 : model.getAllNodes(true))
        {
            if (state2.getName() != null)
            {
                count ++;
            }
        }

        out.writeLine( "" ) ;
        // emit the table of state names
        out.writeLine( out.indentation(indentDepth)+"/* State names */" ) ;
        out.writeLine( out.indentation(indentDepth)+"const std::array<std::string, "+count+"> stateNames = { \\" );

        j=model.getAllNodes(true).iterator();
        out.writeRaw( out.indentation(indentDepth+1)) ;
        while ( j.hasNext() )
        {
            state = (Vertex) j.next();
            if ( state.getName()!=null )
            {
                out.writeRaw( "\""+state.getName()+"\"");
            }
            // output a trailing comma if there is a next state
            if ( state.getName()!=null && j.hasNext() )
            {
                out.writeRaw( "," ) ;
            }
        }


        out.writeLine( out.indentation(indentDepth)+"};" ) ;
        out.writeLine( "" ) ;

        out.writeLine( "" ) ;

        // get the list of events encountered
        events=model.getTransitionLabels(false);

        // how many events are declared in the model ?
        // need this number to "size" the array of event names.
        int nEvent=0;
        for ( Object x: events)
        {
            nEvent++ ;
        }
        // add one to include the "NO_MSG"
        nEvent++ ;

        out.writeLine( "" ) ;
        // emit the table of event strings
        out.writeLine( out.indentation(indentDepth)+"/* Event names */" ) ;
        out.writeLine( out.indentation(indentDepth)+"const std::array<std::string, "+nEvent+"> eventNames = { \\" );

        // emit all events declared in the uml diagram
        String eventName;
        boolean sawNoMsg = false;

        Iterator i;

        i= events.iterator();
        out.writeRaw( out.indentation(indentDepth+1) );

        while ( i.hasNext() )
        {
            eventName=(String) i.next();
            if ( eventName.compareTo("NO_MSG")==0 )
            {
                sawNoMsg=true;
            }
            out.writeRaw( "\""+eventName+"\"");

            if ( i.hasNext() )
            {
                out.writeRaw( "," ) ;
            }
        }

        // if no list of events, add NO_MSG and terminate the array
        if ( events.size()==0 )
        {
            out.writeRaw( "\"NO_MSG\"};" ) ;
        }
        else
        {
            // if list of events is nonempty, check if NO_MSG has to be appended
            if ( !sawNoMsg )
            {
                out.writeRaw( ",\"NO_MSG\"};" ) ;
            }
            else
            {
                out.writeRaw( "};" ) ;
            }
        }
        out.writeLine( "" ) ;

        out.writeLine( "" ) ;
        // emit the std::string return variants
        // of getNameByState() and getNameByEvent()
        if ( CodegenConfig.getInstance().isUseStdLibrary() )
        {
            if ( CodegenConfig.getInstance().isEnableTrailingReturnType() )
            {
                out.writeLine( out.indentation(indentDepth)+"auto "+machineName+"::getNameByState(const States state) const -> std::string {");
                out.writeLine( out.indentation(indentDepth+1)+"return (static_cast<const std::string>(stateNames[static_cast<"+CodegenConfig.getInstance().getEnumBaseTypeForStates()+">(state)]));");
                out.writeLine( out.indentation(indentDepth)+"}");
                out.writeLine( "" ) ;
                out.writeLine( out.indentation(indentDepth)+"auto "+machineName+"::getNameByEvent(const "+machineName.toUpperCase()+"_EVENT_T evt) const -> std::string {");
                out.writeLine( out.indentation(indentDepth+1)+"return (static_cast<const std::string>(eventNames[static_cast<"+CodegenConfig.getInstance().getEnumBaseTypeForEvents()+">(evt)]));");
                out.writeLine( out.indentation(indentDepth)+"}");
            }
            else
            {
                out.writeLine( out.indentation(indentDepth)+"const std::string "+machineName+"::getNameByState(const States state) const {");
                out.writeLine( out.indentation(indentDepth+1)+"return (static_cast<const std::string>(stateNames[static_cast<"+CodegenConfig.getInstance().getEnumBaseTypeForStates()+">(state)]));");
                out.writeLine( out.indentation(indentDepth)+"}");
                out.writeLine( "" ) ;
                out.writeLine( out.indentation(indentDepth)+"const std::string "+machineName+"::getNameByEvent(const "+machineName.toUpperCase()+"_EVENT_T evt) const {");
                out.writeLine( out.indentation(indentDepth+1)+"return (static_cast<const std::string>(eventNames[static_cast<"+CodegenConfig.getInstance().getEnumBaseTypeForEvents()+">(evt)]));");
                out.writeLine( out.indentation(indentDepth)+"}");
            }
        }
        out.writeLine( "" ) ;

    }


}
