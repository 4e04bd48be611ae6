/*
 * Sorts each template variable into one of four outcomes, and gives static checks over a map from
 * variable name to outcome. Each hasX method is the exact negation of its hasNoX partner, so the
 * loop lives in one place. An empty map passes hasAllOk and every hasNoX check.
 */
package zalmeno.tomcatutils;

import java.util.Map;

public enum TemplateVariablePresenceCheckEnum{
    // chiave presa in carico correttamente
    OK,
    // chiave presente nella mappa ma non trovata nel template
    UNKNOWN_KEY,
    // chiave presente nella mappa ma con valore null
    MISSING_VALUE,
    // chiave trovata nel template ma non presente nella mappa
    MISSING_KEY;
    
    /**
     * Stops at the first value that is not OK. Only the map values are read, never the keys.
     */
    public static boolean hasAllOk(Map<String, TemplateVariablePresenceCheckEnum> result){
        for(TemplateVariablePresenceCheckEnum e: result.values()){
            if(e != OK){
                return false;
            }
        }
        return true;
    }
    
    /**
     * UNKNOWN_KEY is allowed here. For example, {a=OK, b=UNKNOWN_KEY} gives true, but adding
     * c=MISSING_VALUE gives false.
     */
    public static boolean hasNoMissingVariable(Map<String, TemplateVariablePresenceCheckEnum> result){
        for(TemplateVariablePresenceCheckEnum e: result.values()){
            if(e != OK && e != UNKNOWN_KEY){
                return false;
            }
        }
        return true;
    }
    
    public static boolean hasMissingVariable(Map<String, TemplateVariablePresenceCheckEnum> result){
        return !hasNoMissingVariable(result);
    }
    
    /**
     * Unlike hasNoMissingVariable, this passes MISSING_VALUE and fails only on MISSING_KEY.
     */
    public static boolean hasNoMissingKey(Map<String, TemplateVariablePresenceCheckEnum> result){
        for(TemplateVariablePresenceCheckEnum e: result.values()){
            if(e == MISSING_KEY){
                return false;
            }
        }
        return true;
    }
    
    public static boolean hasMissingKey(Map<String, TemplateVariablePresenceCheckEnum> result){
        return !hasNoMissingKey(result);
    }
    
    public static boolean hasNoUnknownKey(Map<String, TemplateVariablePresenceCheckEnum> result){
        for(TemplateVariablePresenceCheckEnum e: result.values()){
            if(e == UNKNOWN_KEY){
                return false;
            }
        }
        return true;
    }
    
    public static boolean hasUnknownKey(Map<String, TemplateVariablePresenceCheckEnum> result){
        return !hasNoUnknownKey(result);
    }
    
}
