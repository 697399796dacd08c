// Stand-in (stubs/) for the database's configuration: the values set with `with`, and each other
// setting's default.
package org.neo4j.configuration;

import java.util.HashMap;
import java.util.Map;

public final class Config {
    private final Map<Setting<?>, Object> values;

    private Config(Map<Setting<?>, Object> values) {
        this.values = values;
    }

    public static Config defaults() {
        return new Config(Map.of());
    }

    /** A copy of this configuration with the setting given a value. */
    public <T> Config with(Setting<T> setting, T value) {
        Map<Setting<?>, Object> copy = new HashMap<>(values);
        copy.put(setting, value);
        return new Config(copy);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Setting<T> setting) {
        return values.containsKey(setting) ? (T) values.get(setting) : setting.defaultValue();
    }
}
