/*
 * Supplies a TLS platform backed by Conscrypt: create returns null when Conscrypt's engine socket
 * class is missing or Conscrypt is unavailable, and otherwise makes engine sockets the default.
 * SSL contexts come from a new OpenSSLProvider each time. On Conscrypt sockets, hostname, session
 * tickets and ALPN protocols are set and the negotiated protocol read directly; other sockets fall
 * back to TlsPlatform's behavior.
 */
package app.tls;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLProvider;

public class ConscryptPlatform extends TlsPlatform {

  private ConscryptPlatform() {
  }

  public static TlsPlatform create() {
    try {
      Class.forName("org.conscrypt.ConscryptEngineSocket");
      if (!Conscrypt.isAvailable()) {
        return null;
      }
      Conscrypt.setUseEngineSocketByDefault(true);
      return new ConscryptPlatform();
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private Provider createProvider() {
    return new OpenSSLProvider();
  }

  @Override public void configureTlsExtensions(
      SSLSocket sslSocket, String hostname, List protocols) {
    if (Conscrypt.isConscrypt(sslSocket)) {
      // With no hostname, session tickets and the hostname are left unset, but application
      // protocols are still applied.
      if (hostname != null) {
        Conscrypt.setUseSessionTickets(sslSocket, true);
        Conscrypt.setHostname(sslSocket, hostname);
      }
      Conscrypt.setApplicationProtocols(sslSocket,
          protocolNames(protocols).toArray(new String[0]));
    } else {
      super.configureTlsExtensions(sslSocket, hostname, protocols);
    }
  }

  @Override public SSLContext newSSLContext() {
    try {
      return SSLContext.getInstance("TLS", createProvider());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("No TLS provider", e);
    }
  }

  @Override public String getSelectedProtocol(SSLSocket socket) {
    if (Conscrypt.isConscrypt(socket)) {
      return Conscrypt.getApplicationProtocol(socket);
    } else {
      return super.getSelectedProtocol(socket);
    }
  }
}
