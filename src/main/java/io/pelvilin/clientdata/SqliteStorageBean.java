/*
 * Opens one SQLite connection for a database file, runs the bundled schema script on it, and hands
 * out one data object per table group, all sharing that connection through getConnection. The data
 * objects are created in field initializers, before the constructor body assigns the connection.
 * This works because they keep only a reference to the bean and ask it for the connection each
 * time a statement is prepared.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.message.AttachmentData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserData;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SqliteStorageBean {
    private final Connection connection;
    private final PreferenceData preferenceData = new PreferenceData(this);
    private final UserData userData = new UserData(this);
    private final RecipientData recipientData = new RecipientData(this);
    private final ChannelData channelData = new ChannelData(this);
    private final GroupData groupData = new GroupData(this);
    private final MessageData messageData = new MessageData(this);
    private final AttachmentData attachmentData = new AttachmentData(this);
    private final CanvasData canvasData = new CanvasData(this);
    private final ProxyData proxyData = new ProxyData(this);

    public SqliteStorageBean(Path dbFile) {
        // The schema is read from a resource beside this class and executed on every open of the
        // database file.
        try (InputStream schema = SqliteStorageBean.class.getResourceAsStream("schema.sql")) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            try (Statement statement = connection.createStatement()) {
                // The script is split on every ';', so no single statement in it may itself
                // contain a semicolon; blank pieces, such as the one after the final ';', are
                // skipped.
                for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (SQLException | IOException e) {
            // Both a failed connection and an unreadable script end construction with one
            // unchecked exception that names the file.
            throw new IllegalStateException("Can't open storage at " + dbFile, e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public PreferenceData preference() {
        return preferenceData;
    }

    public UserData getUserData() {
        return userData;
    }

    /** Ourselves are looked up through the user data. */
    public UserData getUserCache() {
        return userData;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }
}
