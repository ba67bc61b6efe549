/*
 * Stand-in for the update server (https://acme.example/...), which can't be had here: a static
 * HTTPS file server on this machine that serves the files of a folder. It uses the JVM's default
 * SSL context, whose key store the run points at stubs/update-server.p12 (a self-signed
 * certificate for acme.example); the run's hosts file points acme.example at 127.0.0.1.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
	public final HttpsServer server;
	final File root;

	public UpdateServer(File root, int port) throws Exception {
		this.root = root.getCanonicalFile();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::serve);
		server.start();
	}

	void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
		exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
