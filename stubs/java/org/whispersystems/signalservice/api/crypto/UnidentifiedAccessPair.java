// Stand-in for the messaging service library: the recipient's access (may be null) and our own.
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccessPair(UnidentifiedAccess targetUnidentifiedAccess, UnidentifiedAccess selfUnidentifiedAccess) {
}
