package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote ends that the integrators talk to, which are not available here: a
 * webhook endpoint at /webhook and a service desk's request API at /sdpapi/request/, written from
 * the integrators' calls. It prints each request and keeps the printed lines in log.
 *
 * Start: StandInServer PORT [EXAMPLE_CLASS]. With an example class, its main runs against the
 * server, which then stops. Credentials come from system properties: standin.user and
 * standin.password (basic auth), standin.keyName and standin.keyValue (an API key in a header or
 * a query parameter). With any of them set, a webhook request that carries none answers 401.
 * The service desk takes requests with the TECHNICIAN_KEY standin.technicianKey and, where
 * standin.user is set, that basic login; others fail.
 */
public class StandInServer {

	public final Vector log = new Vector();
	private final Properties settings;
	/** The service desk's requests: work order id to { INPUT_DATA, state }. */
	private final Hashtable requests = new Hashtable();
	private int lastWorkOrderId = 0;
	private final HttpServer server;

	public StandInServer(int port, Properties settings) throws IOException {
		this.settings = settings;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/webhook", this::webhook);
		server.createContext("/sdpapi/request/", this::serviceDesk);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void webhook(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String query = exchange.getRequestURI().getRawQuery();
		print("webhook path " + exchange.getRequestURI().getPath() + " query " + query
				+ " auth " + auth + " body " + read(exchange));
		if (webhookAuthorized(exchange, auth, form(query)))
			answer(exchange, 200, "received");
		else
			answer(exchange, 401, "unauthorized");
	}

	private boolean webhookAuthorized(HttpExchange exchange, String auth, Hashtable query) {
		String keyName = settings.getProperty("standin.keyName");
		if (settings.getProperty("standin.user") == null && keyName == null)
			return true;
		if (loginMatches(auth))
			return true;
		if (keyName == null)
			return false;
		String keyValue = settings.getProperty("standin.keyValue", "");
		return keyValue.equals(exchange.getRequestHeaders().getFirst(keyName))
				|| keyValue.equals(query.get(keyName));
	}

	private void serviceDesk(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String id = exchange.getRequestURI().getPath().substring("/sdpapi/request/".length());
		Hashtable fields = form(read(exchange));
		String operation = (String) fields.get("OPERATION_NAME");
		String data = (String) fields.get("INPUT_DATA");
		boolean allowed = settings.getProperty("standin.technicianKey", "").equals(fields.get("TECHNICIAN_KEY"))
				&& (settings.getProperty("standin.user") == null || loginMatches(auth));
		String[] request = (String[]) requests.get(id);
		boolean success = true;
		if (allowed && "ADD_REQUEST".equals(operation) && id.length() == 0) {
			id = String.valueOf(++lastWorkOrderId);
			request = new String[] { data, "open" };
			requests.put(id, request);
		} else if (allowed && request != null && "EDIT_REQUEST".equals(operation)) {
			request[0] = data;
		} else if (allowed && request != null && "CLOSE_REQUEST".equals(operation)) {
			request[1] = "closed";
		} else {
			success = false;
		}
		String login = auth == null ? null : new String(Base64.getDecoder().decode(auth.substring(6))).split(":")[0];
		print("service desk " + operation + " " + id + " login " + login + (success
				? " Success state " + request[1] + " data " + request[0] : " Failed"));
		answer(exchange, 200, "<operation>\n<result>\n<status>" + (success ? "Success" : "Failed")
				+ "</status>\n</result>\n" + (success && "ADD_REQUEST".equals(operation)
						? "<Details>\n<workorderid>" + id + "</workorderid>\n</Details>\n" : "")
				+ "</operation>\n");
	}

	private boolean loginMatches(String auth) {
		String user = settings.getProperty("standin.user");
		return user != null && basic(user + ":" + settings.getProperty("standin.password", "")).equals(auth);
	}

	private static String basic(String login) {
		return "Basic " + Base64.getEncoder().encodeToString(login.getBytes());
	}

	/** The fields of an url-encoded form or query. */
	private static Hashtable form(String text) throws IOException {
		Hashtable fields = new Hashtable();
		if (text == null)
			return fields;
		StringTokenizer st = new StringTokenizer(text, "&");
		while (st.hasMoreTokens()) {
			String field = st.nextToken();
			int i = field.indexOf("=");
			if (i > 0)
				fields.put(URLDecoder.decode(field.substring(0, i), "UTF-8"),
						URLDecoder.decode(field.substring(i + 1), "UTF-8"));
		}
		return fields;
	}

	private static String read(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private void print(String line) {
		log.add(line);
		System.out.println("[stand-in] " + line);
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), System.getProperties());
		System.out.println("[stand-in] listening on http://localhost:" + server.getPort());
		if (args.length > 1) {
			Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			server.stop();
		}
	}
}
