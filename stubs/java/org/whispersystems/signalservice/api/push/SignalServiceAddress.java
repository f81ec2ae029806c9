// Stand-in for the messaging service library: the address of a service user.
package org.whispersystems.signalservice.api.push;

import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public class SignalServiceAddress {
    private final ServiceId serviceId;
    private final String e164;

    public SignalServiceAddress(ServiceId serviceId) {
        this(serviceId, null);
    }

    public SignalServiceAddress(ServiceId serviceId, String e164) {
        this.serviceId = serviceId;
        this.e164 = e164;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public UUID getUuid() {
        return serviceId.getRawUUID();
    }
}
