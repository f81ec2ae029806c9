/*
 * Wraps a local input stream with its content type and file name as an attachment still to be
 * uploaded. SignalSender.uploadAttachment reads it to the end, closes it, and keeps the content
 * type and file name on the resulting pointer.
 */
package io.pelvilin.equation.attachment;

import java.io.InputStream;

public class SignalServiceAttachmentStream extends SignalServiceAttachment {
    private final InputStream inputStream;
    private final String contentType;
    private final String fileName;

    public SignalServiceAttachmentStream(InputStream inputStream, String contentType, long length, String fileName) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    @Override
    public boolean isStream() {
        return true;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }
}
