/*
 * Reads our own state: getUser resolves the self key from the user cache through UserService, and
 * getPreferences reads two stored booleans, each true when unset.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.PreferenceData;
import io.pelvilin.clientdata.SqliteStorageBean;

/** Our own account: our user and our preferences. */
public record Account(SqliteStorageBean storage, UserService userService) {

    public record Preferences(boolean readReceipts, boolean typingIndicators) {
    }

    public UserRecord getUser() {
        return userService.getUserByUserKey(storage.getUserCache().getSelf().key());
    }

    public Preferences getPreferences() {
        PreferenceData preferences = storage.preference();
        return new Preferences(preferences.getBoolean("readReceipts", true), preferences.getBoolean("typingIndicators", true));
    }
}
