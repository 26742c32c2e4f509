// CDN stand-in for the mod's servers (loader index, launcher version index, asset CDN, Fabric-API list):
// serves the files of a folder laid out as <host>/<path> over HTTPS, 404 for what isn't there. Its
// certificate is the key store that javax.net.ssl.keyStore names (stubs/cdn.p12).
package net.selvotro.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class CdnServer {

    public static HttpsServer start(Path root, int port) throws IOException, GeneralSecurityException {
        Path base = root.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path file = base.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(base) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), 443);
        System.out.println("CDN stand-in serving " + args[0] + " on port 443");
    }

}
