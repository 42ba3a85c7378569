// Stand-in for the GPS tracking server that Main and ClearQR report to: serves GET /gg3my/gpsgate.aspx on
// loopback, answers OK for a known account and ERROR Wrong username or password otherwise, and keeps and
// prints each report it accepted. Run: java -cp target/classes trackingserver.TrackingServer <port> <user:password>...
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {

	private static final List<String> KEPT = Arrays.asList("username", "Text1", "Analog1", "latitude",
			"longitude", "date", "time");

	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, String> accounts = new HashMap<>();
	private final HttpServer server;

	public TrackingServer(int port, String... accounts) throws IOException {
		for (String account : accounts) {
			int colon = account.indexOf(':');
			this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gg3my/gpsgate.aspx", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		Map<String, String> report = new LinkedHashMap<>();
		for (String key : KEPT) {
			if (query.containsKey(key)) {
				report.put(key, query.get(key));
			}
		}
		String password = accounts.get(query.get("username"));
		boolean known = password != null && query.containsKey("pw") && password.equals(invert(query.get("pw")));
		String answer = known ? "OK" : "ERROR Wrong username or password";
		if (known) {
			reports.add(report);
		}
		System.out.println("tracking server: " + answer + " " + report);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// The app sends the password reversed, with digits and letters mirrored and letter case swapped;
	// doing the same again gives it back
	private static String invert(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				out.append((char) ('9' - (c - '0')));
			} else if (c >= 'a' && c <= 'z') {
				out.append((char) ('Z' - (c - 'a')));
			} else if (c >= 'A' && c <= 'Z') {
				out.append((char) ('z' - (c - 'A')));
			}
		}
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		TrackingServer server = new TrackingServer(Integer.parseInt(args[0]),
				Arrays.copyOfRange(args, 1, args.length));
		System.out.println("tracking server listening on 127.0.0.1:" + server.port());
	}
}
