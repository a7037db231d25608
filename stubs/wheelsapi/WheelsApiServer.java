// Stand-in for the wheels API server, which can't be reached here: a small HTTP server on a loopback port that
// answers each endpoint from wheels.json, filtered by the request's parameters. The app's URLs reach it through
// the JVM's http.proxyHost/http.proxyPort, so it serves every host name; paystatus/ keeps what it was sent.
package wheelsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelsApiServer {

	public static final List<Map<String, String>> payStatuses = new CopyOnWriteArrayList<Map<String, String>>();
	private static HttpServer server;
	private static JSONObject data;

	public static synchronized void start(int port) throws IOException, JSONException {
		if (server != null) {
			return;
		}
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/wheelsapi/wheels.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WheelsApiServer::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String endpoint = path[path.length - 1];
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String body;
		int status = 200;
		try {
			if (endpoint.equals("paystatus")) {
				payStatuses.add(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				body = "{\"success\":1}";
			} else if (endpoint.equals("year")) {
				body = years(filter("modification", params)).toString();
			} else if (data.has(endpoint)) {
				body = filter(endpoint, params).toString();
			} else {
				status = 404;
				body = "[]";
			}
		} catch (JSONException e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// The rows of one list whose fields equal every parameter given
	private static JSONArray filter(String list, Map<String, String> params) throws JSONException {
		JSONArray rows = data.getJSONArray(list);
		JSONArray found = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			boolean matches = true;
			for (Map.Entry<String, String> param : params.entrySet()) {
				matches &= param.getValue().equals(row.optString(param.getKey()));
			}
			if (matches) {
				found.put(row);
			}
		}
		return found;
	}

	// Each year of the given modifications once, with how many modifications it has
	private static JSONArray years(JSONArray modifications) throws JSONException {
		Map<String, JSONObject> years = new LinkedHashMap<String, JSONObject>();
		for (int i = 0; i < modifications.length(); i++) {
			JSONObject modification = modifications.getJSONObject(i);
			JSONObject year = years.get(modification.getString("year"));
			if (year == null) {
				String mid = modification.getString("mid");
				JSONObject model = one("models", "id", mid);
				year = new JSONObject().put("mid", mid).put("year", modification.getString("year"))
						.put("model", model.getString("name"))
						.put("marka", one("marka", "id", model.getString("cid")).getString("name"))
						.put("modification_count", 0);
				years.put(modification.getString("year"), year);
			}
			year.put("modification_count", year.getInt("modification_count") + 1);
		}
		return new JSONArray(years.values());
	}

	private static JSONObject one(String list, String field, String value) throws JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put(field, value);
		return filter(list, params).getJSONObject(0);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}
}
