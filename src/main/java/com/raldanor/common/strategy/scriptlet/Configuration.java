package com.raldanor.common.strategy.scriptlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings that the configuration files loaded through the scriptlet API hold, by name.
 */
public class Configuration {

    private final Map<String, Setting> settings = new ConcurrentHashMap<String, Setting>();

    /**
     * @return the setting, or null when no loaded file holds it
     */
    public Setting getSetting(final String name) {
        return settings.get(name);
    }

    public Collection<Setting> getSettings() {
        return new ArrayList<Setting>(settings.values());
    }

    /**
     * Adds the properties read from a file; with OVERWRITE a value replaces the one already
     * loaded under its name, with NONE the value already loaded stays.
     */
    void load(final Properties properties, final String source, final ScriptletEnvironment.LoadMode loadMode) {
        for (final String name : properties.stringPropertyNames()) {
            final Setting setting = new Setting(name, properties.getProperty(name), source);
            if (loadMode == ScriptletEnvironment.LoadMode.OVERWRITE) {
                settings.put(name, setting);
            } else {
                settings.putIfAbsent(name, setting);
            }
        }
    }

    /**
     * A named value, and the file it was loaded from.
     */
    public static class Setting {

        private final String name;
        private final String value;
        private final String source;

        Setting(final String name, final String value, final String source) {
            this.name = name;
            this.value = value;
            this.source = source;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getSource() {
            return source;
        }
    }
}
