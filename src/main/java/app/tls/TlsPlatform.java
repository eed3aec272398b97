package app.tls;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The TLS features a connection needs from its platform. This base uses the default provider
 * and sets no TLS extensions; subclasses such as ConscryptPlatform add them.
 */
public class TlsPlatform {

  public TlsPlatform() {
  }

  /**
   * Sets SNI, session tickets and ALPN protocols where the platform supports them. Here: none.
   */
  public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
  }

  public SSLContext newSSLContext() {
    try {
      return SSLContext.getInstance("TLS");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("No TLS provider", e);
    }
  }

  /**
   * Returns the protocol that ALPN agreed on, or null when it is unknown.
   */
  public String getSelectedProtocol(SSLSocket socket) {
    return null;
  }

  /**
   * The protocols as their ALPN names.
   */
  public static List<String> protocolNames(List protocols) {
    List<String> names = new ArrayList<>(protocols.size());
    for (Object protocol : protocols) {
      names.add(protocol.toString());
    }
    return names;
  }
}
