/*
 * Gives per-group zkgroup operations: forGroup wraps a group's secret params in a
 * ClientZkGroupCipher, and the returned object decrypts group blobs such as the avatar.
 */
package io.pelvilin.equation.groups;

import java.io.IOException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public class GroupsV2Operations {
    private final ClientZkOperations clientZkOperations;
    private final int maxGroupSize;

    public GroupsV2Operations(ClientZkOperations clientZkOperations, int maxGroupSize) {
        this.clientZkOperations = clientZkOperations;
        this.maxGroupSize = maxGroupSize;
    }

    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        // A new cipher is made on each call; nothing is cached between groups.
        return new GroupOperations(new ClientZkGroupCipher(groupSecretParams));
    }

    public static class GroupOperations {
        private final ClientZkGroupCipher cipher;

        /**
         * Package-private, so instances come only from forGroup.
         */
        GroupOperations(ClientZkGroupCipher cipher) {
            this.cipher = cipher;
        }

        public byte[] decryptAvatar(byte[] encrypted) throws IOException {
            try {
                return cipher.decryptBlob(encrypted);
            } catch (VerificationFailedException e) {
                throw new IOException("Can't decrypt avatar", e);
            }
        }
    }
}
