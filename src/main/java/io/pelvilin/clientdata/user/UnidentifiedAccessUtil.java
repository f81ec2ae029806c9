/*
 * Builds the unidentified access values for sealed sender from a user's mode and profile key,
 * giving either none, a random key or a key derived from the profile key.
 */
package io.pelvilin.clientdata.user;

import java.security.SecureRandom;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

/** Sealed sender modes: 0 unknown, 1 disabled, 2 enabled, 3 unrestricted. */
public class UnidentifiedAccessUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static UnidentifiedAccess getUnidentifiedAccess(int sealedSenderMode, byte[] profileKey) throws InvalidCertificateException, InvalidInputException {
        // Mode 1 or a null profile key means no access; modes 0, 2 and any other value fall
        // through to derivation below.
        if (sealedSenderMode == 1 || profileKey == null) {
            return null;
        }
        if (sealedSenderMode == 3) {
            // Mode 3 gets 16 fresh random bytes on every call instead of a derived key.
            byte[] accessKey = new byte[16];
            RANDOM.nextBytes(accessKey);
            return new UnidentifiedAccess(accessKey);
        }
        return new UnidentifiedAccess(new ProfileKey(profileKey).deriveAccessKey());
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(int sealedSenderMode, byte[] profileKey, byte[] selfProfileKey) throws InvalidCertificateException, InvalidInputException {
        // Our own side always uses mode 0, so it is derived from selfProfileKey, or null if that
        // key is null.
        return new UnidentifiedAccessPair(getUnidentifiedAccess(sealedSenderMode, profileKey), getUnidentifiedAccess(0, selfProfileKey));
    }
}
