package example.stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the game's stats server, http://stats.example/game.php, which the hosts file beside
 * this folder points at this machine. It receives the posted form batches on 127.0.0.1 port 80,
 * prints and keeps each batch's fields, and answers 200 with an empty body.
 */
public class StatsServer {
	public static final List<Map<String, String>> batches = new Vector<Map<String, String>>();
	private static HttpServer server = null;

	public static synchronized void start() throws IOException {
		if (server!=null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/game.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> fields = new LinkedHashMap<String, String>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1").split("&")) {
					String[] field = pair.split("=", 2);
					fields.put(URLDecoder.decode(field[0], "UTF-8"), field.length>1?URLDecoder.decode(field[1], "UTF-8"):""); }
				System.out.println("Stats server got " + fields);
				batches.add(fields);
				exchange.sendResponseHeaders(200, -1);
				exchange.close(); } });
		server.start(); }
}
