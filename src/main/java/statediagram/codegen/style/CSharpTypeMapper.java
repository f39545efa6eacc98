package statediagram.codegen.style;

import statediagram.generator.TypeMapper;
import statediagram.model.Transition;

/**
 * The {@link TypeMapper} for C# marks consumed events in the evConsumed variable. <br>
 * 
 * 
 */
public class CSharpTypeMapper implements TypeMapper {
    // see CSharpCodeTemplate::getTypedName(...) and getRouteStatement()
    
    public static final String EVENT_CONSUMED_VAR = "evConsumed";

    /**
     * Opens a block that the generated code enters only when no route consumed the event;
     * getTypePrefix supplies its closing brace.
     */
    @Override
    public String getDefaultValue() {
        return "if("+EVENT_CONSUMED_VAR+"==0){";
    }
    
    @Override
    public String getTypePrefix() {
        return "}";
    }
    
    @Override
    public String getTypeSuffix() {
        return "0";
    }

    /**
     * Plain events set 1 and condition transitions set 16. Because routes OR their results into
     * evConsumed, both bits can survive in one return value.
     */
    @Override
    public String getTypeNameFor(Transition transition) {
        // set the event consumed as bit field, bit position 0 or 4
       String bitField = "";
            if ( !transition.isCondition() ) {
                
                bitField = CSharpTypeMapper.EVENT_CONSUMED_VAR+"=1;"; // bit 0
            } else {
                bitField = CSharpTypeMapper.EVENT_CONSUMED_VAR+"=16;"; // bit 4
            }
        
        return bitField;
    }
}
