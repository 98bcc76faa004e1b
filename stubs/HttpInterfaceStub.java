// Stand-in for the HTTP interface that Back end reads from; not the real service.
// Run: java stubs/HttpInterfaceStub.java <port> <folder>
// A request to /NAME gets 200 with <folder>/NAME.json encrypted as CryptUtil decrypts it
// (Base64 of AES/ECB/PKCS5Padding under the shared key), or 404 when there is no such file.
// Each request's method, path, query, user and Authorization headers and body are printed.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

public class HttpInterfaceStub {
	private static final String KEY = "SolronorHttpKey1";

	public static void main(String[] args) throws IOException {
		Path folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + path + " query=" + exchange.getRequestURI().getRawQuery()
					+ " user=" + exchange.getRequestHeaders().getFirst("user")
					+ " Authorization=" + exchange.getRequestHeaders().getFirst("Authorization") + " body=" + body);
			Path file = folder.resolve(path.substring(1) + ".json");
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] reply = encrypt(Files.readString(file));
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
			exchange.close();
		});
		server.start();
		System.out.println("HTTP interface stand-in on http://localhost:" + args[0] + "/, serving " + folder);
	}

	static byte[] encrypt(String json) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
