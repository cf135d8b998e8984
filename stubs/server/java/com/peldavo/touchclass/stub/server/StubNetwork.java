/*
 * STAND-IN routing for the local stand-in server (see StubServer): the app names a few fixed https hosts (the
 * version file, the SSO token host, CSS, the default API and resource domains). apply() sends every request of
 * this JVM that is not already for 127.0.0.1 through a small CONNECT-capable proxy on 127.0.0.1, which hands it to
 * the stand-in server (https is ended in the proxy with a certificate for those host names, made here with the
 * JDK's keytool, and trusted through javax.net.ssl.trustStore and the default SSLContext). Nothing leaves 127.0.0.1.
 * Under Robolectric it also lets Retrofit post its callbacks to the main looper (see retrofitOnAndroid).
 */
package com.peldavo.touchclass.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubNetwork {

    /** Host names the certificate covers: the fixed hosts of the code and the default domains. */
    static final String SAN = "dns:*.learnapp.example,dns:*.lesson-app.example,dns:lesson-app-help.example,dns:help.service.example,"
            + "dns:resources.example,dns:help-assets.example,dns:image-resize.example,dns:dev-api.example,dns:dev-cp.example,dns:localhost,"
            + "dns:wh.jandi.com";
    static final char[] PASS = "changeit".toCharArray();

    static ServerSocket proxy;
    static int target;
    static SSLContext serverTls;

    private StubNetwork() {}

    /**
     * Routes this JVM's outgoing requests to the stand-in server at base (as StubServer.start() returns it):
     * starts the proxy, sets the default ProxySelector and the http(s).proxyHost/Port properties, and makes the
     * stand-in's certificate trusted. Safe to call again (e.g. after a restart of the server).
     */
    public static synchronized void apply(String base) throws Exception {
        target = URI.create(base).getPort();
        retrofitOnAndroid();
        if (proxy == null) {
            File dir = tlsDir();
            File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
            if (!keys.exists() || !trust.exists()) makeCertificate(keys, trust);
            serverTls = context(keys, null);
            SSLContext client = context(null, trust);
            System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(StubNetwork::accept, "stub-proxy");
            accept.setDaemon(true);
            accept.start();
        }
        String port = String.valueOf(proxy.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        final Proxy via = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                boolean local = host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]");
                return Collections.singletonList(local ? Proxy.NO_PROXY : via);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
    }

    /**
     * Under Robolectric: Retrofit takes its main-thread callback executor only when java.vm.name is "Dalvik", and the
     * app's ApiCallAdapter needs that executor. Sets the name while Retrofit picks its platform (once per class
     * loader, so before the first Retrofit is built), then restores it.
     */
    static void retrofitOnAndroid() {
        ClassLoader loader = StubNetwork.class.getClassLoader();
        if (!loader.getClass().getName().startsWith("org.robolectric.")) return;
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, loader);
        } catch (ClassNotFoundException ignored) {
            // no Retrofit on this class path
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public static int proxyPort() { return proxy.getLocalPort(); }

    static File tlsDir() {
        File target = new File("target");
        // named by the host list, so that a changed list makes a new certificate
        String name = "stub-server-tls-" + Integer.toHexString(SAN.hashCode());
        File dir = target.isDirectory() ? new File(target, name) : new File(System.getProperty("java.io.tmpdir"), name);
        dir.mkdirs();
        return dir;
    }

    /** A self-signed certificate for the SAN names (keytool -genkeypair), and a trust store holding it. */
    static void makeCertificate(File keys, File trust) throws Exception {
        File cert = new File(keys.getParentFile(), "server.cer");
        keys.delete();
        trust.delete();
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub-server",
                "-ext", "SAN=" + SAN, "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS), "-keypass", new String(PASS));
        keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", new String(PASS), "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trust.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASS));
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and SunJSSE then fails to start (its curve
     * table asks the first provider for EC parameters of binary curves, which Conscrypt rejects): TLS goes through
     * Conscrypt there, through SunJSSE elsewhere.
     */
    static SSLContext context(File keys, File trust) throws Exception {
        java.security.Provider first = java.security.Security.getProviders()[0];
        SSLContext ctx = SSLContext.getInstance("TLS", first.getName().equals("Conscrypt") ? first : java.security.Security.getProvider("SunJSSE"));
        KeyManagerFactory kmf = null;
        TrustManagerFactory tmf = null;
        if (keys != null) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
            kmf.init(load(keys), PASS);
        }
        if (trust != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
            tmf.init(load(trust));
        }
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        return ctx;
    }

    static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, PASS); }
        return ks;
    }

    // ------------------------------------------------------------------ proxy

    static void accept() {
        while (true) {
            try {
                Socket client = proxy.accept();
                Thread t = new Thread(() -> tunnel(client), "stub-proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT: answer 200, end TLS here and pipe the plain stream to the server; plain HTTP: pipe as it is. */
    static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            byte[] head = readHead(in);
            String line = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
                if (line.startsWith("CONNECT ")) {
                    OutputStream out = c.getOutputStream();
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    String host = line.split(" ")[1].split(":")[0];
                    SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(c, host, c.getPort(), false);
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    pipe(tls.getInputStream(), tls.getOutputStream(), server, new byte[0]);
                } else {
                    pipe(in, c.getOutputStream(), server, head);
                }
            }
        } catch (IOException ignored) {
            // the client or the server closed the connection
        }
    }

    static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last = 0;
        while (last != 0x0d0a0d0a && (b = in.read()) != -1) {
            head.write(b);
            last = (last << 8) | b;
        }
        return head.toByteArray();
    }

    static void pipe(InputStream clientIn, OutputStream clientOut, Socket server, byte[] first) throws IOException {
        OutputStream serverOut = server.getOutputStream();
        serverOut.write(first);
        serverOut.flush();
        Thread back = new Thread(() -> {
            try {
                server.getInputStream().transferTo(clientOut);
            } catch (IOException ignored) {
                // closed
            } finally {
                try { clientOut.close(); } catch (IOException ignored) { }
            }
        }, "stub-proxy-back");
        back.setDaemon(true);
        back.start();
        byte[] buf = new byte[8192];
        int n;
        while ((n = clientIn.read(buf)) != -1) {
            serverOut.write(buf, 0, n);
            serverOut.flush();
        }
    }
}
