/*
 * Stand-in for two outside servers that this library talks to, listening on 127.0.0.1: the game
 * vendor's payment server (a billing service) and the tracking server. It is not either of them:
 * it keeps balances in memory, checks no signatures and serves no pages.
 *
 * Start it by itself with: java stubs/StandInServers.java PORT
 * - POST <appID>/exchange  (token, amount, ...): moves amount from the token's balance to its
 *   game gold (knb) and answers status 1, or status 0 when the balance is too small.
 * - POST <appID>/balance/  (userId, ...): the user's balance and knb.
 * - GET anything else: a tracking event; answers 200.
 * Every user starts with 0 of both, so nothing is paid until a test credits `balance`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServers {

	/** What one request carried: its method, its path, and its query or form fields. */
	public record Request(String method, String path, Map<String, String> fields) {}

	public final Map<String, Integer> balance = new ConcurrentHashMap<>();
	public final Map<String, Integer> knb = new ConcurrentHashMap<>();
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final boolean print;
	private int orders;

	public StandInServers(int port, boolean print) throws IOException {
		this.print = print;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StandInServers servers = new StandInServers(Integer.parseInt(args[0]), true);
		System.out.println("stand-in servers on http://127.0.0.1:" + servers.port() + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String query = method.equals("GET") ? exchange.getRequestURI().getRawQuery()
				: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(method, path, parse(query));
		requests.add(request);
		if (print) {
			System.out.println(request);
		}
		Map<String, String> fields = request.fields();
		String answer;
		if (method.equals("POST") && path.endsWith("/exchange")) {
			String user = fields.get("token");
			int amount = Integer.parseInt(fields.get("amount"));
			int have = balance.getOrDefault(user, 0);
			if (amount > have) {
				answer = "{\"status\":0}";
			} else {
				balance.put(user, have - amount);
				knb.merge(user, amount, Integer::sum);
				answer = "{\"status\":1,\"result\":{\"orderId\":\"" + ++orders + "\",\"userId\":" + quote(user)
						+ ",\"amount\":" + amount + "}}";
			}
		} else if (method.equals("POST") && path.endsWith("/balance/")) {
			String user = fields.get("userId");
			answer = "{\"status\":1,\"result\":{\"balance\":" + balance.getOrDefault(user, 0) + ",\"knb\":"
					+ knb.getOrDefault(user, 0) + "}}";
		} else if (method.equals("GET")) {
			answer = "OK";
		} else {
			answer = null;
		}
		byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new TreeMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			String[] keyValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static String quote(String s) {
		return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
