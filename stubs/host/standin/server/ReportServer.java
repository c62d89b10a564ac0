// Stand-in for the game analytics kit's report server (gameskit.meltavex.example, mapped to
// 127.0.0.1 by the test hosts file). It records each activate/login report and answers it the
// way the kit expects: 200 with a short JSON body when the report is complete, 400 otherwise.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReportServer {

	private static final String[] ACTIVATE_REQUIRED = { "gameid", "appid" };
	private static final String[] LOGIN_REQUIRED = { "userid", "roleid", "gameid" };

	private static final List<Map<String, String>> REPORTS = Collections.synchronizedList(new ArrayList<>());

	private static HttpServer server;

	private ReportServer() {
	}

	/**
	 * Starts the server on 127.0.0.1:80; later calls do nothing.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			s.createContext("/report/", ReportServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ReportServer");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot bind 127.0.0.1:80", e);
		}
	}

	/**
	 * Copies of the reports received so far, each with its type under "type".
	 */
	public static List<Map<String, String>> reports() {
		List<Map<String, String>> copy = new ArrayList<>();
		synchronized (REPORTS) {
			for (Map<String, String> report : REPORTS) {
				copy.add(new LinkedHashMap<>(report));
			}
		}
		return copy;
	}

	public static void clear() {
		REPORTS.clear();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String type = exchange.getRequestURI().getPath().substring("/report/".length());
			String[] required;
			if ("activate".equals(type)) {
				required = ACTIVATE_REQUIRED;
			} else if ("login".equals(type)) {
				required = LOGIN_REQUIRED;
			} else {
				respond(exchange, 404, "{\"status\":\"error\",\"reason\":\"unknown report\"}");
				return;
			}
			if (!"GET".equals(exchange.getRequestMethod())) {
				respond(exchange, 405, "{\"status\":\"error\",\"reason\":\"GET only\"}");
				return;
			}
			Map<String, String> params = new LinkedHashMap<>();
			OpenApiServer.decodeInto(params, exchange.getRequestURI().getRawQuery());
			Map<String, String> report = new LinkedHashMap<>();
			report.put("type", type);
			report.putAll(params);
			REPORTS.add(report);
			for (String name : required) {
				String value = params.get(name);
				if (value == null || value.isEmpty()) {
					respond(exchange, 400, "{\"status\":\"error\",\"missing\":\"" + name + "\"}");
					return;
				}
			}
			respond(exchange, 200, "{\"status\":\"ok\",\"type\":\"" + type + "\"}");
		} finally {
			exchange.close();
		}
	}

	private static void respond(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
