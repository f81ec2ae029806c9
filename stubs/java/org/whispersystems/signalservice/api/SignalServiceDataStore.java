// Stand-in for the messaging service library: the root protocol store.
package org.whispersystems.signalservice.api;

public interface SignalServiceDataStore {
    SignalServiceAccountDataStore aci();
}
