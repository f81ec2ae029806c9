// Stand-in for the messaging service library: a recipient's identity key changed.
package org.whispersystems.signalservice.api.crypto;

public class UntrustedIdentityException extends Exception {
    public UntrustedIdentityException(String message) {
        super(message);
    }
}
