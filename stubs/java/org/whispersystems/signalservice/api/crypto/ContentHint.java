// Stand-in for the messaging service library: how a recipient may treat a message it can't decrypt.
package org.whispersystems.signalservice.api.crypto;

public enum ContentHint {
    DEFAULT, RESENDABLE
}
