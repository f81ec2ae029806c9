/*
 * Keeps named string settings in the preference table, one row per name, with a boolean view on
 * top that parses the stored text.
 */
package io.pelvilin.clientdata;

public class PreferenceData extends AbstractData {

    PreferenceData(SqliteStorageBean storage) {
        super(storage);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // A missing row yields the default; any stored text other than "true", in any letter case,
        // parses as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public String get(String key) {
        return queryOne("SELECT value FROM preference WHERE name = ?", rs -> rs.getString(1), key);
    }

    public void put(String key, String value) {
        update("INSERT OR REPLACE INTO preference (name, value) VALUES (?, ?)", key, value);
    }
}
