/*
 * Stand-in for the game's server and for the account and pay servers, which can't be had here.
 * It serves on this machine, plainly: the start page, the list of allowed domains (one a line),
 * the account server's two calls (it accepts only the sign key and the tokens it was started
 * with) and the pay-result notice, which always answers unpaid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	/** The port the app's settings point at. */
	public static final int PORT = 18080;

	private final HttpServer server;
	private final List<String> domains;
	private final String signKey;
	private final Map<String, String> userNames;
	/** The form of the last request to each path. */
	public final Map<String, Map<String, String>> received = new ConcurrentHashMap<String, Map<String, String>>();

	/** userNames: the tokens the server accepts, each with its user's name. */
	public StandInServer(List<String> domains, String signKey, Map<String, String> userNames) throws IOException {
		this.domains = domains;
		this.signKey = signKey;
		this.userNames = userNames;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** The server the launcher starts: the page's own host, sign key "stand-in-key", token "stand-in-token". */
	public static StandInServer startDefault() throws IOException {
		Map<String, String> userNames = new HashMap<String, String>();
		userNames.put("stand-in-token", "stand-in user");
		return new StandInServer(Arrays.asList("127.0.0.1", "localhost"), "stand-in-key", userNames);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parse(exchange.getRequestBody());
		received.put(path, form);
		String type = "application/json";
		String body;
		if (path.equals("/top")) {
			type = "text/html";
			body = "<html><body><h1>Game (stand-in)</h1><p>" + exchange.getRequestURI() + "</p></body></html>";
		} else if (path.equals("/domains")) {
			type = "text/plain";
			body = String.join("\n", domains) + "\n";
		} else if (path.equals("/account/getDevelopSign")) {
			body = signKey.equals(form.get("signKey")) ? reply("0", "ok", null) : reply("1", "sign key refused", null);
		} else if (path.equals("/account/serviceTokenAuth")) {
			String userName = userNames.get(form.get("token"));
			body = userName != null ? reply("0", "ok", userName) : reply("2", "token refused", null);
		} else if (path.equals("/pay/result")) {
			body = "{\"result\":\"0\"}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String reply(String code, String desc, String userName) {
		return "{\"returnCode\":\"" + code + "\",\"returnDesc\":\"" + desc + "\""
				+ (userName == null ? "" : ",\"userName\":\"" + userName.replace("\"", "\\\"") + "\"") + "}";
	}

	private static Map<String, String> parse(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
