// Stand-in for the messaging service library: who the requests are made as.
package org.whispersystems.signalservice.api.util;

import org.signal.libsignal.protocol.ServiceId;

public interface CredentialsProvider {
    ServiceId.Aci getAci();
    int getDeviceId();
}
