package obdaBex;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Base of every trouble-ticket integrator that the host loads: the host builds an integrator with
 * its init parameters and calls createTicket, updateTicket and updateInitParams on it.
 */
public abstract class TTIntegrationWrapper {

	protected boolean logEnabled = true;

	public abstract String createTicket(Object[] theObj) throws Exception;

	public abstract boolean updateTicket(String ticketId, Object[] theObj) throws Exception;

	public abstract void updateInitParams(Hashtable initParams);

	public void sop(String msg) {
		System.out.println(new Date() + " [" + getClass().getSimpleName() + "] " + msg);
	}

	/**
	 * Replaces every occurrence of target in source with replacement.
	 */
	public String replace(String source, String target, String replacement) {
		return source.replace(target, replacement);
	}

	/**
	 * A new Jersey client. For HTTPS it carries a TLS context on the platform's default key and
	 * trust managers.
	 */
	public Client createJerseyClient(boolean isHTTPS) throws Exception {
		ClientBuilder builder = ClientBuilder.newBuilder();
		if (isHTTPS) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			builder.sslContext(sslContext);
		}
		return builder.build();
	}
}
