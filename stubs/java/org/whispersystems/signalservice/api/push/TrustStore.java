// Stand-in for the messaging service library: the certificates the service connections trust.
package org.whispersystems.signalservice.api.push;

public interface TrustStore {
}
