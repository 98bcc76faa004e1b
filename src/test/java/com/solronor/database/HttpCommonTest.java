/*
 * Tests HttpCommon against an in-process HTTP server on a free local port. The server records each
 * request and replies with the rows JSON, encrypted the way CryptUtil decrypts it. Each test
 * builds its own HttpCommon and calls it, then checks both the return value and what the server
 * last saw, so the recorded fields are read right after the call that set them. The tests cover
 * connection lists, how a URL is split into method, headers and form parameters, the row cursor,
 * paging, table names, failed replies and the command-line entry point.
 */
package com.solronor.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpServer;

class HttpCommonTest {
	/**
	 * Two rows with string fields id and name; read in order, they give 1笔 then 2纸.
	 */
	static final String ROWS = "{\"rows\":[{\"id\":\"1\",\"name\":\"笔\"},{\"id\":\"2\",\"name\":\"纸\"}]}";
	static HttpServer server;
	static String base;
	// the last request the server saw
	static String method, query, user, authorization, body;

	@BeforeAll
	static void start() throws Exception {
		new File("D:").mkdirs();
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			query = exchange.getRequestURI().getRawQuery();
			user = exchange.getRequestHeaders().getFirst("user");
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			// Only /rows gets an encrypted body; any other path gets plain text the client cannot
			// decrypt, and /missing also gets status 404.
			byte[] reply = path.equals("/rows") ? encrypt(ROWS) : "not encrypted".getBytes();
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Uses the same algorithm and shared key as CryptUtil, so the Base64 output decrypts back to
	 * the JSON; checked exceptions are wrapped because the exchange handler may only throw
	 * IOException.
	 */
	static byte[] encrypt(String json) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SolronorHttpKey1".getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static HttpCommon connected() {
		HttpCommon common = new HttpCommon();
		assertTrue(common.connect("c", base + "/rows?requestType=GET&tableKey=rows"));
		return common;
	}

	@Test
	void connectionsFromFile() throws Exception {
		Path file = Files.writeString(Path.of("conns.json"), "[{\"name\":\"a\",\n\"url\":\"http://x/a?tableKey=t\"}]");
		HttpCommon common = new HttpCommon();
		assertTrue(common.setConnFileName(file.toString()));
		// The connection file is a JSON array of name/url objects, and getConnURL looks up a URL
		// by name, giving null for an unknown name.
		assertEquals("http://x/a?tableKey=t", common.getConnURL("a"));
		assertNull(common.getConnURL("b"));
		assertFalse(new HttpCommon().setConnFileName("no-such-file.json"));
	}

	@Test
	void connectionsFromArray() {
		HttpCommon common = new HttpCommon();
		common.setConnObject(JSONArray.parseArray("[{\"name\":\"a\",\"url\":\"u1\"},{\"name\":\"b\",\"url\":\"u2\"}]"));
		assertEquals("u2", common.getConnURL("b"));
	}

	@Test
	void connectWithGet() throws Exception {
		// without the D: folder the request is still sent
		Files.deleteIfExists(Path.of("D:", "a.txt"));
		// With the folder gone, the expected query n=2 shows that the request still goes out and
		// that tableKey is left out of it.
		Files.deleteIfExists(Path.of("D:"));
		assertTrue(new HttpCommon().connect("c", base + "/rows?tableKey=rows&n=2"));
		assertEquals("n=2", query);
		new File("D:").mkdirs();
		HttpCommon common = new HttpCommon();
		String url = base + "/rows?city=a/b+c&q=a b?&e=&eq=x=y&requestType=GET&tableKey=rows&user=ann&Authorization=Bearer abc==&n=1";
		assertTrue(common.connect("c", url));
		assertEquals("GET", method);
		// requestType, tableKey, user and Authorization leave the query, and the rest are
		// form-encoded: a/b+c becomes a%2Fb%2Bc, a b? becomes a+b%3F, x=y becomes x%3Dy, and the
		// empty e= stays.
		assertEquals("city=a%2Fb%2Bc&q=a+b%3F&e=&eq=x%3Dy&n=1", query);
		assertEquals("ann", user);
		assertEquals("Bearer abc==", authorization);
		// The client is expected to write the full URL to a.txt, with the Authorization value
		// replaced by ***.
		assertEquals(url.replace("Bearer abc==", "***"), Files.readString(Path.of("D:", "a.txt")));
		assertTrue(common.open("", 0));
	}

	@Test
	void connectWithPost() {
		HttpCommon common = new HttpCommon();
		assertTrue(common.connect("c", base + "/rows?requestType=POST&tableKey=rows&city=a/b+c&n=1"));
		assertEquals("POST", method);
		// With POST the remaining parameters travel form-encoded in the body instead of the query.
		assertEquals("city=a%2Fb%2Bc&n=1", body);
	}

	static String row(HttpCommon common) {
		Map<String, String> row = new HashMap<>();
		// Field indexes run from 1 to getFieldCount; collecting them in a map keeps the check
		// independent of field order.
		for (int i = 1; i <= common.getFieldCount(); i++) {
			row.put(common.getFieldNameByIndex(i), common.getValueByIndex(i, common.getFieldTypeByIndex(i)));
		}
		return row.get("id") + row.get("name");
	}

	@Test
	void fieldsAndCursor() {
		HttpCommon common = connected();
		assertEquals(2, common.getFieldCount());
		assertEquals(JSONArray.toJSONString(List.of(common.getFieldNameByIndex(1), common.getFieldNameByIndex(2))), common.getFieldNames(""));
		assertEquals(1, common.getFieldTypeByIndex(1));
		String rows = "";
		while (common.next()) {
			rows += row(common);
		}
		assertEquals("1笔2纸", rows);
		common.disConnect();
		// After disConnect the rows are still held, and next starts again from the first row.
		assertTrue(common.next());
		assertEquals("1笔", row(common));
	}

	@Test
	void resultsByPage() {
		HttpCommon common = connected();
		// A page size above the row count returns all rows; size 1 returns only the first, as a
		// name-to-value map.
		assertEquals(2, common.getResultsByPage("c", "", 5).size());
		List<Map<String, Object>> page = common.getResultsByPage("c", "", 1);
		assertEquals(List.of(Map.of("id", "1", "name", "笔")), page);
	}

	@Test
	void testConnection() {
		assertTrue(HttpCommon.testConnection("http", base + "/rows?tableKey=rows&e=", "", ""));
		assertFalse(HttpCommon.testConnection("http", base + "/missing?tableKey=rows", "", ""));
	}

	@Test
	void tableName() {
		// A tableKey found in the reply comes back as a one-item JSON array, an absent one as []
		// and a 404 as null; tableKey is again left out of the query.
		assertEquals("[\"rows\"]", HttpCommon.getTableName("http", base + "/rows?tableKey=rows&q=a b&e=", "", ""));
		assertEquals("q=a+b&e=", query);
		assertEquals("[]", HttpCommon.getTableName("http", base + "/rows?tableKey=other", "", ""));
		assertNull(HttpCommon.getTableName("http", base + "/missing?tableKey=rows", "", ""));
	}

	@Test
	void failedReplies() {
		HttpCommon common = new HttpCommon();
		// /bad replies 200 with plain text, so decryption fails and connect reports false; open
		// then fails as well.
		assertFalse(common.connect("c", base + "/bad?tableKey=rows"));
		assertFalse(common.open("", 0));
		// A 404 makes connect false even on an object that connected before.
		assertFalse(connected().connect("c", base + "/missing?tableKey=rows"));
	}

	@Test
	void mainPrintsRows() throws Exception {
		Files.writeString(Path.of("main.json"), "[{\"name\":\"c\",\"url\":\"" + base + "/rows?tableKey=rows\"}]");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured as UTF-8 so the Chinese values compare intact, and System.out is
		// restored in finally.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			HttpCommon.main(new String[] { "main.json", "c" });
			HttpCommon.main(new String[] { "no-such-file.json", "c" });
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(4, lines.length);
		// Each row's values are compared as sets, so the check does not depend on the order of
		// printed fields.
		assertEquals(Set.of("1", "笔"), Set.of(lines[1].split("\t")));
		assertEquals(Set.of("2", "纸"), Set.of(lines[2].split("\t")));
		// The second call prints one error line for the unreadable file, making four lines in all.
		assertEquals("Cannot read connection file no-such-file.json", lines[3]);
	}
}
