// Stand-in for the messaging service library: the protocol store of one account.
package org.whispersystems.signalservice.api;

public interface SignalServiceAccountDataStore {
}
