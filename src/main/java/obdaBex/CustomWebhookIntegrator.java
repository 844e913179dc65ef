/*
 * Sends alarm notifications to one configured HTTP webhook as JSON by filling $-placeholders in a
 * payload template with values from a positional alarm array. The constructor hands a settings
 * Hashtable to updateInitParams, which fills the instance fields: URL, auth mode, template, size
 * limits and flags. createTicket and updateTicket both build the body through getFormattedData,
 * open a Jersey client for the URL's scheme, POST it, and count 200, 201 or 204 as success.
 * getFormattedData calls getFormattedTitle for $title and escapeJson for inserted values. Errors
 * are printed, not thrown, so callers see failure as an empty id or false.
 */
package obdaBex;

import com.eg.EgMappingInfo;
import com.eg.EgTablesInfo;
import com.egurkha.ini.IniUI;
import com.egurkha.util.StringUtils;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.SecureRandom;
import java.security.Security;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.json.JSONObject;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Configuration fields are set by updateInitParams and read on every send. thisLanguage and
 * mappingInfo are rewritten on each non-event formatting call, so calls on one shared instance
 * share them.
 */
public class CustomWebhookIntegrator extends TTIntegrationWrapper {

	private String webhookURL = "";
	private String httpMethod = "POST";
	private String payload = ""; // Custom payload to be sent with POST
	private String contentType = "";
	private String authType = "";
	private String user = ""; // User name for Basic Auth
	private String password = ""; // Password for Basic Auth
	private String key = "";
	private String apiKey = "";
	private String addTo = "";
	private String descriptionFormat = "$pdesc";
	private String DefaultDescFormat = "$pdesc";
	/**
	 * Default 255, replaced by the parsed maxTitleLength. Longer titles keep MAX-4 characters plus
	 * "...": 255 gives 251 + 3 = 254 characters.
	 */
	private int MAX_TITLE_SIZE = 255;
	/**
	 * Default 1024, replaced by the parsed maxDescriptionLength. Longer descriptions keep 1020
	 * characters plus "...", so 1023 in total.
	 */
	private int MAX_DESC_SIZE = 1024;
	private String summaryFormat = "";
	private String titleFormat = "";

	private Hashtable additionalFields_ht = null;
	/**
	 * Rebuilt from the template's top-level JSON keys each time updateInitParams runs.
	 */
	private Hashtable customPayloadFields_ht = null; // Additional fields to
	// send with a custom payload
	private final String defaultTitleFormat = "$prior - $ctype / $cname  - $pdesc";
	private String thisLanguage = "";
	private EgMappingInfo mappingInfo = null;
	/**
	 * Looks up localized measure alert texts while trap entries are rendered in non-event mode.
	 */
	private EgTablesInfo tablesInfo = new EgTablesInfo("manager");
	/**
	 * Holds the raw setting text until it is parsed into MAX_TITLE_SIZE. A missing key first sets
	 * it to null, and it is then reset to "255".
	 */
	private String maxTitleLengthStr = "255";
	private String maxDescriptionLengthStr = "1024";
	/**
	 * True only for "yes" or "true", in any case. When true, the URL, payload, response code and
	 * response body of each send are logged.
	 */
	private boolean isDetailedLogEnabled = false;
	/**
	 * Chooses the event-based branch of getFormattedData. It keeps its previous value when the key
	 * is absent.
	 */
	private boolean isEventBasedTroubleTicketingEnabled = false;

	/**
	 * This is the constructor of CustomWebhookIntegrator class. It takes single
	 * parameter, webhookParams which is a hashtable, holds the webhook
	 * properties
	 * 
	 * @param webhookParams
	 */
	public CustomWebhookIntegrator(Hashtable webhookParams) {
		// Any Throwable from setup is only printed, so the object can exist with only part of its
		// fields set.
		try {
			updateInitParams(webhookParams);
		} catch (Throwable t) {
			if (logEnabled)
				sop("Error: Exception in updateInitParams() method -CustomWebhookIntegrator.java ");
			t.printStackTrace();
		}
	}

	public void updateInitParams(Hashtable webhookParams) {
		if (webhookParams != null) {
			// A missing key makes the field null. authType must be present, and so must addTo in
			// API Key mode, because the send methods call equalsIgnoreCase on them.
			webhookURL = (String) webhookParams.get("webhookURL");
			httpMethod = (String) webhookParams.get("httpMethod");
			contentType = (String) webhookParams.get("contentType");
			payload = (String) webhookParams.get("payload");
			titleFormat = (String) webhookParams.get("titleFormat");
			maxTitleLengthStr = (String) webhookParams.get("maxTitleLength");
			maxDescriptionLengthStr = (String) webhookParams
					.get("maxDescriptionLength");
			String enableDetailedLog = (String) webhookParams
					.get("enableDetailedLog");
			if (enableDetailedLog != null
					&& (enableDetailedLog.equalsIgnoreCase("yes") || enableDetailedLog
							.equalsIgnoreCase("true")))
				isDetailedLogEnabled = true;
			else
				isDetailedLogEnabled = false;

			// Missing limits fall back to the class defaults before parsing.
			if (StringUtils.isNull(maxDescriptionLengthStr))
				maxDescriptionLengthStr = "1024";

			if (StringUtils.isNull(maxTitleLengthStr))
				maxTitleLengthStr = "255";

			// Title is parsed before description. If only the description text is not a number,
			// MAX_TITLE_SIZE is already updated while MAX_DESC_SIZE keeps its prior value, and the
			// error is printed.
			try {
				MAX_TITLE_SIZE = Integer.parseInt(maxTitleLengthStr);
				MAX_DESC_SIZE = Integer.parseInt(maxDescriptionLengthStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The value must be stored as a Boolean. A String or null makes the cast or unboxing
			// throw, which skips the auth settings below and ends in the constructor's catch.
			if (webhookParams != null
					&& webhookParams
							.containsKey("isEventBasedTroubleTicketingEnabled")) {
				isEventBasedTroubleTicketingEnabled = (Boolean) webhookParams
						.get("isEventBasedTroubleTicketingEnabled");
			}

			authType = (String) webhookParams.get("authType");
			user = (String) webhookParams.get("user");
			password = (String) webhookParams.get("password");
			key = (String) webhookParams.get("key");
			apiKey = (String) webhookParams.get("apiKey");
			addTo = (String) webhookParams.get("addTo");

			// A payload that is not a JSON object makes fromObject throw, and that also reaches
			// the constructor's catch.
			customPayloadFields_ht = getCustomPayloadFields();
		}
	}

	/**
	 * The top-level fields of the payload template.
	 */
	private Hashtable getCustomPayloadFields() {
		// An empty table is returned for a missing payload. Otherwise the parsed object's
		// top-level keys and values are copied into a new Hashtable.
		if (StringUtils.isNull(payload))
			return new Hashtable();
		return new Hashtable(JSONObject.fromObject(payload));
	}

	/**
	 * Creates a ticket by posting the formatted payload to the webhook URL and
	 * returns the ticket Id (Number) on success.
	 *
	 * Based on the authType and addTo, the request is sent without
	 * authentication, with basic authentication, or with the API key in a
	 * header or in the query parameters.
	 */

	public String createTicket(Object[] cmgrValues) throws Exception {

		// Stays empty unless the webhook answers with an accepted code. On success it becomes the
		// id the caller passed in.
		String ticketId = "";
		String componentName = "";
		String componentType = "";
		String priority = "";
		String layer = "";
		String problemDescription = "";
		String status = "";
		String statusDescription = "";
		String exp_ticketId = "";
		String startTime = "";
		Client client = null;

		try {
			// Layout: 0 priority, 1 alert status (skipped), 2 status, 3 component type, 4
			// component name, 5 layer, 6 description, 7 start time, 8 status description, 9
			// expected ticket id. A shorter array throws into the catch below, and "" is returned.
			int k = 0;
			priority = (String) cmgrValues[k++];
			k++; // For Alert status
			status = (String) cmgrValues[k++];
			componentType = (String) cmgrValues[k++];
			componentName = (String) cmgrValues[k++];
			layer = (String) cmgrValues[k++];
			problemDescription = (String) cmgrValues[k++];
			startTime = (String) cmgrValues[k++];
			statusDescription = (String) cmgrValues[k++];
			// The response body is never parsed for an id. The id given at index 9 is written into
			// $ticketID and becomes the return value.
			exp_ticketId = (String) cmgrValues[k++];

			boolean responseCode_ok = false;
			Response resp = null;

			String jsonString_str = getFormattedData(cmgrValues, this.payload,
					exp_ticketId);
			String servletURLString = webhookURL;
			if (isDetailedLogEnabled) {
				sop("\n" + " CreateTicket Webhook URL is " + servletURLString);

				sop("\n" + " CreateTicket Json Payload \n " + jsonString_str);
			}

			int colonIndex = servletURLString.indexOf(":");
			String connecttype = "https";

			if (servletURLString != null && colonIndex > 0
					&& servletURLString.length() > colonIndex + 3) {
				connecttype = servletURLString.substring(0, colonIndex);
			}
			boolean isHTTPS = false;
			if (connecttype != null && connecttype.equalsIgnoreCase("https")) {
				isHTTPS = true;
			}

			Invocation.Builder invocBuilder = null;

			// Only four auth combinations send anything. Any other authType or addTo leaves resp
			// null and responseCode 0. Every branch posts the body as application/json.
			if (authType.equalsIgnoreCase("No Auth")) {
				client = createJerseyClient(isHTTPS);
				resp = client.target(servletURLString)
						.request(MediaType.APPLICATION_JSON)
						.post(Entity.entity(jsonString_str,
								MediaType.APPLICATION_JSON), Response.class);
			} else if (authType.equalsIgnoreCase("Basic Auth")) {
				// Registering the feature on the client makes it add the Basic credentials to
				// requests built from this client.
				HttpAuthenticationFeature auth = HttpAuthenticationFeature
						.basic(user, password);
				client = createJerseyClient(isHTTPS);
				client.register(auth);
				resp = client
						.target(servletURLString)
						.request(MediaType.APPLICATION_JSON)
						.post(Entity.entity(jsonString_str,
								MediaType.APPLICATION_JSON), Response.class);
			} else if (authType.equalsIgnoreCase("API Key")) {
				if (addTo.equalsIgnoreCase("Header")) {
					client = createJerseyClient(isHTTPS);
					invocBuilder = client.target(servletURLString).request(
							MediaType.APPLICATION_JSON);
					// The configured key is the header name and apiKey is its value.
					invocBuilder.header(key, apiKey);
					resp = invocBuilder.post(Entity.entity(jsonString_str,
							MediaType.APPLICATION_JSON), Response.class);
				} else if (addTo.equalsIgnoreCase("Query Params")) {
					client = createJerseyClient(isHTTPS);
					// Adds key=apiKey to the URL's query string instead of a header.
					resp = client.target(servletURLString)
							.queryParam(key, apiKey)
							.request(MediaType.APPLICATION_JSON)
							.post(Entity.entity(jsonString_str,
									MediaType.APPLICATION_JSON), Response.class);
				}

			}

			// Stays 0 when no request was sent, and 0 falls into the generic failure log below.
			int responseCode = 0;
			if (resp != null) {
				responseCode = resp.getStatus();
				if (isDetailedLogEnabled) {
					sop("\n" + " Create Ticket Response code " + responseCode);
					// Reading the body consumes the response entity. It is read only when detailed
					// logging is on.
					String ticketResponse_str = resp.readEntity(String.class);
					sop("\n" + " Create Ticket Response "
							+ ticketResponse_str);
				}
			}

			// Only these three codes count. Other 2xx codes such as 202 are logged as failures.
			if (responseCode == 200 || responseCode == 201
					|| responseCode == 204) {
				responseCode_ok = true;
				ticketId = exp_ticketId;
			}

			if (responseCode_ok) {

				if (logEnabled) {
					sop("INFO: Ticket/message has been sent successfully..."
							+ "Details-> Ticket Number: " + ticketId
							+ " Priority: " + priority + " Component Type: "
							+ componentType + " Component Name: "
							+ componentName + " Layer: " + layer
							+ " Problem Description: " + problemDescription);
				}
			} else if (responseCode == 401) {
				if (logEnabled) {
					sop("Error: Failed to send Ticket/message.."
							+ "|Response status code: " + responseCode
							+ " Unauthorized");
				}
			} else if (responseCode == 404) {
				if (logEnabled) {
					sop("Error: Failed to send Ticket/message.."
							+ "|Response status code: " + responseCode);
				}
			} else {
				if (logEnabled) {
					sop("Error: Failed to send Ticket/message..."
							+ "|Response status code: " + responseCode
							+ " Webhook URL: " + webhookURL + " Details-> "
							+ "Priority: " + priority + " Component Type: "
							+ componentType + " Component Name: "
							+ componentName + " Layer: " + layer
							+ " Problem Description: " + problemDescription);
				}
			}

			// Setting client to null after closing it keeps the finally block from closing it a
			// second time.
			if (client != null) {
				client.close();
				client = null;
			}
		} catch (Throwable t) {
			if (logEnabled) {
				sop("ERROR: Got an exception while creating Ticket. Message: "
						+ t.getMessage());
			}
			t.printStackTrace();
		} finally {
			/*
			 * Make sure the client is closed on every path
			 */
			if (client != null) {
				client.close();
				client = null;
			}
		}

		// Returns the index 9 id on an accepted response, otherwise "".
		return ticketId;
	}

	/**
	 * Updates the ticket with the given ticket Id (Number) by posting the
	 * formatted payload to the webhook URL. Returns true when the webhook
	 * accepted the request.
	 *
	 * Based on the authType and addTo, the request is sent without
	 * authentication, with basic authentication, or with the API key in a
	 * header or in the query parameters.
	 */
	public boolean updateTicket(String ticketId, Object[] cmgrValues)
			throws Exception {

		// Becomes true only for an accepted response code.
		boolean status = false;
		String componentName = "";
		String componentType = "";
		String priority = "";
		String layer = "";
		String problemDescription = "";
		String alertstatus = "";
		String statusDescription = "";
		String startTime = "";
		Client client = null;
		try {

			// Same array layout as createTicket. Index 9 is read, but the ticketId parameter is
			// what goes into $ticketID.
			int k = 0;
			priority = (String) cmgrValues[k++];
			k++; // For Alert status
			alertstatus = (String) cmgrValues[k++];
			componentType = (String) cmgrValues[k++];
			componentName = (String) cmgrValues[k++];
			layer = (String) cmgrValues[k++];
			problemDescription = (String) cmgrValues[k++];
			startTime = (String) cmgrValues[k++];
			statusDescription = (String) cmgrValues[k++];
			String expTicketId = (String) cmgrValues[k++];

			// Built from the same template as createTicket, so create and update bodies differ
			// only in the values and ticket id they carry.
			String jsonString_str = getFormattedData(cmgrValues, this.payload,
					ticketId);
			String servletURLString = webhookURL;

			if (isDetailedLogEnabled) {
				sop(" \n" + " Update Ticket URL is " + servletURLString);
				sop(" \n" + " Update Ticket json payload \n " + jsonString_str);
			}

			// Same scheme rule as createTicket: the text before the first colon decides HTTPS,
			// with "https" as the default.
			int colonIndex = servletURLString.indexOf(":");
			String connecttype = "https";

			if (servletURLString != null && colonIndex > 0
					&& servletURLString.length() > colonIndex + 3) {
				connecttype = servletURLString.substring(0, colonIndex);
			}
			boolean isHTTPS = false;
			if (connecttype != null && connecttype.equalsIgnoreCase("https")) {
				isHTTPS = true;
			}

			Invocation.Builder invocBuilder = null;

			Response resp = null;
			// Same auth dispatch as createTicket. An unmatched authType or addTo sends nothing and
			// leaves the result false.
			if (authType.equalsIgnoreCase("No Auth")) {
				client = createJerseyClient(isHTTPS);
				resp = client.target(servletURLString)
						.request(MediaType.APPLICATION_JSON)
						.post(Entity.entity(jsonString_str,
								MediaType.APPLICATION_JSON), Response.class);
			} else if (authType.equalsIgnoreCase("Basic Auth")) {
				client = createJerseyClient(isHTTPS);
				HttpAuthenticationFeature auth = HttpAuthenticationFeature
						.basic(user, password);
				client.register(auth);
				resp = client
						.target(servletURLString)
						.request(MediaType.APPLICATION_JSON)
						.post(Entity.entity(jsonString_str,
								MediaType.APPLICATION_JSON), Response.class);
			} else if (authType.equalsIgnoreCase("API Key")) {
				if (addTo.equalsIgnoreCase("Header")) {
					client = createJerseyClient(isHTTPS);
					invocBuilder = client.target(servletURLString).request(
							MediaType.APPLICATION_JSON);
					invocBuilder.header(key, apiKey);
					resp = invocBuilder.post(Entity.entity(jsonString_str,
							MediaType.APPLICATION_JSON), Response.class);
				} else if (addTo.equalsIgnoreCase("Query Params")) {
					client = createJerseyClient(isHTTPS);
					resp = client.target(servletURLString)
							.queryParam(key, apiKey)
							.request(MediaType.APPLICATION_JSON)
							.post(Entity.entity(jsonString_str,
									MediaType.APPLICATION_JSON), Response.class);
				}

			}

			int responseCode = 0;
			if (resp != null) {
				// The status code alone decides the result. The body is read only for detailed
				// logging.
				responseCode = resp.getStatus();
				if (isDetailedLogEnabled) {
					sop("\n" + " Update Ticket Response code " + responseCode);
					String ticketResponse_str = resp.readEntity(String.class);
					sop("\n" + " Update Ticket Response "
							+ ticketResponse_str);
				}
			}

			// 200, 201 or 204 mark the update accepted.
			if (responseCode == 201 || responseCode == 200
					|| responseCode == 204) {
				status = true;
			}

			if (status) {
				if (logEnabled) {
					sop("INFO: Ticket/message has been updated successfully...."
							+ "Details-> Ticket Number: " + ticketId
							+ " Priority: " + priority + " Component Type: "
							+ componentType + " Component Name: "
							+ componentName + " Layer: " + layer
							+ " Problem Description: " + problemDescription);
				}
			} else if (responseCode == 401) {
				if (logEnabled) {
					sop("Error: Failed to update Ticket/message.."
							+ "|Response status code: " + responseCode
							+ " Unauthorized");
				}
			} else if (responseCode == 404) {
				if (logEnabled) {
					sop("Error: Failed to update Ticket/message.."
							+ "|Response status code: " + responseCode);
				}
			}

			else {
				if (logEnabled) {
					sop("Error: Failed to update Ticket/message..."
							+ "|Response status code: " + responseCode
							+ " Webhook URL: " + webhookURL + " Details-> "
							+ "Priority: " + priority + " Component Type: "
							+ componentType + " Component Name: "
							+ componentName + " Layer: " + layer
							+ " Problem Description: " + problemDescription);
				}
			}

			// Nulling after close prevents the finally block from closing the client again.
			if (client != null) {
				client.close();
				client = null;
			}
		} catch (Throwable t) {
			if (logEnabled) {
				sop("ERROR:Got an exception while updating Ticket. Message: "
						+ t.getMessage());
			}
			t.printStackTrace();
		} finally {
			/*
			 * Make sure the client is closed on every path
			 */
			if (client != null) {
				client.close();
				client = null;
			}
		}
		// True only when the webhook returned an accepted code.
		return status;
	}

	/**
	 * Makes process-wide changes: it adds the Sun JSSE provider, sets the protocol handler package
	 * and the SSL debug property, then installs a new default socket factory for every later
	 * HttpsURLConnection in the JVM.
	 */
	public void doTheSSL() {
		// Register the HTTPS protocol
		Security.addProvider(new Provider());

		// Specify the content handler
		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");

		// The value "ssl" makes JSSE print handshake traces for the whole JVM.
		System.setProperty("javax.net.debug", "ssl");
		// Install an SSL context backed by the platform's default trust managers
		try {
			KeyManager[] km = null;
			TrustManager[] tm = null;
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null KeyManager array means no client certificate is offered.
			sslContext.init(km, tm, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		} catch (Exception ex) {
			if (logEnabled) {
				sop("ERROR: Exception in doTheSSL method -ZendeslIntegrator.java-->"
						+ ex);
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Splits on commas and numbers each part, so "a,b" becomes "1. a. 2. b. ". StringTokenizer
	 * drops empty parts, so "a,,b" gives the same result. Text without a comma passes through
	 * unchanged apart from truncation.
	 */
	private String getFormattedDescription(String originalDescription) {
		String finalDescription = originalDescription;
		try {

			if (originalDescription != null
					&& originalDescription.indexOf(",") > -1) {

				StringTokenizer descToken = new StringTokenizer(
						originalDescription, ",");
				StringBuffer descBuffer = new StringBuffer();
				int i = 1;
				while (descToken.hasMoreTokens()) {
					String token = descToken.nextToken();
					descBuffer.append(i + ". " + token + ". ");
					i++;
				}
				finalDescription = descBuffer.toString();
			}

			/* Truncate, leaving room for the "..." */
			if (finalDescription != null
					&& finalDescription.length() > MAX_DESC_SIZE) {
				// A limit below 4 makes substring throw. The catch then returns the numbered but
				// untruncated text.
				finalDescription = finalDescription.substring(0,
						(MAX_DESC_SIZE - 4));
				finalDescription += "...";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			// do nothing
		}

		return finalDescription;
	}

	/**
	 * Fills the JSON template in a fixed order: slash escaping, then $cname, $ctype and $prior,
	 * then the mode-specific $test, $info, $measure and $pdesc, then $layer, $starttime, $title
	 * and $ticketID. Inserted values go through escapeJson, so placeholders must sit inside JSON
	 * string quotes.
	 */
	private String getFormattedData(Object[] cmgrValues, String jsonFormat,
			String ticketID) {

		String finalDescription = jsonFormat;
		// These reads come before the try, so an array shorter than 8 throws to the caller instead
		// of being caught here.
		String priority = (String) cmgrValues[0];
		String problemDescription = (String) cmgrValues[6];
		String componentType = (String) cmgrValues[3];
		String componentName = (String) cmgrValues[4];
		String layer = (String) cmgrValues[5];
		String startTime = (String) cmgrValues[7];
		String eventMessage = "";
		int testCount = 1;

		try {
			if (finalDescription != null) {
				// Only the template's own slashes become "\/", a valid JSON escape. This runs
				// before substitution, so inserted values keep plain slashes: "$ctype / $cname"
				// becomes "$ctype \/ $cname".
				if (finalDescription.indexOf("/") > -1) {
					finalDescription = replace(finalDescription, "/", "\\/");
				}

				if (finalDescription.indexOf("$cname") > -1) {
					finalDescription = replace(finalDescription, "$cname",
							escapeJson(componentName));
				}
				if (finalDescription.indexOf("$ctype") > -1) {
					finalDescription = replace(finalDescription, "$ctype",
							escapeJson(componentType));
				}
				if (finalDescription.indexOf("$prior") > -1) {
					finalDescription = replace(finalDescription, "$prior",
							escapeJson(priority));
				}

				// Event mode needs at least 19 entries and reads test, measure and info from 15,
				// 16 and 17. With a shorter array, $test, $info, $measure and $pdesc stay in the
				// text.
				if (isEventBasedTroubleTicketingEnabled) {
					if (cmgrValues != null && cmgrValues.length >= 19) {

						String testName = (String) cmgrValues[15];
						String measureName = (String) cmgrValues[16];
						String info = (String) cmgrValues[17];

						if (finalDescription.indexOf("$test") > -1) {
							finalDescription = replace(finalDescription,
									"$test", escapeJson(testName));
						}
						if (finalDescription.indexOf("$info") > -1) {
							String infoVal = "-";
							// A missing info or a bare "+" is rendered as "-".
							if (info != null && !info.trim().equals("+")) {
								infoVal = info;
							}
							finalDescription = replace(finalDescription,
									"$info", escapeJson(infoVal));
						}

						if (finalDescription.indexOf("$measure") > -1) {
							finalDescription = replace(finalDescription,
									"$measure", escapeJson(measureName));
						}

						// The description is cut to MAX_DESC_SIZE-4 characters plus "..." first,
						// then trimmed, so trimming can shorten it further.
						if (finalDescription.indexOf("$pdesc") > -1) {
							if (problemDescription != null
									&& problemDescription.length() > MAX_DESC_SIZE) {
								problemDescription = problemDescription
										.substring(0, (MAX_DESC_SIZE - 4));
								problemDescription += "...";
							}
							if (problemDescription != null
									&& !problemDescription.equals("")) {
								problemDescription = problemDescription.trim();
							}
							finalDescription = replace(finalDescription,
									"$pdesc", escapeJson(problemDescription));

						}
					}
				} else {
					// Non-event mode reads trapInfo from index 11; a shorter array has no trapInfo.
					thisLanguage = IniUI.getInstance().getDefaultLanguage();
					mappingInfo = new EgMappingInfo(thisLanguage);

					String trapInfo = cmgrValues.length > 11 ? (String) cmgrValues[11] : null;
					// Escaped here so the raw description is ready when there is no trap info.
					// Parsed trap entries replace it below with text built from separately escaped
					// parts.
					problemDescription = escapeJson(problemDescription);
					String testNames = "";
					String sMessage = "";
					int descIndex = finalDescription.indexOf("$pdesc");
					if (descIndex > -1) {
						// "+6" is the length of "$pdesc". For "X $test - $pdesc Y", desc_str is "X
						// $test - $pdesc" and remain_str is "$pdesc Y".
						String desc_str = finalDescription.substring(0,
								descIndex + 6);
						String remain_str = finalDescription
								.substring(descIndex);

						/*
						 * sameline: $test and $pdesc are adjacent placeholders,
						 * so each test is rendered with that part of the format
						 */
						boolean sameline = false;
						String newFormat = finalDescription;
						if (desc_str != null
								&& desc_str.indexOf("$test") > -1) {
							String non_desc_str = desc_str.substring(0,
									desc_str.indexOf("$pdesc"));
							// Only the last placeholder before $pdesc counts. In "$test - $pdesc",
							// sameline is true and newFormat is "$test - $pdesc". In "$test $layer
							// $pdesc", $layer is still unreplaced and comes last, so sameline
							// stays false.
							int i = non_desc_str.lastIndexOf("$");
							if (i > -1) {
								String s1 = non_desc_str.substring(i);
								if (s1 != null && s1.lastIndexOf("$test") > -1) {
									sameline = true;
									newFormat = desc_str
											.substring(desc_str
													.lastIndexOf("$test"));
								}
							}
						}

						if (sameline == false && remain_str != null
								&& remain_str.indexOf("$test") > -1) {
							// Checked only when no $test comes just before $pdesc. If any $test
							// follows the first placeholder after $pdesc, newFormat becomes
							// everything from $pdesc to the template's end.
							String non_desc_str = remain_str.substring(remain_str
									.indexOf("$pdesc") + 6);
							int i = non_desc_str.indexOf("$");
							if (i > -1) {
								String s1 = non_desc_str.substring(i);
								if (s1 != null && s1.indexOf("$test") > -1) {
									sameline = true;
									newFormat = remain_str
											.substring(remain_str
													.indexOf("$pdesc"));
								}
							}
						}

						// trapInfo is a comma-separated list of entries of the form
						// message|info|test id|measure|threshold. Entries with fewer than five
						// fields are skipped without advancing testCount.
						if (StringUtils.isNull(trapInfo) == false) {

							HashSet testSet = new HashSet();
							StringBuffer buf_sb = new StringBuffer();
							StringTokenizer st = new StringTokenizer(trapInfo,
									",");
							while (st.hasMoreTokens()) {
								String msg = st.nextToken();
								if (StringUtils.isNull(msg) == false) {
									StringTokenizer st1 = new StringTokenizer(
											msg, "|");
									if (st1.countTokens() >= 5) {
										eventMessage = st1.nextToken(); // event
										// message
										sMessage = st1.nextToken();
										// Drops the first character of the info: "+HomePage"
										// becomes "HomePage". A single "+" is kept, since its
										// length is 1, and later counts as no info.
										if (StringUtils.isNull(sMessage) == false
												&& sMessage.length() > 1)
											sMessage = sMessage.substring(1)
													.trim(); // remove the
										// leading character after "|"
										String testId = st1.nextToken(); // test
										// id
										String cTestId = escapeJson(mappingInfo
												.getTestDescription(testId));

										/*
										 * Add to testnames string only when
										 * different test comes
										 */
										if (testSet != null
												&& !testSet
														.contains(cTestId)) {
											testNames += "," + cTestId;
											testSet.add(cTestId);
										}

										String measurename = st1.nextToken(); // measure
										// name
										String cMeasureName = "";
										// Substitution values handed to getMeasureAlert: the
										// component type description, the component name, the
										// info, and the port after the first colon, e.g.
										// "google2:80" gives "80".
										Hashtable htTemp = new Hashtable();
										htTemp.put(
												"$componentType",
												mappingInfo
														.getComponentTypeDescription(componentType));
										htTemp.put("$componentName",
												componentName);

										if (sMessage != null
												&& sMessage.trim().length() > 1) {
											if (sMessage.startsWith("+"))
												htTemp.put("$info",
														sMessage.substring(1));
											else
												htTemp.put("$info", sMessage);
										}

										if (componentName != null
												&& componentName.indexOf(":") > -1) {
											htTemp.put(
													"$port",
													componentName
															.substring(componentName
																	.indexOf(":") + 1));

										}
										htTemp.put("appendTag", new Boolean(
												false));

										// The lookup key is test id and measure name joined by a
										// colon, e.g. "HttpTest:Availability".
										String measureKey = "";
										if (sMessage != null
												&& sMessage.trim().length() > 1) {
											measureKey = testId + ":"
													+ measurename;

										} else {
											measureKey = testId + ":"
													+ measurename;

										}

										cMeasureName = tablesInfo
												.getMeasureAlert(measureKey,
														thisLanguage, htTemp);
										// Everything from the first "~!~" in the alert text onward
										// is dropped.
										if (cMeasureName != null
												&& cMeasureName
														.indexOf("~!~") != -1)
											cMeasureName = cMeasureName
													.substring(
															0,
															cMeasureName
																	.indexOf("~!~"));

										if (cMeasureName != null)
											cMeasureName = escapeJson(cMeasureName.trim());

										String thres = st1.nextToken();

										// In sameline mode each entry renders its own copy of
										// newFormat, with $test set to the test and $pdesc set to
										// the measure text plus " {info}" when info exists, and is
										// appended as " N. ...".
										if (sameline == true) {
											String tempMsg = newFormat;
											String tempMeasureName = cMeasureName;

											if (!StringUtils.isNull(sMessage)
													&& !sMessage.equals("+")) {

												String infoStr = "";
												StringBuffer infoBuf = new StringBuffer();
												// Info parts split on ";" are joined with no
												// separator, so "a;b" becomes "ab". A leading comma
												// is then removed after escaping.
												StringTokenizer infoTokens = new StringTokenizer(
														sMessage, ";");
												while (infoTokens
														.hasMoreTokens()) {
													infoBuf.append(infoTokens
															.nextToken());
												}
												if (infoBuf != null) {
													infoStr = escapeJson(infoBuf
															.toString());
													if (infoStr != null
															&& infoStr
																	.indexOf(",") == 0) {
														infoStr = infoStr
																.substring(1);
													}
												}

												tempMeasureName += " {"
														+ infoStr + "}";
												tempMsg = StringUtils
														.replace(
																tempMsg,
																"$test",
																cTestId);
												tempMsg = StringUtils
														.replace(
																tempMsg,
																"$pdesc",
																tempMeasureName);
												buf_sb.append(" " + testCount
														+ ". " + tempMsg);
											} else {
												tempMsg = StringUtils
														.replace(
																tempMsg,
																"$test",
																cTestId);
												tempMsg = StringUtils
														.replace(
																tempMsg,
																"$pdesc",
																cMeasureName);
												buf_sb.append(" " + testCount
														+ ". " + tempMsg);
											}
										} else {

											// Without sameline each entry is " N. test/measure",
											// followed by " {info}" when info exists, e.g. " 1.
											// <test>/<measure> {HomePage}".
											if (!StringUtils.isNull(sMessage)
													&& !sMessage.equals("+")) {
												buf_sb.append(" "
														+ testCount
														+ ". "
														+ cTestId
														+ "/"
														+ cMeasureName);
												String infoStr = "";
												StringBuffer infoBuf = new StringBuffer();
												StringTokenizer infoTokens = new StringTokenizer(
														sMessage, ";");
												while (infoTokens
														.hasMoreTokens()) {
													infoBuf.append(infoTokens
															.nextToken());
												}
												if (infoBuf != null) {
													infoStr = escapeJson(infoBuf
															.toString());
													if (infoStr != null
															&& infoStr
																	.indexOf(",") == 0) {
														infoStr = infoStr
																.substring(1);
													}
												}
												buf_sb.append(" {" + infoStr
														+ "}");
											} else
												buf_sb.append(" " + testCount
														+ ". " + cTestId + "/"
														+ cMeasureName);
										}

										testCount++;
									}
								}
							}
							// The buffer is always non-null. If trap info had no entry with five
							// fields, the description becomes empty.
							if (buf_sb != null) {
								problemDescription = buf_sb.toString();
							}
						}

						// The built list is capped like any description: MAX_DESC_SIZE-4
						// characters plus "...".
						String tempDesc = problemDescription;
						if (tempDesc != null && tempDesc.length() > MAX_DESC_SIZE) {
							tempDesc = tempDesc.substring(0,
									(MAX_DESC_SIZE - 4));
							tempDesc += "...";
						}

						// In sameline mode the whole newFormat segment, including its $test, is
						// replaced by the list. Otherwise only $pdesc is replaced.
						if (sameline) {
							finalDescription = replace(finalDescription,
									newFormat, tempDesc);
						} else {
							finalDescription = replace(finalDescription,
									"$pdesc", tempDesc);
						}

					}

					// Any $test left over, or any $test when $pdesc is absent, gets the distinct
					// test names joined by commas. It gets "" when nothing was parsed.
					if (finalDescription.indexOf("$test") > -1) {
						if (testNames != null && testNames.indexOf(",") == 0) {
							testNames = testNames.substring(1);
						}
						finalDescription = replace(finalDescription, "$test",
								testNames);
					}

				}

				// $layer and $starttime are filled in both modes, after the mode-specific part.
				if (finalDescription.indexOf("$layer") > -1) {
					finalDescription = replace(finalDescription, "$layer",
							escapeJson(layer));
				}
				if (finalDescription.indexOf("$starttime") > -1) {
					finalDescription = replace(finalDescription, "$starttime",
							escapeJson(startTime));
				}

				// The title is built from raw values, cut to MAX_TITLE_SIZE-4 characters plus
				// "...", and escaped only then, so the limit counts unescaped characters.
				if (finalDescription.indexOf("$title") > -1) {
					String formattedTitle = getFormattedTitle(cmgrValues,
							ticketID);
					if (formattedTitle != null
							&& formattedTitle.length() > MAX_TITLE_SIZE) {
						formattedTitle = formattedTitle.substring(0,
								(MAX_TITLE_SIZE - 4));
						formattedTitle += "...";
					}

					finalDescription = replace(finalDescription, "$title",
							escapeJson(formattedTitle));
				}
				if (finalDescription.indexOf("$ticketID") > -1) {
					finalDescription = replace(finalDescription, "$ticketID",
							escapeJson(ticketID));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			// do nothing
		}
		return finalDescription;
	}

	/**
	 * Escapes a value for use inside a JSON string of the payload: quote, backslash and control
	 * characters. Null stays null.
	 */
	private static String escapeJson(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < ' ')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Fills titleFormat, or the default format, with unescaped values; getFormattedData escapes
	 * the finished title. With the default format and the sample values the result starts
	 * "Critical - External Web / google2:80 - ".
	 */
	private String getFormattedTitle(Object[] cmgrValues, String ticketID) {

		String finalDescription = "";
		// A null or blank titleFormat selects defaultTitleFormat.
		if (this.titleFormat == null
				|| this.titleFormat.trim().equalsIgnoreCase("")) {
			finalDescription = defaultTitleFormat;
		} else {
			finalDescription = this.titleFormat;
		}

		String priority = (String) cmgrValues[0];
		String problemDescription = (String) cmgrValues[6];
		String componentType = (String) cmgrValues[3];
		String componentName = (String) cmgrValues[4];
		String layer = (String) cmgrValues[5];
		String startTime = (String) cmgrValues[7];

		try {
			if (finalDescription != null) {
				if (finalDescription.indexOf("$cname") > -1) {
					finalDescription = replace(finalDescription, "$cname",
							componentName);
				}
				if (finalDescription.indexOf("$ctype") > -1) {
					finalDescription = replace(finalDescription, "$ctype",
							componentType);
				}
				if (finalDescription.indexOf("$prior") > -1) {
					finalDescription = replace(finalDescription, "$prior",
							priority);
				}
				if (finalDescription.indexOf("$pdesc") > -1) {
					// $pdesc in a title is capped by MAX_DESC_SIZE, not MAX_TITLE_SIZE. A null
					// description throws here, and the catch returns the partly filled title.
					if (problemDescription.length() > MAX_DESC_SIZE) {
						problemDescription = problemDescription.substring(0,
								(MAX_DESC_SIZE - 4));
						problemDescription += "...";
					}
					finalDescription = replace(finalDescription, "$pdesc",
							problemDescription);
				}
				if (finalDescription.indexOf("$layer") > -1) {
					finalDescription = replace(finalDescription, "$layer",
							layer);
				}
				if (finalDescription.indexOf("$starttime") > -1) {
					finalDescription = replace(finalDescription, "$starttime",
							startTime);
				}
				if (finalDescription.indexOf("$ticketID") > -1) {
					finalDescription = replace(finalDescription, "$ticketID",
							ticketID);
				}
			}

		} catch (Exception e) {
			// Errors are printed, and the format is returned with only the placeholders replaced
			// so far.
			e.printStackTrace();
		} catch (Throwable t) {
			// do nothing
		}
		return finalDescription;
	}

	/**
	 * For testing this CustomWebhookIntegrator class
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {
		try {
			System.out.println("Iniside Main");
			// No event flag is set, so formatting takes the non-event path and reads trap info
			// from index 11.
			Hashtable webhookParams = new Hashtable();

			webhookParams.put("httpMethod", "POST");
			webhookParams.put("contentType", "application/json");
			// The URL can be supplied through the webhook.url system property.
			webhookParams
					.put("webhookURL",
							System.getProperty("webhook.url", "https://outlook.office.com/webhook/YOUR_WEBHOOK_ID/IncomingWebhook/YOUR_WEBHOOK_TOKEN"));
			webhookParams
					.put("payload",
							"{\t\"text\": \"$prior - $ctype / $cname  - $pdesc - Testing teams init param no auth\"}");
			webhookParams.put("authType", "No Auth");
			// Twelve entries cover indexes 0 to 9 read by the send methods and trapInfo at 11.
			String[] cmgrRequestWithMapping = new String[12];

			cmgrRequestWithMapping[0] = "Critical";
			cmgrRequestWithMapping[1] = "-";
			cmgrRequestWithMapping[2] = "-";
			cmgrRequestWithMapping[3] = "External Web";
			cmgrRequestWithMapping[4] = "google2:80";
			cmgrRequestWithMapping[5] = "Web Server";
			cmgrRequestWithMapping[6] = "HTTP access is slow{HomePage},Server response time is high{HomePage}";
			cmgrRequestWithMapping[7] = "";
			cmgrRequestWithMapping[8] = "-";
			cmgrRequestWithMapping[9] = "12525259";
			cmgrRequestWithMapping[10] = "-";
			// Two trap entries for the same test give one name in $test and two numbered lines in
			// $pdesc.
			cmgrRequestWithMapping[11] = "HTTP access is slow|+HomePage|HttpTest|Availability|100,Server response time is high|+HomePage|HttpTest|ResponseTime|5";

			CustomWebhookIntegrator webHookIntegrator = new CustomWebhookIntegrator(
					webhookParams);
			// On success this is "12525259" from index 9. Otherwise it is "", and the updates
			// below still send with it.
			String ticketID = webHookIntegrator
					.createTicket(cmgrRequestWithMapping);

			// Each update reformats the same template, so only the priority text changes between
			// the three sends.
			cmgrRequestWithMapping[0] = "Major";

			webHookIntegrator.updateTicket(ticketID, cmgrRequestWithMapping);
			cmgrRequestWithMapping[0] = "Minor";
			webHookIntegrator.updateTicket(ticketID, cmgrRequestWithMapping);

			cmgrRequestWithMapping[0] = "Normal";
			webHookIntegrator.updateTicket(ticketID, cmgrRequestWithMapping);

		} catch (Exception e) {
			System.out.println("[CustomWebhookIntegrator]::Exception -->" + e);
		}

	}
}
