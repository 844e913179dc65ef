package obdaBex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

public class ServiceDeskPlusHelper extends TTIntegrationWrapper{
	String sdHost = null;
	int sdPort;
	String sdProtocol = "http";
	/**
	 * Sent as the TECHNICIAN_KEY form field of every request.
	 */
	String sdApiKey = "";
	/**
	 * Template whose $ placeholders getFormattedOutput fills; the result is sent as INPUT_DATA.
	 */
	String outputFormat = "";
	HttpClient httpclient = null;
	HttpHost targetHost = null;
	String user = null;
	String password = null;
	String domain = null;
	AuthCache authCache = null;
	BasicScheme basicAuth = null;
	BasicHttpContext localcontext = null;

	public ServiceDeskPlusHelper(Hashtable initParams){
		String url = (String)initParams.get("url");
		this.user =  (String)initParams.get("user");
		this.password = (String)initParams.get("password");
		this.sdApiKey = (String)initParams.get("apiKey");
		this.outputFormat = (String) initParams.get("outputFormat");

		// url is expected as protocol://host:port
		String protocol = url.substring(0, url.indexOf(":"));
		String host = url.substring(url.indexOf(":")+3, url.lastIndexOf(":"));
		String portString = url.substring(url.lastIndexOf(":")+1, url.length());

		this.sdHost = host;
		this.sdPort = Integer.parseInt(portString);
		this.sdProtocol = protocol;

		this.domain = "internal";

		// The login is sent with the fixed domain appended, so "administrator" becomes
		// "administrator@internal".
		this.user  = user +"@"+domain;

		// Builds the client from the fields just set, so it must run after the parsing.
		init();
	}

	public void init(){
		try{
			this.targetHost = new HttpHost(this.sdHost, this.sdPort, this.sdProtocol);
			this.httpclient = new DefaultHttpClient();

			((DefaultHttpClient)httpclient).getCredentialsProvider().setCredentials(
					new AuthScope(this.targetHost.getHostName(), this.targetHost.getPort()), 
					new UsernamePasswordCredentials(this.user, this.password)
					);
			this.authCache = new BasicAuthCache();
			this.basicAuth = new BasicScheme();
			// Preloading a BasicScheme for the host in the auth cache makes the client send basic
			// credentials on the first request instead of waiting for a 401 challenge.
			authCache.put(this.targetHost, basicAuth);

			// Add AuthCache to the execution context
			localcontext = new BasicHttpContext();
			// Requests use the cache only when they run with this context, which is why each
			// execute passes localcontext.
			localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);

		}catch(Exception ex){
		}
	}

	/**
	 * Re-parses the same keys as the constructor but does not call init. The client, target host
	 * and credentials keep their old values until init is called again.
	 */
	public void updateInitParams(Hashtable initParams){
		String url = (String)initParams.get("url");
		this.user =  (String)initParams.get("user");
		this.password = (String)initParams.get("password");
		this.sdApiKey = (String)initParams.get("apiKey");
		this.outputFormat = (String) initParams.get("outputFormat");

		// url is expected as protocol://host:port
		String protocol = url.substring(0, url.indexOf(":"));
		String host = url.substring(url.indexOf(":")+3, url.lastIndexOf(":"));
		String portString = url.substring(url.lastIndexOf(":")+1, url.length());

		this.sdHost = host;
		this.sdPort = Integer.parseInt(portString);
		this.sdProtocol = protocol;

		this.domain = "internal";

		this.user  = user +"@"+domain;
	}

	/**
	 * Reads row slots 0, 2 to 6, 8 and 9 as strings, so the row needs at least ten elements. A
	 * shorter row or a non-string slot throws before any substitution, and the template comes back
	 * unchanged after the stack trace is printed.
	 */
	public String getFormattedOutput(Object[] theObj){
		String output_format = this.outputFormat;
		try{

			String prior = (String)theObj[0];
			String name = (String)theObj[2];
			String compType = (String)theObj[3];
			String compName = (String)theObj[4];
			String layer = (String)theObj[5];
			String pdesc = (String)theObj[6];
			String user = (String)theObj[8];

			String alarmId = (String)theObj[9];
			String status = "Open";

			// Severity maps to ticket priority: critical to High, major to Medium and minor to
			// Low. Normal gives priority Normal and status Closed. Any other value passes through
			// unchanged with status Open.
			if((prior!=null) && (prior.equalsIgnoreCase("critical"))){
				prior = "High";
			} else if((prior!=null) && prior.equalsIgnoreCase("major")){
				prior = "Medium";
			}else if((prior!=null) && prior.equalsIgnoreCase("minor")){
				prior = "Low";
			}else if((prior!=null) && prior.equalsIgnoreCase("normal")){
				status = "Closed";
				prior = "Normal";
			}

			// A null or empty slot 8 becomes "NONE", so the requester placeholder is never blank.
			if((user==null)||(user.equals(""))){
				user = "NONE";
			}

			// Each placeholder and its value go to the inherited replace in turn, working on the
			// result of the step before.
			output_format = this.replace(output_format, "$user", user);
			output_format = this.replace(output_format, "$status", status);
			output_format = this.replace(output_format, "$cname", compName);
			output_format = this.replace(output_format, "$ctype", compType);
			output_format = this.replace(output_format, "$prior", prior);
			output_format = this.replace(output_format, "$pdesc", pdesc);
			output_format = this.replace(output_format, "$layer", layer);
			output_format = this.replace(output_format, "$alarmid", alarmId);
			output_format = this.replace(output_format, "$Service", name);

		} catch(Throwable exception){
			exception.printStackTrace();
		}

		return output_format;
	}


	/**
	 * Returns null when the row is null, the reply lacks a success status, no work order id
	 * follows that status, or an exception is caught here.
	 */
	public String createTicket(Object[] theObj) throws Exception{

		String ticketId = null;

		if(theObj!=null){
			String outPutData = getFormattedOutput(theObj);
			InputStream is = null;
			try{
				
				// Adds post to the collection path with no id; updates and closes append the
				// ticket id in doRequest.
				String serviceDeskAddTicketRequestAdd = "/sdpapi/request/";
				HttpPost httppost = new HttpPost(serviceDeskAddTicketRequestAdd);
				
				BasicNameValuePair oprName = new BasicNameValuePair("OPERATION_NAME", "ADD_REQUEST");
				BasicNameValuePair authParam = new BasicNameValuePair("TECHNICIAN_KEY", this.sdApiKey);
				BasicNameValuePair inputData = new BasicNameValuePair("INPUT_DATA", outPutData);

				httppost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,**/*//*;q=0.8");
				httppost.setHeader("Accept-Language", "en-us,en;q=0.8");
				httppost.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(oprName, authParam, inputData), "UTF-8");
				entity.setContentEncoding("UTF-8");
				httppost.setEntity(entity);

				// Passing targetHost supplies the scheme, host and port for the relative path.
				HttpResponse response = httpclient.execute(this.targetHost, httppost, this.localcontext);

				is = response.getEntity().getContent();

				BufferedReader in = null;
				boolean success = false;

				if (is != null) {
					in = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = in.readLine()) != null) {
						//response parsing
						if(line.indexOf("<status>Success") >=0){
							success = true;
						} else if(success && line.startsWith("<workorderid>")){
							//line = <workorderid>3607</workorderid>
							line = line.substring(line.indexOf(">")+1);
							ticketId = line.substring(0, line.indexOf("<"));
						}
					}
					// The reply is read to the end before the stream closes, which frees the
					// connection for the shared client's next request.
					in.close();
				}

				// The log shows the raw severity from slot 0, not the mapped priority.
				if(success && logEnabled){
					String priority = (String)theObj[0];
					String compType = (String)theObj[3];
					String compName = (String)theObj[4];
					String layer = (String)theObj[5];
					String pdesc = (String)theObj[6];
					sop("INFO : Ticket has been created."+"Ticket Details-> " +
					"Ticket Number : "+ ticketId +
					" Priority : "+ priority +
					" Component Type : "+ compType +
					" Component name : "+ compName+
					" Layer : "+ layer +
					" Problem Description : "+ pdesc);
				}
			} catch(Exception exception){
				exception.printStackTrace();
			}
		}
		return ticketId;
	}

	/**
	 * A null row sends a null INPUT_DATA value. Exceptions from doRequest propagate to the caller.
	 */
	public boolean closeTicket(String ticketId, Object[] theObj) throws Exception{
		String outPutData = null;
		if(theObj!=null){
			outPutData = getFormattedOutput(theObj);
		}
		return doRequest("CLOSE_REQUEST", ticketId, outPutData);
	}

	public boolean updateTicket(String ticketId, Object[] theObj) throws Exception{
		boolean ret = false;

		String outPutData = null;
		if(theObj!=null){
			outPutData = getFormattedOutput(theObj);
		}

		String priority = (theObj!=null) ? (String)theObj[0] : null;

		// An update whose priority is "normal" closes the ticket instead of editing it; a null
		// row or priority edits it.
		if("normal".equalsIgnoreCase(priority)){
			ret = doRequest("CLOSE_REQUEST", ticketId, outPutData);
		} else {
			ret = doRequest("EDIT_REQUEST", ticketId, outPutData);
		}

		// Logs only when the request succeeded and a row exists.
		if(ret && logEnabled && theObj!=null){

			String compType = (String)theObj[3];
			String compName = (String)theObj[4];
			String layer = (String)theObj[5];
			String pdesc = (String)theObj[6];
			sop("INFO : Ticket has been updated.Ticket Details-> " +
					"Ticket Number : "+ ticketId +
					" Priority : "+ priority +
					" Component Type : "+ compType +
					" Component name : "+ compName +
					" Layer : "+ layer +
					" Problem Description : "+ pdesc);
		}
		return ret;
	}

	/**
	 * Posts to /sdpapi/request/<ticketId>, so a null id becomes the literal path segment "null".
	 * Success means any reply line contains "<status>Success". Unlike createTicket, this method
	 * does not catch exceptions, so they propagate through closeTicket and updateTicket.
	 */
	private boolean doRequest(String operationName, String ticketId, String outPutData) throws Exception{
		InputStream is = null;
		String serviceDeskTicketRequestAdd = "/sdpapi/request/"+ticketId;
		HttpPost httppost = new HttpPost(serviceDeskTicketRequestAdd);

		BasicNameValuePair oprName = new BasicNameValuePair("OPERATION_NAME", operationName);
		BasicNameValuePair authParam = new BasicNameValuePair("TECHNICIAN_KEY", this.sdApiKey);
		BasicNameValuePair inputData = new BasicNameValuePair("INPUT_DATA", outPutData);

		httppost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,**/*//*;q=0.8");
		httppost.setHeader("Accept-Language", "en-us,en;q=0.8");
		httppost.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(oprName, authParam, inputData), "UTF-8");
		entity.setContentEncoding("UTF-8");
		httppost.setEntity(entity);

		HttpResponse response = httpclient.execute(this.targetHost, httppost, this.localcontext);

		is = response.getEntity().getContent();
		boolean success = false;
		if (is != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = in.readLine()) != null) {
				//response parsing
				if(line.indexOf("<status>Success") >=0){
					success = true;
				}
			}
			in.close();
		}
		return success;
	}


	/**
	 * Shuts down the shared client's connection manager; later requests need init to build a new
	 * client.
	 */
	public void release() throws Exception{
		httpclient.getConnectionManager().shutdown();
	}



	/**
	 * Runs a create, edit and close cycle against the URL in the servicedesk.url system property,
	 * which defaults to localhost port 8089.
	 */
	public static void main(String args[]){
		try{
			Hashtable initParams = new Hashtable();
			initParams.put("url", System.getProperty("servicedesk.url", "http://localhost:8089"));
			initParams.put("user", "administrator");
			initParams.put("password", "administrator");
			initParams.put("apiKey", "YOUR_TECHNICIAN_KEY");
			initParams.put("outputFormat", "<Details><requester>$user</requester>"
					+ "<subject>$prior - $ctype / $cname - $pdesc</subject>"
					+ "<description>$pdesc (service $Service, layer $layer, alarm $alarmid)</description>"
					+ "<priority>$prior</priority><status>$status</status></Details>");

			// The sample row leaves slot 8 empty, so the requester becomes "NONE".
			String[] alarm = new String[10];
			alarm[0] = "Critical";
			alarm[1] = "-";
			alarm[2] = "Web Access";
			alarm[3] = "External Web";
			alarm[4] = "google2:80";
			alarm[5] = "Web Server";
			alarm[6] = "HTTP access is slow";
			alarm[7] = "-";
			alarm[8] = "";
			alarm[9] = "12525259";

			ServiceDeskPlusHelper helper = new ServiceDeskPlusHelper(initParams);
			String ticketId = helper.createTicket(alarm);
			System.out.println("createTicket returned " + ticketId);

			// "Major" maps to Medium and sends updateTicket down the EDIT_REQUEST branch; the
			// "Normal" below gives status Closed in the template.
			alarm[0] = "Major";
			System.out.println("updateTicket returned " + helper.updateTicket(ticketId, alarm));

			alarm[0] = "Normal";
			// If createTicket returned null, both follow-up requests go to the path ending in
			// "null".
			System.out.println("closeTicket returned " + helper.closeTicket(ticketId, alarm));
			helper.release();
		}catch(Exception e){
			System.out.println("[ServiceDeskPlusHelper]::Exception -->" + e);
		}
	}

}
