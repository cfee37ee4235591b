/*
 * Stand-in for the Bonita BPM engine's HTTP API, for trying and testing the deploy tool on this
 * machine. It is not the engine: it serves only the calls that the tool makes, keeps its state in
 * memory and prints one line for each change it makes.
 *
 * Start: java stubs/BonitaEngineStandIn.java PORT USER PASSWORD
 * It serves http://localhost:PORT/bonita on loopback; PORT 0 takes a free port, printed at start.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class BonitaEngineStandIn {
	private static final String TENANT_URL = "/portal/custom-page/API/system/tenant/1";

	private final String user;
	private final String pwd;
	/** Session id to its API token. */
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final TreeMap<Long, Map<String, String>> processes = new TreeMap<>();
	private final TreeMap<Long, Map<String, String>> pages = new TreeMap<>();
	private boolean paused = false;
	private long next_id = 1;

	BonitaEngineStandIn(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		BonitaEngineStandIn engine = new BonitaEngineStandIn(args[1], args[2]);
		server.createContext("/bonita/", engine::handle);
		server.start();
		engine.println("listening on http://localhost:" + server.getAddress().getPort() + "/bonita");
	}

	private void println(String str) {
		System.out.println(str);
		System.out.flush();
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		int status = 200;
		try {
			answer = route(ex, ex.getRequestURI().getPath().substring("/bonita".length()), ex.getRequestMethod(), ex.getRequestBody().readAllBytes());
		}
		catch (HttpError e) {
			status = e.status;
			answer = e.getMessage();
		}
		catch (Exception e) {
			status = 500;
			answer = e.toString();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") || answer.startsWith("[") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String route(HttpExchange ex, String path, String method, byte[] body) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/loginservice") && method.equals("POST")) {
			Map<String, String> form = query(text);
			// Only the user and password given at start can log in, unlike the engine, which
			// checks the users of its organization.
			if (!user.equals(form.get("username")) || !pwd.equals(form.get("password")))
				throw new HttpError(401, "Unable to log in: bad credentials");
			String session_id = UUID.randomUUID().toString();
			String token = UUID.randomUUID().toString();
			sessions.put(session_id, token);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session_id + "; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", "X-Bonita-API-Token=" + token + "; Path=/");
			println("session opened for " + user);
			return "";
		}
		String session_id = cookie(ex, "JSESSIONID");
		String token = session_id == null ? null : sessions.get(session_id);
		if (token == null)
			throw new HttpError(401, "no session");
		if (path.equals("/logoutservice")) {
			sessions.remove(session_id);
			println("session closed");
			return "";
		}
		if (!method.equals("GET") && path.contains("/API/") && !token.equals(ex.getRequestHeaders().getFirst("X-Bonita-API-Token")))
			throw new HttpError(401, "missing or wrong X-Bonita-API-Token");

		Map<String, String> params = query(ex.getRequestURI().getRawQuery());
		if (method.equals("POST") && path.matches("/portal/(file|process|organization|page)Upload"))
			return upload(path, ex.getRequestHeaders().getFirst("Content-Type"), body);
		if (path.equals(TENANT_URL)) {
			if (method.equals("PUT")) {
				paused = field(text, "paused").equals("true");
				println(paused ? "tenant paused" : "tenant resumed");
			}
			return "{\"id\":\"1\",\"paused\":\"" + paused + "\"}";
		}
		if (path.equals("/API/tenant/bdm") && method.equals("POST")) {
			String name = field(text, "fileUpload");
			if (!paused || !uploads.containsKey(name))
				throw new HttpError(403, "the tenant is not paused or the upload " + name + " does not exist");
			// Nothing is installed, unlike the engine, which deploys the uploaded business data
			// model; only the pause and the upload name are checked.
			println("bdm installed from " + name);
			return "";
		}
		if (path.equals("/API/bpm/process") && method.equals("GET"))
			return search(processes, params);
		if (path.equals("/API/bpm/process") && method.equals("POST"))
			return addProcess(uploaded(field(text, "fileupload")));
		if (path.equals("/API/bpm/process") && method.equals("DELETE"))
			return deleteProcesses(text);
		if (path.startsWith("/API/bpm/process/")) {
			Map<String, String> process = found(processes, path);
			if (method.equals("PUT")) {
				process.put("activationState", field(text, "activationState"));
				println("process " + process.get("id") + " " + process.get("activationState"));
			}
			return json(process);
		}
		if (path.equals("/API/portal/page") && method.equals("GET"))
			return search(pages, params);
		if (path.equals("/API/portal/page") && method.equals("POST"))
			return putPage(new HashMap<>(Map.of("id", String.valueOf(next_id++))), field(text, "pageZip"), "added");
		if (path.startsWith("/API/portal/page/") && method.equals("PUT"))
			return putPage(found(pages, path), field(text, "pageZip"), "updated");
		throw new HttpError(404, "not found: " + method + " " + path);
	}

	/** Keeps the multipart's "file" part under a new temporary name with the same extension. */
	private String upload(String path, String content_type, byte[] body) throws HttpError {
		String boundary = "--" + content_type.substring(content_type.indexOf("boundary=") + "boundary=".length());
		String latin = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : latin.split(Pattern.quote("\r\n" + boundary))) {
			int head_end = part.indexOf("\r\n\r\n");
			Matcher file_name = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(part);
			if (head_end >= 0 && file_name.find() && file_name.start() < head_end) {
				String ext = file_name.group(1).contains(".") ? file_name.group(1).substring(file_name.group(1).lastIndexOf('.')) : "";
				String name = "tmp_" + UUID.randomUUID() + ext;
				uploads.put(name, part.substring(head_end + 4).getBytes(StandardCharsets.ISO_8859_1));
				println(path.substring("/portal/".length()) + " stored " + file_name.group(1) + " as " + name);
				return name;
			}
		}
		throw new HttpError(400, "no file part");
	}

	private byte[] uploaded(String name) throws HttpError {
		if (!uploads.containsKey(name))
			throw new HttpError(404, "no upload named " + name);
		return uploads.get(name);
	}

	/**
	 * Only the name and version in process-design.xml are read and the rest of the archive is
	 * ignored, unlike the engine, which deploys the whole business archive.
	 */
	private String addProcess(byte[] bar) throws Exception {
		Element design = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(entry(bar, "process-design.xml"))).getDocumentElement();
		String name = design.getAttribute("name");
		String version = design.getAttribute("version");
		for (Map<String, String> process : processes.values())
			if (process.get("name").equals(name) && process.get("version").equals(version))
				throw new HttpError(409, "process " + name + " " + version + " already exists");
		long id = next_id++;
		Map<String, String> process = new HashMap<>(Map.of("id", String.valueOf(id), "name", name, "displayName", name,
				"version", version, "activationState", "DISABLED"));
		processes.put(id, process);
		println("process " + id + " added: " + name + " " + version);
		return json(process);
	}

	private String deleteProcesses(String ids_json) throws HttpError {
		List<Long> ids = new ArrayList<>();
		Matcher id = Pattern.compile("\"(\\d+)\"").matcher(ids_json);
		while (id.find()) {
			Map<String, String> process = found(processes, "/" + id.group(1));
			if (process.get("activationState").equals("ENABLED"))
				throw new HttpError(403, "process " + id.group(1) + " is enabled");
			ids.add(Long.parseLong(id.group(1)));
		}
		for (Long each : ids) {
			processes.remove(each);
			println("process " + each + " deleted");
		}
		return "";
	}

	private String putPage(Map<String, String> page, String zip_name, String change) throws Exception {
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(entry(uploaded(zip_name), "page.properties")));
		page.put("name", props.getProperty("name", ""));
		page.put("displayName", props.getProperty("displayName", ""));
		pages.put(Long.parseLong(page.get("id")), page);
		println("page " + page.get("id") + " " + change + ": " + page.get("displayName"));
		return json(page);
	}

	/** The items whose name or display name contains s, in any case, paged by p and c. */
	private String search(TreeMap<Long, Map<String, String>> items, Map<String, String> params) {
		String s = params.getOrDefault("s", "").toLowerCase();
		int c = Integer.parseInt(params.getOrDefault("c", "10"));
		int skip = Integer.parseInt(params.getOrDefault("p", "0")) * c;
		List<String> found = new ArrayList<>();
		for (Map<String, String> item : items.values())
			if ((item.get("name").toLowerCase().contains(s) || item.get("displayName").toLowerCase().contains(s)) && skip-- <= 0 && found.size() < c)
				found.add(json(item));
		return "[" + String.join(",", found) + "]";
	}

	private Map<String, String> found(TreeMap<Long, Map<String, String>> items, String path) throws HttpError {
		Map<String, String> item = null;
		try {
			item = items.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
		}
		catch (NumberFormatException e) {
		}
		if (item == null)
			throw new HttpError(404, "not found: " + path);
		return item;
	}

	private static byte[] entry(byte[] zip, String entry_name) throws IOException, HttpError {
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;)
				if (e.getName().equals(entry_name))
					return zin.readAllBytes();
		}
		throw new HttpError(400, "the archive has no " + entry_name);
	}

	private static String json(Map<String, String> item) {
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : new TreeMap<>(item).entrySet())
			pairs.add("\"" + e.getKey() + "\":\"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		return "{" + String.join(",", pairs) + "}";
	}

	/** A string or boolean value of a flat JSON object. */
	private static String field(String json, String key) throws HttpError {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		if (!m.find())
			throw new HttpError(400, "no " + key + " in " + json);
		return m.group(1);
	}

	private static Map<String, String> query(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.contains("="))
					values.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return values;
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : header.split(";"))
				if (c.trim().startsWith(name + "="))
					return c.trim().substring(name.length() + 1);
		return null;
	}

	private static class HttpError extends Exception {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
