/*
 * Checks the TLS platform wrapper two ways: a client and a server made from the same SSLContext
 * handshake over loopback and must both settle on h2, and a separate class loader hides the
 * bundled native library so that create() must return null. The handshake test needs the context
 * initialised by initWithSelfSignedCert before any socket is made. It also needs
 * configureTlsExtensions called on each socket before that socket's handshake starts, so that
 * getSelectedProtocol has a negotiated protocol to report.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConscryptPlatformTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clientAndServerOnLoopbackAgreeOnH2() throws Exception {
        // create() returns null where Conscrypt cannot load, as the second test shows, so this
        // assert stops the test before a bare NullPointerException.
        TlsPlatform platform = ConscryptPlatform.create();
        assertNotNull(platform);
        SSLContext context = platform.newSSLContext();
        initWithSelfSignedCert(context);
        // Both sides offer the same list with h2 first, so h2 is expected whichever side's order
        // decides.
        List<String> protocols = Arrays.asList("h2", "http/1.1");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. A backlog
        // of 1 is enough for the single client, and binding to loopback keeps the test off the
        // network.
        try (SSLServerSocket server = (SSLServerSocket)
                context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // The server runs on the executor because accept and its handshake block, and each
            // handshake only completes while the other side runs at the same time.
            Future<String> serverSide = executor.submit(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    platform.configureTlsExtensions(socket, null, protocols);
                    socket.startHandshake();
                    return platform.getSelectedProtocol(socket);
                }
            });
            try (SSLSocket client = (SSLSocket)
                    context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                // The host name given here is the CN that the self-signed certificate is made for.
                platform.configureTlsExtensions(client, "localhost", protocols);
                client.startHandshake();
                assertEquals("h2", platform.getSelectedProtocol(client));
            }
            // The 10-second bound turns a server handshake that never ends into a TimeoutException
            // instead of a hung test.
            assertEquals("h2", serverSide.get(10, TimeUnit.SECONDS));
        } finally {
            // The server socket is already closed when this runs, which ends a pending accept;
            // shutdownNow then interrupts the worker thread.
            executor.shutdownNow();
        }
    }

    @Test
    public void createIsNullWhereConscryptIsNotAvailable() throws Exception {
        // Conscrypt's classes without its bundled native library, as on a platform it was not built for.
        URL[] path = {location(ConscryptPlatform.class), location(Conscrypt.class)};
        // The parent is the platform loader, so both classes are defined afresh from these two
        // locations instead of being taken from the test's class path.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL getResource(String name) {
                // Hiding every resource under META-INF/native/ keeps the native library from being
                // found, which is what makes isAvailable report false.
                return name.startsWith("META-INF/native/") ? null : super.getResource(name);
            }
        }) {
            // Both calls go through reflection because the classes in this loader are distinct
            // from the ones this test is compiled against.
            assertEquals(false, loader.loadClass(Conscrypt.class.getName()).getMethod("isAvailable").invoke(null));
            assertNull(loader.loadClass(ConscryptPlatform.class.getName()).getMethod("create").invoke(null));
        }
    }

    /**
     * Returns the jar or directory that the class was loaded from, used above as a class-path
     * entry.
     */
    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /** A key store made by the JDK's keytool holds the server's key and is also the trust store. */
    private void initWithSelfSignedCert(SSLContext context) throws Exception {
        File file = new File(tmp.getRoot(), "server.p12");
        char[] password = "password".toCharArray();
        // The keytool of the running JDK writes one EC key pair, with a self-signed certificate
        // valid for one day, under the alias server. inheritIO sends keytool's output to the test
        // log.
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(password)).inheritIO().start();
        // A non-zero exit code means no usable key store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same key store, so the client trusts exactly the certificate that
        // the server presents.
        trust.init(store);
        // The null random source lets the context use its default.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    }
}
