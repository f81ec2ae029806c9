/*
 * Describes an attachment already uploaded, by its CDN key, content type, size and optional file
 * name. It turns into the wire AttachmentPointer builder when a message is assembled.
 */
package io.pelvilin.equation.attachment;

import java.util.Optional;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceAttachmentPointer extends SignalServiceAttachment {
    private final String cdnKey;
    private final String contentType;
    private final int size;
    private final String fileName;

    public SignalServiceAttachmentPointer(String cdnKey, String contentType, int size, String fileName) {
        this.cdnKey = cdnKey;
        this.contentType = contentType;
        this.size = size;
        this.fileName = fileName;
    }

    @Override
    public boolean isStream() {
        return false;
    }

    public Optional<String> getFileName() {
        return Optional.ofNullable(fileName);
    }

    public SignalServiceProtos.AttachmentPointer.Builder toAttachmentPointerBuilder() {
        // CDN key and size are always set; content type and file name only when present, since
        // protobuf setters refuse null.
        SignalServiceProtos.AttachmentPointer.Builder builder = SignalServiceProtos.AttachmentPointer.newBuilder().setCdnKey(cdnKey).setSize(size);
        if (contentType != null) {
            builder.setContentType(contentType);
        }
        getFileName().ifPresent(builder::setFileName);
        // The builder is returned unbuilt so callers can add more fields.
        return builder;
    }
}
