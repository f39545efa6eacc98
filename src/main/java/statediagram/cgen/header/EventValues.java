package statediagram.cgen.header;

import java.util.ArrayList;

import codegen.CodegenConfig;
import statediagram.eventcodes.HammingCode;

/**
 * Class with method to return event values to be used in various generated files.
 * If the configuration requests that Hamming codes are used for
 * events, this class will return the proper values. If user has demanded
 * that integer values are used, proper values will be returned.
 *
 * Since the values must be the same in all generated files, a way to return the 
 * same value in all files is needed. This class provides an internal iterator which
 * always returns the same values the first time it is invoked in each file.
 * 
@see HammingCode
 */
public class EventValues {
  ArrayList<Integer> values;
  CodegenConfig config;
  HammingCode hc;
  int index=0;
  
  /**
   * Generate the values for all events.
   * @param maxIndex The maximum index of the events
   */
  public EventValues(int maxIndex) {
    values=new ArrayList<Integer>();
    config = CodegenConfig.getInstance();
    
    if (config.isUseHammingCodesForEvents()) {
      // maxIndex+1 codes are built so indexes 0..maxIndex are all valid.
      hc=new HammingCode(maxIndex+1,config.getHammingDistance());
      for (int i=0;i<=maxIndex;i++) 
      try {
        values.add(hc.getCode(i));
      } catch (Exception e) {
        // On failure the value is skipped, so later indexes shift down by one.
        System.out.println("Internal error in creating event values in C2Gen. Issue a bug report.");
        e.printStackTrace();
      }
    } else {
        // Plain numbering starts at EventFirstValue, e.g. first 10 and maxIndex 2 gives 10, 11,
        // 12.
        int first = Integer.valueOf(config.getConfig().getProperty("EventFirstValue"));
        for (int i=0;i<=maxIndex;i++) 
        values.add(first+i);
    }
  }
  
  /**
   * Indexed access to values.
   */
  int valueAt(int i) {
    return values.get(i);
  }
  
  /**
   * Sequential access of values when generating event definitions. NO_MSG_VALUE is given the first value.
   */
  int noMsgValue() {
	  // Hands out value 0 and advances index so the next nextValue call starts at value 1, keeping
	  // the numbering the same as in other files.
	  index++;
    return values.get(0);
  }
  
  /**
   * Sequential access of values when generating event definitions. Values are given in the order they are requested.
   * @return The integer value corresponding to the event.
   */
  int nextValue() {
    // Each call consumes one value; calling more than maxIndex+1 times in total throws.
    return values.get(index++);
  }
}
