// Stand-in for the game's ad-settings server, on loopback only. getParams_v2.php answers a
// channel (qd) with <params folder>/<qd>.json, or an empty body when it has none; logger.php
// keeps and prints each posted log entry. Run: java stubs/gm/GmServer.java [port] [params folder]
package gm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GmServer {

	public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public GmServer(int port, Path params) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gm/ad/getParams_v2.php", ex -> {
			Path file = params.resolve(form(ex).get("qd") + ".json");
			answer(ex, Files.isRegularFile(file) ? Files.readString(file) : "");
		});
		server.createContext("/gm/ad/logger.php", ex -> {
			Map<String, String> entry = form(ex);
			logs.add(entry);
			System.out.println("log " + entry);
			answer(ex, "ok");
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		GmServer gm = new GmServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "stubs/params"));
		System.out.println("ad-settings stand-in at " + gm.url());
	}
}
