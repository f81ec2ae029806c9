/*
 * Keeps our account's ACI and device id as strings in the storage's preferences and serves them
 * back as the credentials provider. A store with nothing saved yields a null ACI and device 0.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.PreferenceData;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/** The account's store: our ACI and device id, kept in the preferences. */
public class WaveStore implements SignalServiceAccountDataStore, CredentialsProvider {
    private final PreferenceData preferences;

    public WaveStore(SqliteStorageBean storage) {
        this.preferences = storage.preference();
    }

    public void setCredentials(ServiceId.Aci aci, int deviceId) {
        // Both values are stored as text, the ACI as its raw UUID string, and are parsed again on
        // every read.
        preferences.put("aci", aci.getRawUUID().toString());
        preferences.put("deviceId", String.valueOf(deviceId));
    }

    public CredentialsProvider getCredentialsProvider() {
        return this;
    }

    @Override
    public ServiceId.Aci getAci() {
        String aci = preferences.get("aci");
        // A missing key gives null; a stored value that is not a UUID makes UUID.fromString throw.
        return aci == null ? null : new ServiceId.Aci(UUID.fromString(aci));
    }

    @Override
    public int getDeviceId() {
        String deviceId = preferences.get("deviceId");
        // A missing key gives 0; a non-numeric stored value throws NumberFormatException.
        return deviceId == null ? 0 : Integer.parseInt(deviceId);
    }
}
