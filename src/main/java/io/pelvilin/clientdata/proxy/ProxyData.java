/*
 * Inserts proxy settings and returns the row id the database generated for them.
 */
package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;

public class ProxyData extends AbstractData {

    public ProxyData(SqliteStorageBean storage) {
        super(storage);
    }

    public long createProxy(ProxyRecord proxy) {
        // The record's own id is not written; the generated one is returned instead.
        return insert("INSERT INTO proxy (host, port, identifier, remote_id) VALUES (?, ?, ?, ?)",
                proxy.host(), proxy.port(), proxy.identifier(), proxy.remoteId());
    }
}
