// Stand-in for the messaging service library: the 16-byte access key for sealed-sender delivery.
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccess(byte[] unidentifiedAccessKey) {
}
