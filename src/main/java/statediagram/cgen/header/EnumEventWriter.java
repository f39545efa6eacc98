/*
 * Writes the events as a C typedef enum named <INSTNAME>_EVENT_T from the model's transition
 * labels. Values come from one of three schemes chosen by configuration: doubling powers of two,
 * values taken from EventValues, or plain enumerators. A <INSTNAME>_NO_MSG entry is appended
 * unless the labels already contain it.
 */
package statediagram.cgen.header;

import java.util.Iterator;
import java.util.Set;

import codegen.CodegenConfig;
import statediagram.generator.RouteContext;
import statediagram.model.DiagramModel;

/**
 * Handles writing the events as an enumerated list
 * 
 */
public class EnumEventWriter implements HeaderSection {

  public EnumEventWriter() {
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void writeDefines(DiagramModel d, RouteContext f, String instName) {
    /* Output all the events known to us */
    CodegenConfig pc = CodegenConfig.getInstance();
    Set<String> events = d.getTransitionLabels(true);
    Iterator<String> it = events.iterator();
    EventValues eventValues = new EventValues(events.size());
    // In bit-coded mode, values run 1, 2, 4, 8, and so on, one bit per event.
    int value = 1;
    boolean first = true;
    boolean foundNoMsg = false;
    f.writeLine("typedef enum\n{");

    while (it.hasNext()) {
      String item = it.next();
      // The match is exact and case-sensitive against the upper-cased instance name.
      if (item.compareTo(instName.toUpperCase() + "_NO_MSG") == 0) {
        foundNoMsg = true;
      }
      if (CodegenConfig.getInstance().isEventsAreBitCoded()) {
        f.writeLine(f.indentation(1) + item + " = " + value + "U,");
        value *= 2;
      } else if (first) {
        // Outside bit-coded mode, the first label always gets the no-message value, whether or not
        // Hamming codes are enabled.
        f.writeLine(f.indentation(1) + item + "=" + eventValues.noMsgValue()
            + "U,");
        first = false;
      } else if (pc.isUseHammingCodesForEvents()) {
        f.writeLine(f.indentation(1) + item + "=" + eventValues.nextValue()
            + "U,");
      } else {
        f.writeLine(f.indentation(1) + item + ",");
      }
    }
    // The appended entry carries no trailing comma because it is the last enumerator; in bit-coded
    // mode it takes 0U, which no power of two uses.
    if (!foundNoMsg && !CodegenConfig.getInstance().isEventsAreBitCoded()) {
      if (pc.isUseHammingCodesForEvents()) {
        f.writeLine(f.indentation(1) + instName.toUpperCase() + "_NO_MSG = "
            + eventValues.nextValue() + "U");
      } else {
        f.writeLine(f.indentation(1) + instName.toUpperCase() + "_NO_MSG");
      }
    } else if (!foundNoMsg && CodegenConfig.getInstance().isEventsAreBitCoded()) {
      f.writeLine(f.indentation(1) + instName.toUpperCase() + "_NO_MSG = 0U");
    }
    f.writeLine("} " + instName.toUpperCase() + "_EVENT_T;\n");
  }
}
