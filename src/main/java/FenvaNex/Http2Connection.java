package FenvaNex;

import java.util.Vector;

/**
 * One HTTP/2 connection of a client component: the outgoing request headers and the component
 * that holds the HPACK tables. Only the frame classes use it; no request runs over HTTP/2.
 */
class Http2Connection {

  /** The request headers (HeaderField) that the next HEADERS frame encodes. */
  Vector headers = new Vector();

  private final HttpComponent client;

  Http2Connection(HttpComponent client) {
    this.client = client;
  }

  HttpComponent getClient() {
    return client;
  }
}
