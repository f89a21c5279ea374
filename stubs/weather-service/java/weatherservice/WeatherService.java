/*
 * Stand-in for the weather service that Weather asks (api.k780.com), which can't be had here. It
 * answers GET /?app=weather.today&weaid=<city>&...&format=json from cities.csv beside it:
 * {"success":"1","result":{"temp_curr":"<t>","humidity":"<h>%"}} for a known city, and an error
 * body without "result" for any other. Run: see README.md.
 */
package weatherservice;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeatherService {

	/** Serves on 127.0.0.1 at port (0 picks a free one); the server's address tells which. */
	public static HttpServer start(int port) throws IOException {
		final Map<String, String[]> cities = readCities();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String[] weather = cities.get(query.get("weaid"));
			String body;
			if (!"weather.today".equals(query.get("app")) || weather == null) {
				body = "{\"success\":\"0\",\"msgid\":\"1000701\",\"msg\":\"weaid not found\"}";
			} else {
				body = "{\"success\":\"1\",\"result\":{\"weaid\":\"" + query.get("weaid") + "\",\"temp_curr\":\""
						+ weather[0] + "\",\"humidity\":\"" + weather[1] + "%\"}}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String[]> readCities() throws IOException {
		Map<String, String[]> cities = new HashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				WeatherService.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] fields = line.split(",");
				if (!line.startsWith("#") && fields.length == 3) {
					cities.put(fields[0], new String[]{fields[1], fields[2]});
				}
			}
		}
		return cities;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
		System.out.println("Weather stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
