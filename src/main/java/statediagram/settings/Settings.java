/*
 * Holds default trigger and action types and an optional prefix as public mutable fields.
 */
package statediagram.settings;

/**
 * App settings facade.
 *
 */
public class Settings {
    
    static final String EVENT_TYPE = "event";
    static final String CONDITION_TYPE = "condition";
    static final String EMBEDDED_TYPE = "embedded";
    static final String FUNCTION_TYPE = "function";
    static final String INLINE_TYPE = "__inline";
    
    /**
     * Null until some caller assigns it.
     */
    public String prefix = null;
    public String defaultTriggerType = EVENT_TYPE;
    public String defaultActionType = EMBEDDED_TYPE;
}
