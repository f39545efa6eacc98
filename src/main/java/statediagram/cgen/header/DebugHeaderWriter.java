package statediagram.cgen.header;

import java.io.FileWriter;
import java.util.Iterator;
import java.util.Set;

import codegen.CodegenConfig;
import statediagram.generator.RouteContext;
import statediagram.model.DiagramModel;
import statediagram.model.Vertex;

/**
 * Utility class to generate a simple debug file <smName>_dbg.h
 * with lists of states and events in the form of strings.
 */
public class DebugHeaderWriter extends FunctionSignatures {
    
    public DebugHeaderWriter( HeaderGenerator h) {
        super( h);
    }

    /**
     * Write debug information for the automaton including printable arrays of 
     * state and event names. The file is named <name>_dbg.h.
     * @param smName Name of the state machine
     * @param out The file to be written to
     * @param fileName Name of the file the code is generated from.
     * @param model DiagramModel for the current state machine in flatened form (top level).
     */
    public final void writeDebugHeader( String smName, FileWriter out, String fileName, DiagramModel model ) {
        RouteContext writer = new RouteContext();
        writer.setWriter(out);
        
        // copyright notification at the top of the file
        generator.writeCopyright( writer,  new CodeContext());

        // File name
        writer.writeLine("/* This file is generated from "+fileName+" - do not edit manually */");
        writer.writeLine("/* Generated on: "+CodegenConfig.getInstance().getFileHeaderDate()+CodegenConfig.getInstance().getVersion()+" */\n\n");
        writer.writeLine("");
        writer.writeLine("");
        
        // include-protection
        if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
        	writer.writeLine("#ifndef __"+(smName+"_dbg").toUpperCase()+"_H__");
            writer.writeLine("#define __"+(smName+"_dbg").toUpperCase()+"_H__");
        } else {
        	writer.writeLine("#ifndef "+(smName+"_dbg").toUpperCase()+"_H");
            writer.writeLine("#define "+(smName+"_dbg").toUpperCase()+"_H");
        }
        
        writeTables( smName, writer, model );

        writer.writeLine("\n#endif");
    }

    /** Write state and event tables to the writer. 
     * 
     * @param name Name of the state machine
     * @param writer File to write to
     * @param model DiagramModel for the current state machine in flattened form (top level).
     */
    private final void writeTables( String name, RouteContext writer,
            DiagramModel model ){
        CodegenConfig config = CodegenConfig.getInstance();

        final String LAST_STATE = "__"+name.toUpperCase()+"_LAST_STATE__";

        writer.writeLine("");
        writer.writeLine("/* State names */");
        writer.writeLine(CodegenConfig.getInstance().getDebugStringType()+" "+name+"_states[]=");

        writer.writeRaw(writer.indentation(1)+"\"");

        Iterator<Vertex> i = model.getAllNodes(true).iterator();

        Vertex tmpNode;
        while ( i.hasNext() ) {
            tmpNode = i.next();
            if ( tmpNode.getName() != null ) {
                writer.writeRaw(tmpNode.getName()+"\\0");
            }
        }
        writer.writeRaw(LAST_STATE+"\\0");
        writer.writeRaw("\";");
        writer.writeLine("");
        writer.writeLine("");

        writer.writeLine("");
        writer.writeLine("/* State values */");
        writer.writeLine("const unsigned short "+name+"_state_values[]={");

        i = model.getAllNodes(true).iterator();

        writer.writeRaw(writer.indentation(1));
        while ( i.hasNext() ) {
            tmpNode = i.next();
            if ( tmpNode.getQualifiedName() != null ) {
                writer.writeRaw(tmpNode.getQualifiedName()+",");
            }
        }
  
        writer.writeRaw(LAST_STATE);
        writer.writeLine("\n};");
        writer.writeLine("");
        writer.writeLine("");

        writer.writeRaw("#define InnermostStates \"");
        for (Iterator<Vertex> j = model.getRoot().getLeafStates().iterator(); j.hasNext(); ) {
            String tmp = j.next().getName();
            if (tmp!=null) { 
                writer.writeRaw(tmp);
                if ( j.hasNext() )
                    writer.writeRaw( "," );
                else
                    writer.writeRaw( ";\"" );
            }
        }

        String tmpLine;

        writer.writeLine("");
        writer.writeLine("const unsigned short "+name+"_state_idx[]={");
        writer.writeRaw(writer.indentation(1)+"0,");
        i = model.getAllNodes(true).iterator();
        int pos = 0;
        while ( i.hasNext() ) {
            tmpNode = i.next();
            if ( tmpNode.getName() != null ) {
                pos+=tmpNode.getName().length()+1; // Plus 1 to include the terminating 0
                tmpLine=(new Integer(pos)).toString();
                writer.writeRaw(tmpLine+",");
            }
        }
        pos+=LAST_STATE.length()+1;
        writer.writeRaw(""+pos);
        writer.writeRaw("};");
        writer.writeLine("");
        writer.writeLine("");
        
        int firstEventValue = Integer.valueOf(  config.getConfig().getProperty("EventFirstValue") );
        writer.writeLine("#define "+name.toUpperCase()+"_EVENT_START "+ firstEventValue);
        writer.writeLine("");

        Set<String> transSet = model.getTransitionLabels( false );

        if (CodegenConfig.getInstance().isSilent()) System.out.println("transSet in C2GenDebugHeader = "+transSet);
        
        Iterator<String> events = transSet.iterator();
        writer.writeLine("");
        writer.writeLine("/* Event names */");
        writer.writeLine(CodegenConfig.getInstance().getDebugStringType()+" "+name+"_events[]=");
        writer.writeRaw(writer.indentation(1)+"\"");
        boolean noMsgfound = false;
        while ( events.hasNext() ) {
            tmpLine = events.next();
            if (tmpLine.compareTo("NO_MSG")==0) {
                    noMsgfound = true;
            }
            writer.writeRaw(tmpLine+"\\0");
        }
        if (!noMsgfound) {
            writer.writeRaw("NO_MSG\\0");
        }
        writer.writeRaw("\";");
        writer.writeLine("");
        writer.writeLine("");

        String noMsgString = name.toUpperCase()+"_NO_MSG";
        writer.writeLine("");
        writer.writeLine("/* Event values */");
        writer.writeLine("const unsigned short "+name+"_event_values[]={");

        events = transSet.iterator();

        noMsgfound = false;
        writer.writeRaw(""+writer.indentation(1));
        while ( events.hasNext() ) {
            tmpLine = events.next();
            if (tmpLine.compareTo(noMsgString)==0) {
                noMsgfound = true;
            }
            writer.writeRaw(tmpLine+",");
        }
        if (!noMsgfound) {
            // treat NO_MSG as a special event with "no message" contents
            writer.writeRaw(noMsgString);
        }
        writer.writeLine("\n};");
        writer.writeLine("");
        writer.writeLine("");

        writer.writeLine("/* Helper to map event enum value to an index starting from 0 */");
        writer.writeLine("/* Needed if the event enum value is not just 0,1,2,... */");
        writer.writeLine("unsigned short "+name+"_map_event_enum(unsigned short evt){");
        writer.writeLine(writer.indentation(1)+"unsigned short i;");
        writer.writeLine(writer.indentation(1)+"for(i=0; i<"+transSet.size()+";i++){");
        writer.writeLine(writer.indentation(2)+"if("+name+"_event_values[i]==evt) return i;");
        writer.writeLine(writer.indentation(1)+"}");
        writer.writeLine(writer.indentation(1)+"return "+transSet.size()+"; /* should never be reached */");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("");

        writer.writeLine("/* Helper to map state enum value to an index starting from 0 */");
        writer.writeLine("/* Needed if the event enum value is not just 0,1,2,... */");
        writer.writeLine("unsigned short "+name+"_map_state_enum(unsigned short state){");
        writer.writeLine(writer.indentation(1)+"unsigned short i;");
        writer.writeLine(writer.indentation(1)+"for(i=0; i<"+model.getAllNodes(true).size()+";i++){");
        writer.writeLine(writer.indentation(2)+"if("+name+"_state_values[i]==state) return i;");
        writer.writeLine(writer.indentation(1)+"}");
        writer.writeLine(writer.indentation(1)+"return "+model.getAllNodes(true).size()+"; /* should never be reached */");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("");
        
        writer.writeLine("");
        writer.writeLine("const unsigned short "+name+"_evt_idx[]={");
        writer.writeRaw(writer.indentation(1)+"0,");
        events = transSet.iterator();
        pos = 0;

        while ( events.hasNext() ) {
            pos+=events.next().length()+1;
            if ( events.hasNext() ) {
                writer.writeRaw((new Integer(pos).toString())+",");
            } else {
                writer.writeRaw((new Integer(pos).toString()));
            }
        }
        writer.writeRaw("\n};");
        writer.writeLine("");
        writer.writeLine("");
        
        writer.writeLine(CodegenConfig.getInstance().getDebugStringType()+"* "+name+"GetNameByState(unsigned short state){");
        writer.writeLine(writer.indentation(1)+"unsigned short idx = "+name+"_map_state_enum(state);");
        writer.writeLine(writer.indentation(1)+"return "+name+"_states+"+name+"_state_idx[idx];");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine(CodegenConfig.getInstance().getDebugStringType()+"* "+name+"GetNameByEvent("+(name.toUpperCase()+"_EVENT_T") +" evt){");
        writer.writeLine(writer.indentation(1)+"unsigned short idx = "+name+"_map_event_enum((unsigned short)evt);");
        writer.writeLine(writer.indentation(1)+"return "+name+"_events+"+name+"_evt_idx[idx];");
        writer.writeLine("}");
        writer.writeLine("");
        
        
    }
}
