/*
 * Runs CustomWebhookIntegrator against two local StandInServer instances started fresh for each
 * test. One accepts any webhook request. The other answers 401 unless the request carries a
 * matching basic login or API key. Each test builds init parameters and an alarm row, calls
 * createTicket or updateTicket, and checks the returned value together with the request body that
 * the server recorded in its log. Within a test the same parameter table is mutated between calls,
 * so each assertion depends on every key set before it.
 */
package obdaBex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.json.JSONObject;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.StandInServer;

public class CustomWebhookIntegratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInServer open;
	private StandInServer guarded;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back when URLs are built.
		open = new StandInServer(0, new Properties());
		Properties credentials = new Properties();
		credentials.setProperty("standin.user", "alice");
		credentials.setProperty("standin.password", "secret");
		credentials.setProperty("standin.keyName", "X-Key");
		credentials.setProperty("standin.keyValue", "k123");
		// With standin.user or standin.keyName set, this server rejects any webhook request whose
		// login and key both fail to match.
		guarded = new StandInServer(0, credentials);
	}

	@After
	public void stop() {
		open.stop();
		guarded.stop();
	}

	private static Hashtable params(StandInServer server, String payload) {
		Hashtable params = new Hashtable();
		params.put("webhookURL", "http://localhost:" + server.getPort() + "/webhook");
		params.put("payload", payload);
		params.put("authType", "No Auth");
		return params;
	}

	private static Object[] row(String trapInfo) {
		// Index 0 fills $prior, 3 $ctype, 4 $cname, 5 $layer, 6 $pdesc outside trap-info mode, 7
		// $starttime, 9 is the id "77" returned on success, and 11 is the trap info.
		return new Object[] { "Critical", "-", "-", "Web", "web1:80", "Web Server", "slow", "10:00", "-", "77", "-", trapInfo };
	}

	private static String lastBody(StandInServer server) {
		String line = (String) server.log.lastElement();
		// The server logs "webhook path … body <text>" with the body last, so everything after the
		// six characters of " body " is the raw payload.
		return line.substring(line.indexOf(" body ") + 6);
	}

	private String create(Hashtable params, Object[] row) throws Exception {
		// A successful create returns "77" from row[9], and the body is always read from the open
		// server, so callers must point webhookURL at it.
		assertEquals("77", new CustomWebhookIntegrator(params).createTicket(row));
		return lastBody(open);
	}

	@Test
	public void createTicketSendsEachAuthModeAndReturnsTheIdOnlyOn2xx() throws Exception {
		Hashtable params = params(open, "{\"text\":\"$prior\"}");
		assertEquals("77", new CustomWebhookIntegrator(params).createTicket(row("")));
		assertEquals("{\"text\":\"Critical\"}", lastBody(open));

		params.put("webhookURL", "http://localhost:" + guarded.getPort() + "/webhook");
		// With no credentials the guarded server answers 401, and createTicket reports the failure
		// as an empty string instead of an id.
		assertEquals("", new CustomWebhookIntegrator(params).createTicket(row("")));

		params.put("authType", "Basic Auth");
		params.put("user", "alice");
		params.put("password", "secret");
		assertEquals("77", new CustomWebhookIntegrator(params).createTicket(row("")));
		params.put("password", "wrong");
		assertEquals("", new CustomWebhookIntegrator(params).createTicket(row("")));

		params.put("authType", "API Key");
		params.put("key", "X-Key");
		for (String addTo : new String[] { "Header", "Query Params" }) {
			params.put("addTo", addTo);
			params.put("apiKey", "k123");
			assertEquals(addTo, "77", new CustomWebhookIntegrator(params).createTicket(row("")));
			params.put("apiKey", "wrong");
			assertEquals(addTo, "", new CustomWebhookIntegrator(params).createTicket(row("")));
		}
		// After the loop, the last entry is the rejected Query Params call, so size()-2 is the
		// accepted one; it shows the key arrived as a query parameter.
		String accepted = (String) guarded.log.get(guarded.log.size() - 2);
		assertTrue(accepted, accepted.contains("query X-Key=k123"));
	}

	@Test
	public void updateTicketFillsTheCallersIdAndFailsOn404() throws Exception {
		Hashtable params = params(open, "{\"id\":\"$ticketID\"}");
		// $ticketID takes the id passed to updateTicket, not a value from the row.
		assertTrue(new CustomWebhookIntegrator(params).updateTicket("T-5", row("")));
		assertEquals("{\"id\":\"T-5\"}", lastBody(open));

		params.put("webhookURL", "http://localhost:" + open.getPort() + "/nothing");
		// No context is registered at /nothing, so the server answers 404 and updateTicket returns
		// false.
		assertFalse(new CustomWebhookIntegrator(params).updateTicket("T-5", row("")));
	}

	@Test
	public void nonEventFormattingListsTheTrapInfo() throws Exception {
		// Entries are split by commas and their fields by "|". Going by the asserts, field three
		// is the test and field four the measure. Text after "+" in field two becomes a {…}
		// suffix, while a bare "+" adds nothing.
		String trapInfo = "e1|+disk C|T1|M1|90,e2|+|T2|M2|80,e3|+x|T1|M3|70";
		// "/" in the payload comes out as "\/" in the body, and the $pdesc listing starts with a
		// space.
		assertEquals("{\"text\":\"Web \\/ web1:80: 1. T1/M1 {disk C} 2. T2/M2 3. T1/M3 {x}\"}",
				create(params(open, "{\"text\":\"$ctype / $cname:$pdesc\"}"), row(trapInfo)));
		// With "$test - " in the payload, that piece is dropped and the listing joins test and
		// measure with " - " instead of "/".
		assertEquals("{\"text\":\"Alert  1. T1 - M1 {disk C} 2. T2 - M2 3. T1 - M3 {x}\"}",
				create(params(open, "{\"text\":\"Alert $test - $pdesc\"}"), row(trapInfo)));
		// $test lists each distinct test once, so T1 appearing twice yields "T1,T2".
		assertEquals("{\"text\":\"T1,T2 at 10:00 on Web Server:  1. T1/M1 {disk C} 2. T2/M2 3. T1/M3 {x}\"}",
				create(params(open, "{\"text\":\"$test at $starttime on $layer: $pdesc\"}"), row(trapInfo)));

		Hashtable params = params(open, "{\"title\":\"$title\",\"text\":\"$pdesc\"}");
		params.put("maxTitleLength", "20");
		params.put("maxDescriptionLength", "20");
		// A limit of 20 keeps 16 characters and appends "...", as in "Critical - Web /" and " 1.
		// T1/M1 {disk ".
		assertEquals("{\"title\":\"Critical - Web /...\",\"text\":\" 1. T1/M1 {disk ...\"}", create(params, row(trapInfo)));

		// Cutting the row to 10 elements removes the trap info, so $pdesc falls back to row[6].
		Object[] row = Arrays.copyOf(row(""), 10);
		row[4] = "web \"1\"";
		row[6] = "slow\\disk\nC";
		String body = create(params(open, "{\"title\":\"$title\",\"text\":\"$cname $pdesc on $layer\"}"), row);
		// Parsing the body back as JSON shows that quotes, backslashes and newlines were escaped
		// and round-trip intact.
		assertEquals("web \"1\" slow\\disk\nC on Web Server", JSONObject.fromObject(body).getString("text"));
		assertEquals("Critical - Web / web \"1\"  - slow\\disk\nC", JSONObject.fromObject(body).getString("title"));
	}

	@Test
	public void eventModeFormattingReadsTestMeasureAndInfo() throws Exception {
		Hashtable params = params(open, "{\"text\":\"$test $measure $info: $pdesc\"}");
		// The flag is put in as a Boolean object rather than as text.
		params.put("isEventBasedTroubleTicketingEnabled", Boolean.TRUE);
		// Event rows have 19 elements; indices 15, 16 and 17 supply $test, $measure and $info, and
		// $pdesc becomes row[6].
		Object[] row = new Object[19];
		System.arraycopy(row(""), 0, row, 0, 12);
		row[15] = "T9";
		row[16] = "M9";
		row[17] = "disk D";
		assertEquals("{\"text\":\"T9 M9 disk D: slow\"}", create(params, row));
		// An info value of "+" is written as "-".
		row[17] = "+";
		assertEquals("{\"text\":\"T9 M9 -: slow\"}", create(params, row));
	}

	@Test
	public void sizeLimitsFallBackTo255And1024() throws Exception {
		Object[] row = row("");
		row[6] = new String(new char[2000]).replace('\0', 'd');
		Hashtable params = params(open, "{\"title\":\"$title\",\"text\":\"$pdesc\"}");
		String body = create(params, row);
		String title = "Critical - Web / web1:80  - " + row[6];
		// Default limits keep limit−4 characters plus "...": 251 characters for a title limit of
		// 255, and 1020 for a description limit of 1024.
		assertTrue(body.startsWith("{\"title\":\"" + title.substring(0, 251) + "...\","));
		assertTrue(body.endsWith("\"text\":\"" + ((String) row[6]).substring(0, 1020) + "...\"}"));

		params.put("maxTitleLength", "abc");
		params.put("maxDescriptionLength", "10");
		// The body matches the default one, so with an unparsable title limit both limits stay at
		// their defaults, including the numeric description limit.
		assertEquals(body, create(params, row));
	}

	@Test
	public void httpsWebhookAndDoTheSSL() throws Exception {
		String store = new File(folder.getRoot(), "store.p12").getPath();
		// keytool writes a self-signed RSA key pair for localhost into a PKCS12 file in the
		// temporary folder; a nonzero exit fails the test.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		// The endpoint answers 204 with no body.
		https.createContext("/webhook", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		https.start();
		// The client's TLS context relies on the platform's default trust managers, so the JVM
		// trust store is pointed at the server's own key file.
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			Hashtable params = params(open, "{}");
			params.put("webhookURL", "https://localhost:" + https.getAddress().getPort() + "/webhook");
			CustomWebhookIntegrator integrator = new CustomWebhookIntegrator(params);
			// 204 counts as 2xx, so the id "77" is returned.
			assertEquals("77", integrator.createTicket(row("")));

			SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
			integrator.doTheSSL();
			// doTheSSL replaces the default socket factory of HttpsURLConnection for the whole
			// JVM.
			assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
		} finally {
			https.stop(0);
			// Clearing these properties keeps later tests in the same JVM from inheriting this
			// trust store and debug setting.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.debug");
		}
	}

	@Test
	public void mainPostsTheExampleRowFourTimes() throws Exception {
		// main takes its target from the webhook.url system property.
		System.setProperty("webhook.url", "http://localhost:" + open.getPort() + "/webhook");
		CustomWebhookIntegrator.main(new String[0]);
		System.clearProperty("webhook.url");
		assertEquals(4, open.log.size());
		// The example payload starts with a tab after the brace, and no "$" placeholder is left
		// unfilled.
		assertTrue(lastBody(open), lastBody(open).startsWith("{\t\"text\": \"Normal - External Web \\/ google2:80  -  1. HttpTest/"));
		assertFalse(lastBody(open).contains("$"));
	}
}
