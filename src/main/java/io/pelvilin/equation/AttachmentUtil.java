/*
 * File helpers for attachments: saving what a URL serves to a local path, and wrapping a local
 * file as an outgoing attachment stream.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AttachmentUtil {

    /** Copies what the URL serves over the destination file. */
    public static void storeAttachmentBackup(String url, Path destination) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            // REPLACE_EXISTING overwrites an earlier copy instead of failing.
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        Path path = attachment.getPath();
        // The input stream is opened here and handed over unclosed; the content type is null when
        // the platform can't probe it.
        return new SignalServiceAttachmentStream(Files.newInputStream(path), Files.probeContentType(path), Files.size(path),
                path.getFileName().toString());
    }
}
