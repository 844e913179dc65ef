/*
 * Runs ServiceDeskPlusHelper against a StandInServer acting as a service desk request API. That
 * API accepts an operation only with the matching technician key and basic login, and keeps a
 * state for each work order. One helper is built per test and released afterwards. Assertions
 * compare the helper's return values with the lines the server logs for ADD, EDIT and CLOSE
 * requests.
 */
package obdaBex;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

public class ServiceDeskPlusHelperTest {

	private StandInServer server;
	private Hashtable params;
	private ServiceDeskPlusHelper helper;

	@Before
	public void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("standin.technicianKey", "tk1");
		settings.setProperty("standin.user", "admin@internal");
		settings.setProperty("standin.password", "pw");
		server = new StandInServer(0, settings);
		params = new Hashtable();
		params.put("url", "http://localhost:" + server.getPort());
		params.put("user", "admin");
		params.put("password", "pw");
		params.put("apiKey", "tk1");
		// getFormattedOutput fills these placeholders from the alarm row; $prior and $status are
		// derived from the severity.
		params.put("outputFormat", "$prior/$status/$user/$cname/$ctype/$pdesc/$layer/$alarmid/$Service");
		helper = new ServiceDeskPlusHelper(params);
	}

	@After
	public void stop() throws Exception {
		helper.release();
		server.stop();
	}

	private static Object[] alarm(String priority, String user) {
		// Index 0 is the severity, 2 $Service, 3 $ctype, 4 $cname, 5 $layer, 6 $pdesc, 8 $user and
		// 9 $alarmid.
		return new Object[] { priority, "-", "Svc", "Web", "web1:80", "Net", "slow", "-", user, "A9" };
	}

	private String lastLog() {
		return (String) server.log.lastElement();
	}

	@Test
	public void createTicketReturnsTheWorkOrderIdOrNullWithAWrongKey() throws Exception {
		assertEquals("1", helper.createTicket(alarm("Critical", "bob")));
		// The server's counter starts at 0, so the first request becomes work order 1. The login
		// shows user "admin" sent as "admin@internal", and Critical maps to High/Open.
		assertEquals("service desk ADD_REQUEST 1 login admin@internal Success state open data High/Open/bob/web1:80/Web/slow/Net/A9/Svc", lastLog());

		params.put("apiKey", "wrong");
		// updateInitParams swaps the key on the existing helper; the server then fails the request
		// and createTicket returns null.
		helper.updateInitParams(params);
		assertNull(helper.createTicket(alarm("Critical", "bob")));
	}

	@Test
	public void updateTicketEditsOnMajorAndClosesOnNormal() throws Exception {
		String id = helper.createTicket(alarm("Critical", "bob"));
		// Major sends an EDIT_REQUEST with Medium, Normal sends a CLOSE_REQUEST, and a null
		// severity falls back to an edit.
		assertTrue(helper.updateTicket(id, alarm("Major", "bob")));
		assertTrue(lastLog(), lastLog().startsWith("service desk EDIT_REQUEST 1 login admin@internal Success state open data Medium/Open/"));
		assertTrue(helper.updateTicket(id, alarm("Normal", "bob")));
		assertTrue(lastLog(), lastLog().startsWith("service desk CLOSE_REQUEST 1 login admin@internal Success state closed"));
		assertTrue(helper.updateTicket(id, alarm(null, "bob")));
		assertTrue(lastLog(), lastLog().startsWith("service desk EDIT_REQUEST 1 "));
		// A null row still yields true.
		assertTrue(helper.updateTicket(id, null));
	}

	@Test
	public void closeTicketNeedsAKnownId() throws Exception {
		String id = helper.createTicket(alarm("Minor", "bob"));
		assertTrue(helper.closeTicket(id, alarm("Normal", "bob")));
		// The server has no work order 99, so it answers Failed and closeTicket returns false.
		assertFalse(helper.closeTicket("99", alarm("Normal", "bob")));
	}

	@Test
	public void formattedOutputMapsSeverityAndUser() {
		// Severity matching ignores case, and an empty or null user becomes NONE.
		assertEquals("High/Open/NONE/web1:80/Web/slow/Net/A9/Svc", helper.getFormattedOutput(alarm("critical", "")));
		assertTrue(helper.getFormattedOutput(alarm("MAJOR", null)).startsWith("Medium/Open/NONE/"));
		assertTrue(helper.getFormattedOutput(alarm("Minor", "bob")).startsWith("Low/Open/bob/"));
		assertTrue(helper.getFormattedOutput(alarm("Normal", "bob")).startsWith("Normal/Closed/bob/"));
		assertTrue(helper.getFormattedOutput(alarm("Unknown", "bob")).startsWith("Unknown/Open/bob/"));
	}

	@Test
	public void releaseShutsTheClientDown() throws Exception {
		helper.release();
		// After release, createTicket returns null instead of throwing.
		assertNull(helper.createTicket(alarm("Critical", "bob")));
	}

	@Test
	public void mainCreatesEditsAndClosesARequest() throws Exception {
		// main uses fixed credentials, so the server is restarted with matching settings and
		// reached through servicedesk.url.
		server.stop();
		Properties settings = new Properties();
		settings.setProperty("standin.technicianKey", "YOUR_TECHNICIAN_KEY");
		settings.setProperty("standin.user", "administrator@internal");
		settings.setProperty("standin.password", "administrator");
		server = new StandInServer(0, settings);
		System.setProperty("servicedesk.url", "http://localhost:" + server.getPort());
		ServiceDeskPlusHelper.main(new String[0]);
		System.clearProperty("servicedesk.url");
		// main makes exactly three requests: add, edit, then close of work order 1.
		assertEquals(3, server.log.size());
		assertTrue((String) server.log.get(0), ((String) server.log.get(0)).startsWith("service desk ADD_REQUEST 1 login administrator@internal Success"));
		assertTrue((String) server.log.get(1), ((String) server.log.get(1)).startsWith("service desk EDIT_REQUEST 1 login administrator@internal Success"));
		assertTrue(lastLog(), lastLog().startsWith("service desk CLOSE_REQUEST 1 login administrator@internal Success state closed"));
	}
}
