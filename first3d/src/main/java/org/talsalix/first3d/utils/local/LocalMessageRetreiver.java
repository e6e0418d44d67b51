/*
 * Looks up message text in one shared static ResourceBundle, first messages-fr; setLocale replaces
 * it for all callers, picking French only for exactly "fr" and English otherwise.
 */
package org.talsalix.first3d.utils.local;

import java.util.ResourceBundle;

public class LocalMessageRetreiver {

    static ResourceBundle resb = ResourceBundle.getBundle("messages-fr"); 
    
    public static String getMessage(String messageKey) {
        try {
            return resb.getString(messageKey);
        } catch (Exception e) {
            return "MissingMsg";
        }
    }
    
    public static void setLocale(String local) {
        if (local.equals("fr")) {
            resb = ResourceBundle.getBundle("messages-fr");
        } else {
            resb = ResourceBundle.getBundle("messages-en");
        }
    }
}
