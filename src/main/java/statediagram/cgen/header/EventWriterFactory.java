/*
 * Chooses the event header writer from the EventDeclarationType property: "ENUM" in any letter
 * case gives enums, and any other value gives defines.
 */
package statediagram.cgen.header;

import codegen.CodegenConfig;

public class EventWriterFactory {

  public EventWriterFactory() {

  }

  public HeaderSection createEventWriter() {
    if (CodegenConfig.getInstance().getConfig().getProperty("EventDeclarationType")
        .compareToIgnoreCase("ENUM") == 0) {
      return new EnumEventWriter();
    } else {
      return new EventDefineWriter();
    }
  }

}
