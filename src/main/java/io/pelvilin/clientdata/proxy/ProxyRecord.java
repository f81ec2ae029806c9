/*
 * Proxy settings; the id is a boxed Long and so may be null.
 */
package io.pelvilin.clientdata.proxy;

public record ProxyRecord(Long id, String host, int port, String identifier, String remoteId) {
}
