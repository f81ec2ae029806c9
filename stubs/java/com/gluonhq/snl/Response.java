// Stand-in for the network layer library: the answer to a request.
package com.gluonhq.snl;

public record Response(int statusCode, byte[] body) {
}
