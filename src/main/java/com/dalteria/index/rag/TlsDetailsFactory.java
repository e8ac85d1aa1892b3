/*
 * Builds TLS details for the HTTP core reactor from each SSL engine's session and its negotiated
 * application protocol.
 */
package com.dalteria.index.rag;

import java.util.Objects;

import javax.net.ssl.SSLEngine;

import org.apache.hc.core5.function.Factory;
import org.apache.hc.core5.reactor.ssl.TlsDetails;

class TlsDetailsFactory implements Factory<SSLEngine, TlsDetails> {

  TlsDetailsFactory(OpensearchJavaClient client) {
    // The client is null-checked only and never stored.
    Objects.requireNonNull(client);
  }

  @Override
  public TlsDetails create(final SSLEngine sslEngine) {
    return new TlsDetails(sslEngine.getSession(), sslEngine.getApplicationProtocol());
  }
}
