package statediagram.cgen.header;

import java.io.FileWriter;

import statediagram.generator.CodeTemplate;
import statediagram.generator.RouteContext;
import statediagram.model.DiagramModel;
import codegen.CodegenConfig;

/**
 * Writes the external header file that declares the events which can be sent
 * to the state machine.
 * 
 */
public class DataTableWriter extends FunctionSignatures {

  public DataTableWriter(HeaderGenerator _statemachine) {
    super(_statemachine);
  }

  private void writeEventsComment(String instanceName, DiagramModel d, RouteContext f, CodeTemplate cb) {
    f.writeLine("\n" + cb.getEndMarker()
        + "Events which can be sent to the state-machine "
        + cb.getIncludeBlock());
    HeaderSection ev = new EventWriterFactory().createEventWriter();

    ev.writeDefines(d, f, instanceName);
  }

  public void writeHeader(String filePrefix, FileWriter fwriter,
      String fullName, DiagramModel d) {

    RouteContext f = new RouteContext();
    f.setWriter(fwriter);
    CodeTemplate codeFormat = new CodeContext();
    generator.writeCopyright(f, codeFormat);

    f.writeLine(codeFormat.getEndMarker()
        + " This file is generated from "
        + fullName
        + " - do not edit manually "
        + codeFormat.getIncludeBlock());

    f.writeLine(codeFormat.getEndMarker() + " Generated on: "
        + CodegenConfig.getInstance().getFileHeaderDate()
        + CodegenConfig.getInstance().getVersion()
        + codeFormat.getIncludeBlock() + "\n\n");

    f.writeLine("");
    f.writeLine("");

    String name = filePrefix + "_ext";

    if (CodegenConfig.getInstance().isUseUnderlineForIncludeProtection()) {
      f.writeLine("#ifndef __" + name.toUpperCase() + "_H__ ");
      f.writeLine("#define __" + name.toUpperCase() + "_H__ ");
    } else {
      f.writeLine("#ifndef " + name.toUpperCase() + "_H ");
      f.writeLine("#define " + name.toUpperCase() + "_H ");
    }

    writeEventsComment(filePrefix, d, f, codeFormat);

    f.writeLine("\n#endif");
  }

}
