package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class AttachmentData extends AbstractData {

    public AttachmentData(SqliteStorageBean storage) {
        super(storage);
    }

    /** Records an attachment of a message; path is the local copy, null while it is not downloaded. */
    public void addAttachment(MessageKey message, SignalServiceProtos.AttachmentPointer pointer, String path) {
        // The new row id is discarded. size is the value the pointer reports.
        insert("INSERT INTO attachment (message_id, cdn_key, content_type, size, file_name, path) VALUES (?, ?, ?, ?, ?, ?)",
                message.id(), pointer.getCdnKey(), pointer.getContentType(), pointer.getSize(), pointer.getFileName(), path);
    }
}
