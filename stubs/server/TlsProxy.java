/*
 * Stand-in for the network between the app and the registration server's hosts, which it calls over
 * HTTPS: the proxy that the JVM's https.proxyHost and https.proxyPort point at. It takes each call's
 * CONNECT, ends its TLS with a certificate made here for the app's three hosts, and hands the plain
 * request on to a server on this machine (the registration server stand-in). start() points the
 * JVM's HTTPS proxy at it and has the JVM's HTTPS client trust that certificate, and it alone.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TlsProxy {

    private static final String PASSWORD = "stand-in";
    private static SSLContext tls;

    private final ServerSocket listener;
    private final int target;

    /** A proxy in front of the plain HTTP server on this machine's port target. */
    public TlsProxy(int target) throws IOException {
        this.target = target;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts taking calls and points this JVM's HTTPS proxy (https.proxyHost, https.proxyPort) at it. */
    public void start() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("https.proxyHost", listener.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", "" + listener.getLocalPort());
        daemon(() -> {
            try {
                while (true) {
                    Socket call = listener.accept();
                    daemon(() -> serve(call));
                }
            } catch (IOException stopped) {
                // the listener is closed
            }
        });
    }

    public void stop() {
        close(listener);
    }

    private void serve(Socket call) {
        try {
            // The CONNECT request, up to its empty line: the client sends nothing more until it is answered
            InputStream in = call.getInputStream();
            for (int last = 0, c; last != 0x0d0a0d0a; last = (last << 8) | c) {
                if ((c = in.read()) < 0) {
                    throw new IOException("no CONNECT");
                }
            }
            call.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(call, null, call.getPort(), true);
            secure.setUseClientMode(false);
            Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
            InputStream answers = server.getInputStream();
            OutputStream back = secure.getOutputStream();
            daemon(() -> pipe(answers, back, secure));
            pipe(secure.getInputStream(), server.getOutputStream(), server);
        } catch (IOException e) {
            close(call);
        }
    }

    /** Passes on what one side sends until it ends, then closes the other side. */
    private static void pipe(InputStream from, OutputStream to, Socket end) {
        try {
            from.transferTo(to);
        } catch (IOException e) {
            // that side went away
        }
        close(end);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /** The TLS of the stand-in: a key and certificate for the three hosts, made once by the JDK's keytool. */
    private static synchronized SSLContext tls() {
        if (tls == null) {
            try {
                File store = File.createTempFile("registration", ".p12");
                store.delete();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "registration",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=registration server stand-in",
                        "-ext", "SAN=dns:pedals.example,dns:service.example,dns:server.example")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, PASSWORD.toCharArray());
                }
                store.delete();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, PASSWORD.toCharArray());
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (IOException | InterruptedException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return tls;
    }
}
