/*
 * Stand-in for the game's update server (javaversion.php), which can't be had here.
 * A small HTTP server on 127.0.0.1: GET /javaversion.php answers "VERSION,URL", and URL
 * serves the bytes of the APK file that it was started with; any other path is a 404.
 * Point CheckVersion at it with the system property update.url = versionUrl().
 * versionRequests() counts the version requests it has answered.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer {
	private final HttpServer server;
	private final AtomicInteger versionRequests = new AtomicInteger();

	public UpdateServer(final String version, final File apk) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/javaversion.php", exchange -> {
			reply(exchange, (version + "," + base() + "/" + apk.getName()).getBytes(StandardCharsets.UTF_8));
			versionRequests.incrementAndGet();
		});
		server.createContext("/" + apk.getName(), exchange -> reply(exchange, Files.readAllBytes(apk.toPath())));
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String versionUrl() {
		return base() + "/javaversion.php";
	}

	public int versionRequests() {
		return versionRequests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
