// Stand-in for the HTTPS servers this project talks to, which can't be had here: a small HTTPS server on
// localhost with a self-signed certificate made at start, which this JVM's HttpsURLConnection is made to trust.
// It answers each path as it has been told (answer/route); an unknown path gives 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

   /** What a path answers: a status and a body. */
   public record Reply(int status, byte[] body) {}

   /** Computes the reply to one request. */
   public interface Route {
      Reply serve(HttpExchange exchange) throws IOException;
   }

   private static final char[] PASSWORD = "standin".toCharArray();

   // one certificate for all stand-ins of this JVM, so that several can run at once and all are trusted
   private static SSLContext ssl;

   private final Map<String, Route> routes = new ConcurrentHashMap<>();
   private final HttpsServer server;

   public StandInServer() throws Exception {
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
      server.createContext("/", exchange -> {
         Route route = routes.get(exchange.getRequestURI().getPath());
         Reply reply = route == null ? new Reply(404, new byte[0])
            : !authorized(exchange) ? new Reply(401, new byte[0])
            : route.serve(exchange);
         exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
         exchange.getResponseBody().write(reply.body());
         exchange.close();
      });
      server.start();
   }

   /** "https://localhost:PORT", to which the paths are appended. */
   public String baseUrl() {
      return "https://localhost:" + server.getAddress().getPort();
   }

   /** Answers GETs and POSTs of the path (without query) with this status and body. */
   public void answer(String path, int status, byte[] body) {
      route(path, exchange -> new Reply(status, body));
   }

   protected void route(String path, Route route) {
      routes.put(path, route);
   }

   /** Whether a request may be served; the stand-ins of servers that want a token override it. */
   protected boolean authorized(HttpExchange exchange) {
      return true;
   }

   public void stop() {
      server.stop(0);
   }

   protected static String read(InputStream in) throws IOException {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
   }

   private static synchronized SSLContext sslContext() throws Exception {
      if (ssl == null) {
         File dir = Files.createTempDirectory("standin").toFile();
         File store = new File(dir, "localhost.p12");
         Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
         String output = read(keytool.getInputStream());
         if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
         }
         KeyStore keys = KeyStore.getInstance("PKCS12");
         try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
         }
         store.delete();
         dir.delete();
         KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
         trusted.load(null, null);
         trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(keys, PASSWORD);
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(trusted);
         ssl = SSLContext.getInstance("TLS");
         ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      }
      HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
      return ssl;
   }
}
