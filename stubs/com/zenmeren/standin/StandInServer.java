/**
 * Stand-in for the library server, the CDS web services and Parse's REST API. Every answer comes from
 * the data folder: GET /files/p serves files/p; GET /cds/resolve/T[?username&password] answers
 * cds/tokens/T.properties (applicationId, managerUrl, cdsConfigUrl; login=true with username, password
 * asks for login: 401); GET /cds/login/A?username&password checks cds/users/A.properties (user=password);
 * GET /cds/availability/A serves cds/availability/A.properties (status=available|blocked|updatesBlocked,
 * limit, message); POST /cds/add-device/C (deviceId, name) needs cds/links/C.properties and writes
 * cds/devices/id.properties; POST|PUT /parse/classes/_Installation[/id] writes
 * parse/installations/id.json. Errors have their text in cds/messages.properties (unknownToken,
 * loginRequired, badCredentials, unknownApplication, unknownLink) or an English default.
 */
package com.zenmeren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

public class StandInServer {

	public static void main(String[] args) throws IOException {
		start(8090, new File(args[0]));
	}

	public static HttpServer start(int port, final File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					new StandInServer(dataDir, ex).dispatch();
				} catch (Exception e) {
					send(ex, 500, String.valueOf(e), "text/plain");
				}
			}
		});
		server.start();
		return server;
	}

	private final File dataDir;
	private final HttpExchange ex;
	private final Map<String, String> params = new HashMap<String, String>();
	private byte[] body;

	private StandInServer(File dataDir, HttpExchange ex) {
		this.dataDir = dataDir;
		this.ex = ex;
	}

	private void dispatch() throws IOException {
		body = read(ex.getRequestBody());
		parse(ex.getRequestURI().getRawQuery());
		if (ex.getRequestHeaders().getFirst("Content-Type") != null
				&& ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, "UTF-8"));
		}
		String[] p = ex.getRequestURI().getPath().substring(1).split("/", 3);
		String service = p[0] + "/" + (p.length > 1 ? p[1] : "");
		String arg = p.length > 2 ? p[2] : "";
		if (p[0].equals("files") && p.length > 1) {
			File file = new File(dataDir, ex.getRequestURI().getPath());
			if (file.isFile()) {
				send(ex, 200, read(new FileInputStream(file)), "application/octet-stream");
			} else {
				send(ex, 404, "Not found", "text/plain");
			}
		} else if (service.equals("cds/resolve")) {
			Properties token = load("cds/tokens/" + arg);
			if (token == null) {
				error(404, "unknownToken", "Unknown token");
			} else if ("true".equals(token.getProperty("login")) && !(eq(token, "username") && eq(token, "password"))) {
				error(401, "loginRequired", "Login required");
			} else {
				String out = "applicationId=" + token.getProperty("applicationId") + "\nmanagerUrl="
						+ token.getProperty("managerUrl") + "\n";
				if (token.getProperty("cdsConfigUrl") != null) {
					out += "cdsConfigUrl=" + token.getProperty("cdsConfigUrl") + "\n";
				}
				send(ex, 200, out, "text/plain");
			}
		} else if (service.equals("cds/login")) {
			Properties users = load("cds/users/" + arg);
			String password = users == null ? null : users.getProperty(String.valueOf(params.get("username")));
			if (password != null && password.equals(params.get("password"))) {
				send(ex, 200, "ok", "text/plain");
			} else {
				error(401, "badCredentials", "Incorrect username or password");
			}
		} else if (service.equals("cds/availability")) {
			File file = new File(dataDir, "cds/availability/" + arg + ".properties");
			if (file.isFile()) {
				send(ex, 200, read(new FileInputStream(file)), "text/plain");
			} else {
				error(404, "unknownApplication", "Unknown application");
			}
		} else if (service.equals("cds/add-device")) {
			if (load("cds/links/" + arg) == null || params.get("deviceId") == null) {
				error(404, "unknownLink", "Unknown link code");
			} else {
				Properties device = new Properties();
				device.setProperty("id", params.get("deviceId"));
				device.setProperty("name", String.valueOf(params.get("name")));
				device.setProperty("linkCode", arg);
				Writer w = new OutputStreamWriter(new FileOutputStream(file("cds/devices/" + params.get("deviceId")
						+ ".properties")), "UTF-8");
				device.store(w, null);
				w.close();
				send(ex, 200, "ok", "text/plain");
			}
		} else if (service.equals("parse/classes") && arg.startsWith("_Installation")) {
			String objectId = arg.contains("/") ? arg.substring(arg.indexOf('/') + 1)
					: UUID.randomUUID().toString().replace("-", "").substring(0, 10);
			File file = file("parse/installations/" + objectId + ".json");
			String json = new String(body, "UTF-8").trim();
			if (file.isFile()) {
				String old = new String(read(new FileInputStream(file)), "UTF-8").trim();
				// A body longer than {} is spliced onto the stored text, so stored {"a":1} plus
				// {"a":2} is kept as {"a":1,"a":2}, where Parse updates the field in place. A
				// shorter body leaves the file unchanged.
				json = json.length() > 2 ? old.substring(0, old.lastIndexOf('}')) + "," + json.substring(1) : old;
			}
			OutputStream out = new FileOutputStream(file);
			out.write(json.getBytes("UTF-8"));
			out.close();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String now = format.format(new Date());
			send(ex, arg.contains("/") ? 200 : 201, arg.contains("/") ? "{\"updatedAt\":\"" + now + "\"}"
					: "{\"objectId\":\"" + objectId + "\",\"createdAt\":\"" + now + "\"}", "application/json");
		} else if (p[0].equals("parse")) {
			send(ex, 404, "{\"code\":101,\"error\":\"Not supported by the stand-in\"}", "application/json");
		} else {
			send(ex, 404, "Not found", "text/plain");
		}
	}

	private boolean eq(Properties data, String key) {
		return data.getProperty(key).equals(params.get(key));
	}

	private void error(int status, String key, String text) throws IOException {
		Properties messages = load("cds/messages");
		send(ex, status, messages == null ? text : messages.getProperty(key, text), "text/plain");
	}

	private Properties load(String name) throws IOException {
		File file = new File(dataDir, name + ".properties");
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		properties.load(reader);
		reader.close();
		return properties;
	}

	private File file(String name) {
		File file = new File(dataDir, name);
		file.getParentFile().mkdirs();
		return file;
	}

	private void parse(String query) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
							URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, Object content, String type) throws IOException {
		byte[] bytes = content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + (content instanceof String ? "; charset=utf-8" : ""));
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
