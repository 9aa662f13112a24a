// A plain stand-in for the game's two collectors, analytics.collector.example and
// sfengine.collector.example: prints each batch posted to it and answers "ok".
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Collector {
    public static void main(String[] args) throws Exception {
        char[] password = "collector".toCharArray();
        File key = new File("target/collector.p12");
        if (!key.exists()) {
            key.getParentFile().mkdirs();
            new ProcessBuilder(("keytool -genkeypair -alias collector -keyalg RSA -dname CN=collector"
                    + " -ext SAN=dns:analytics.collector.example,dns:sfengine.collector.example -keystore "
                    + key + " -storetype PKCS12 -storepass collector -validity 3650").split(" "))
                    .inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance(key, password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/event", exchange -> {
            System.out.println(exchange.getRequestHeaders().getFirst("Host") + ": "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            byte[] ok = "\"ok\"".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on 127.0.0.1:443");
    }
}
