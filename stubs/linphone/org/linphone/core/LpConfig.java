// Stand-in for the Linphone SIP library (not served): its settings, kept in memory by section and key.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LpConfig {
    private final Map<String, Boolean> values = new HashMap<>();

    public boolean getBool(String section, String key, boolean defaultValue) {
        Boolean value = values.get(section + "/" + key);
        return value != null ? value : defaultValue;
    }

    public void setBool(String section, String key, boolean value) { values.put(section + "/" + key, value); }
}
