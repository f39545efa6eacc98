package statediagram.cgen.header;

import java.util.Iterator;
import java.util.Set;

import codegen.CodegenConfig;
import statediagram.generator.RouteContext;
import statediagram.model.DiagramModel;

/**
 * Utility class to generate #define definitions for all events
 * of a state machine.
 */
public class EventDefineWriter implements HeaderSection {

	/**
	 * Write #define definitions of all events to the output. The events
	 * are extracted from the DiagramModel given.
	 *  
	 */
	@Override
	public void writeDefines( DiagramModel model , RouteContext writer, String name){
		Set<String> eventSet = model.getTransitionLabels(true); 
		Iterator<String> i = eventSet.iterator();
		boolean noMsgFound = false;
		
		// Sized one larger than the set so that NO_MSG still gets a value after all listed events.
		EventValues eventValues = new EventValues(eventSet.size());

		// treat NO_MSG as a special event with "no message" contents
		String noMsgEvent = name.toUpperCase()+"_NO_MSG";
		
		// Bit coding gives each event its own bit: 1, 2, 4, 8, ...; past the int range the values
		// overflow.
		int bit=1;
		String eventType = CodegenConfig.getInstance().getConfig().getProperty("EventTypeInCaseOfDefine");

		while (i.hasNext()) {
			String s = i.next();
			if (s.compareTo(noMsgEvent)==0) noMsgFound=true;
			if (CodegenConfig.getInstance().isEventsAreBitCoded()) {
				writer.writeLine("#define "+(s)+" (("+eventType+")"+bit+"U)");
				bit*=2;
			} else 
				writer.writeLine("#define "+(s)+" (("+eventType+")"+eventValues.nextValue()+"U)");
		}
		
		
		// treat NO_MSG as a special event with "no message" contents
		if (!noMsgFound && !CodegenConfig.getInstance().isEventsAreBitCoded()) {
			// NO_MSG takes the next unused value after the listed events.
			writer.writeLine("#define "+name.toUpperCase()+"_NO_MSG"+" (("+eventType+")"+eventValues.nextValue()+"U)");
		} else if (!noMsgFound && CodegenConfig.getInstance().isEventsAreBitCoded()) {
			// In bit-coded mode NO_MSG is 0, so it never collides with any event bit.
			writer.writeLine("#define "+name.toUpperCase()+"_NO_MSG"+" (("+eventType+") 0U)");			
		}
	}
}
