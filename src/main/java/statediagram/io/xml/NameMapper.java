/*
 * Replaces element texts with generic aliases such as S_0 or Event_2 when both descriptiveNames
 * and the configured mapping flag are on, and returns them unchanged otherwise. All methods share
 * one name map, so a text keeps the first alias it got, whatever kind of element later asks for
 * it. Empty input maps to an empty string without touching any counter.
 */
package statediagram.io.xml;

import java.util.HashMap;

import codegen.CodegenConfig;

/**
 * Handles regeneration of element skeleton names.
 *
 */
public class NameMapper
{
    /**
     * Per-kind alias counters; each advances on every non-empty call of its method, even when the
     * name is already mapped or mapping is off.
     */
    private int stateCount   = 0;
    private int noteCount   = 0;
    private int eventCount   = 0;
    private int guardCount   = 0;
    private int actionCount  = 0;
    private int stateActionCount  = 0;
    private int entryCount  = 0;
    private int exitCount   = 0;
    private int regionCount = 0;
    /**
     * Read from the config once, when the mapper is created.
     */
    private boolean useMapping = CodegenConfig.getInstance().isScxmlObfuscationEnabled();
    protected boolean descriptiveNames = false;
    
    private HashMap<String, String> nameMap = new HashMap<String, String>();
    
    
    /**
     * The default is stored only for a name not yet in the map; later calls return that stored
     * alias.
     */
    private String mapName(String name, String defaultName) {
        if (!descriptiveNames) {
            return name;
        }
        
        if (!useMapping) {
            return name;
        }
        if (!nameMap.containsKey(name)) {
            nameMap.put(name, defaultName);
            return nameMap.get(name);
        }
        return nameMap.get(name);
    }
    
    /**
     * Every distinct header text gets the same fixed alias rather than a numbered one.
     */
    protected String mapHeaderText(String header) {
        if (header.isEmpty()) {
            return "";
        }
        return mapName(header, "header text");
    }
    
    protected String mapActionText(String action) {
        if (action.isEmpty()) {
            return "";
        }
        return mapName(action, "action text");
    }
 
    
    protected String mapPostActionText(String action) {
           if (action.isEmpty()) {
               return "";
           }
           return mapName(action, "post action text");
       }    
    
    protected String mapCppHeaderText(String cppHeader) {
           if (cppHeader.isEmpty()) {
               return "";
           }
           return mapName(cppHeader, "cpp header text");
       }        

    protected String mapAdditionalIncludes(String cppHeader) {
            if (cppHeader.isEmpty()) {
                return "";
            }
            return mapName(cppHeader, "AdditionalIncludesStates");
        }
    
    
    /**
     * The counter is incremented while the argument is built, before mapName runs: mapping Idle,
     * Idle, Run yields S_0, S_0, S_2. Unlike the other methods this one also accepts null.
     */
    protected String mapStateName(String stateName) {
        if (stateName == null) {
            return "";
        }
        if (stateName.isEmpty()) {
            return "";
        }
        return mapName(stateName, "S_" + stateCount++);
    }
    
    protected String mapNoteName(String noteName) {
        if (noteName.isEmpty()) {
            return "";
        }
        return mapName(noteName, "Note_" + noteCount++);
    }
    
    protected String mapEventName(String eventName) {
        if (eventName.isEmpty()) {
            return "";
        }
        return mapName(eventName, "Event_" + eventCount++);
    }
    
    protected String mapGuardName(String guardName) {
        if (guardName.isEmpty()) {
            return "";
        }
        // The else guard is returned as is, without using a counter or entering the map.
        if(guardName.compareTo("else")==0){
        	return guardName; 
        }
        return mapName(guardName, "Guard_" + guardCount++);
    }
    
    protected String mapTransitionActionName(String actionName) {
        if (actionName.isEmpty()) {
            return "";
        }
        return mapName(actionName, "TransitionAction_" + actionCount++);
    }
    
    protected String mapStateActionName(String actionName) {
        if (actionName.isEmpty()) {
            return "";
        }
        return mapName(actionName, "StateAction_" + stateActionCount++);
    }
    
    protected String mapExitActionName(String actionName) {
        if (actionName.isEmpty()) {
            return "";
        }
        // Exit and entry aliases have no underscore, e.g. OnExit0.
        return mapName(actionName, "OnExit" + exitCount++);
    }
    
    protected String mapEntryActionName(String actionName) {
        if (actionName.isEmpty()) {
            return "";
        }
        return mapName(actionName, "OnEntry" + entryCount++);
    }

    protected String mapRegionName(String regionName) {
        if (regionName.isEmpty()) {
            return "";
        }
        return mapName(regionName, "Region_" + regionCount++);
    }
}
