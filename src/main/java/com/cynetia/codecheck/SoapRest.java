/*
 * Keeps one login session against the Salesforce SOAP and REST APIs, sharing a single Apache
 * HttpClient across all calls. The two-argument constructor posts a SOAP login and pulls the
 * session id and server URL out of the XML reply into fields that every later call reads. The
 * password change posts to soapUrl. The REST query, update, insert, batch and email calls build
 * URLs from instanceUrl and send the session id as a bearer token. That constructor must therefore
 * run first, because the no-argument constructor leaves httpClient null. Each call reports its
 * outcome through a return code or null and logs failures.
 */
package com.cynetia.codecheck;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class SoapRest {

	private static final Logger LOGGER = LogManager.getLogger(SoapRest.class);

	private String loginUrl = "";
	private String soapUrl = "";
	private String instanceUrl = "";
	private String accessToken = "";
	private HttpClient httpClient = null;
	/**
	 * Set by restQuery when a reply carries nextRecordsUrl, and cleared before each such check, so
	 * it describes only the latest query.
	 */
	private boolean moreRestBatchRecords = false;
	private String nextRestBatchUrl = "";

	/**
	 * True only when the login reply yielded both a session id and a server URL; callers can test
	 * it before relying on the session.
	 */
	public Boolean loggedIn = false;

	public SoapRest() {
	}

	/*
	 * Login and set session-specific variables
	 */
	public SoapRest(String loginUsername, String loginPassword)
			throws ClientProtocolException, IOException {

		// Check whether to log-in against test or prod instances
		int dots = StringUtils.countMatches(loginUsername.split("@")[1], ".");
		// Counts the dots after the first @. One dot, as in a two-label domain, selects the
		// production login endpoint; two or more select the test endpoint. A username without @
		// gives split a single element, and index 1 then throws.
		if (dots < 2)
			loginUrl = "https://login.salesforce.com/services/Soap/c/37.0";
		else
			loginUrl = "https://test.salesforce.com/services/Soap/c/37.0";
		// When the sfdc.loginUrl system property is set, it replaces the endpoint chosen above.
		loginUrl = System.getProperty("sfdc.loginUrl", loginUrl);
		LOGGER.info(loginUrl);

		// Proxy support
		String proxyHost = "";
		String proxyPort = "";
		if (System.getProperties().containsKey("https.proxyHost"))
			proxyHost = System.getProperty("https.proxyHost");
		if (System.getProperties().containsKey("https.proxyPort"))
			proxyPort = System.getProperty("https.proxyPort");
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		// The proxy is applied only when both https.proxyHost and https.proxyPort are present and
		// non-empty; a non-numeric port makes parseInt throw NumberFormatException.
		if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
			HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
			clientBuilder.setProxy(proxy);
		}
		httpClient = clientBuilder.build();

		// Construct SOAP XML login
		String body = new StringBuilder().append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:enterprise.soap.sforce.com\">")
				.append("  <soapenv:Header />").append("  <soapenv:Body>")
				.append("    <urn:login>").append("      <urn:username>").append(StringEscapeUtils.escapeXml10(loginUsername))
				.append("</urn:username>").append("      <urn:password>").append(StringEscapeUtils.escapeXml10(loginPassword))
				.append("</urn:password>").append("   </urn:login>")
				.append("  </soapenv:Body>").append("</soapenv:Envelope>").toString();

		// Send SOAP XML to Salesforce.com
		StringEntity stringEntity = new StringEntity(body, "UTF-8");
		// The body is sent chunked in UTF-8. Both credentials were XML-escaped when the envelope
		// was built, so characters like < or & stay inside their elements.
		stringEntity.setChunked(true);
		HttpPost httpPost = new HttpPost(loginUrl);
		httpPost.setEntity(stringEntity);
		httpPost.addHeader("Content-Type", "text/xml;charset=UTF-8");
		// The login request is marked by this SOAPAction value; changePassword sends an empty
		// quoted action instead.
		httpPost.addHeader("SOAPAction", "login");
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();

		// If login response not null, extract session-specific data
		if (entity != null) {

			// Regex to extract Salesforce access token
			String strResponse = EntityUtils.toString(entity);
			// The reply is scanned with regular expressions rather than parsed as XML; [^<]+ stops
			// at the next tag, so the text of the first sessionId element is captured.
			String pSess = "<sessionId>([^<]+)</sessionId>";
			Pattern rSess = Pattern.compile(pSess);
			Matcher mSess = rSess.matcher(strResponse);
			if (mSess.find())
				accessToken = mSess.group(1);

			// Regex to extract Salesforce soap Url
			String pUrl = "<serverUrl>([^<]+)</serverUrl>";
			Pattern rUrl = Pattern.compile(pUrl);
			Matcher mUrl = rUrl.matcher(strResponse);
			if (mUrl.find()) {
				soapUrl = mUrl.group(1);
				instanceUrl = soapUrl.substring(0, soapUrl.indexOf("/services"));
			}

			// Declare login success if both soap Url & access token were retrieved
			if (!accessToken.isEmpty() && !soapUrl.isEmpty())
				loggedIn = true;
		}
	}

	/*
	 * Send SOAP password change request to Salesforce.com and process result.
	 */

	public int changePassword(String userId, String newPassword)
			throws ClientProtocolException, IOException {

		// The session id from login goes into the SOAP header as scraped; only userId and the new
		// password are XML-escaped.
		String body = new StringBuilder().append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:enterprise.soap.sforce.com\">")
				.append("  <soapenv:Header>").append("   <urn:SessionHeader>")
				.append("     <urn:sessionId>").append(accessToken).append("</urn:sessionId>")
				.append("   </urn:SessionHeader>").append("  </soapenv:Header>")
				.append("  <soapenv:Body>").append("    <urn:setPassword>")
				.append("      <urn:userId>").append(StringEscapeUtils.escapeXml10(userId)).append("</urn:userId>")
				.append("      <urn:password>").append(StringEscapeUtils.escapeXml10(newPassword)).append("</urn:password>")
				.append("   </urn:setPassword>").append("  </soapenv:Body>")
				.append("</soapenv:Envelope>").toString();
		StringEntity stringEntity = new StringEntity(body, "UTF-8");
		stringEntity.setChunked(true);
		HttpPost httpPost = new HttpPost(soapUrl);
		httpPost.setEntity(stringEntity);
		httpPost.addHeader("Content-Type", "text/xml;charset=UTF-8");
		httpPost.addHeader("SOAPAction", "\"\"");
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			String strResponse = EntityUtils.toString(entity);
			String spr = "";
			// Captures everything between the response tags. Because . does not match line breaks,
			// a response spread over several lines leaves spr empty and falls to the error branch.
			String pSPR = "<setPasswordResponse>(.*)</setPasswordResponse>";
			Pattern rSPR = Pattern.compile(pSPR);
			Matcher mSPR = rSPR.matcher(strResponse);
			if (mSPR.find())
				spr = mSPR.group(1);
			// Success means the response element holds exactly an empty result element; anything
			// else, including a SOAP fault, returns 1.
			if (spr.equals("<result/>")) {
				LOGGER.info("  Successfully changed password.");
				return 0;
			} else {
				String fs = "";
				// Pulls out the fault text, if any, so the warning can include the server's
				// reason.
				String pFS = "<faultstring>([^<]+)</faultstring>";
				Pattern rFS = Pattern.compile(pFS);
				Matcher mFS = rFS.matcher(strResponse);
				if (mFS.find())
					fs = mFS.group(1);
				if (fs.isEmpty())
					LOGGER.warn("  Error changing password.");
				else
					LOGGER.warn("  Error changing password: " + fs);
				return 1;
			}
		}
		// Reached only when the response carried no entity at all.
		LOGGER.warn("  Password change attempt returned null.");
		return 1;
	}

	/*
	 * Runs a REST API query and returns the first batch of matching records.
	 */
	public JSONObject restQuery(String input) throws ClientProtocolException, IOException,
			ParseException {
		// The query text is form-encoded, so spaces become +, and it is passed as the q parameter
		// of the REST query endpoint.
		String query = URLEncoder.encode(input, "UTF-8");
		String restURL = "" + instanceUrl + "/services/data/v37.0/query/?q=" + query;
		System.out.println("Resr URL:::" + restURL);
		JSONObject returnJSONObject = null;
		HttpGet getRequest = new HttpGet(restURL);
		getRequest.addHeader("accept", "application/json");
		getRequest.addHeader("Authorization", "Bearer " + accessToken);
		HttpResponse response = httpClient.execute(getRequest);
		// Any status other than 200 consumes the body so the connection can be reused, then
		// returns null, so callers must check for null.
		if (response.getStatusLine().getStatusCode() != 200) {
			LOGGER.warn("Invalid HTTP status code received: " + response);
			EntityUtils.consume(response.getEntity());
			return null;
		}
		String rawResponse = EntityUtils.toString(response.getEntity());
		// A reply that is not a JSON object makes the cast throw ClassCastException; text that is
		// not valid JSON throws ParseException.
		returnJSONObject = (JSONObject) JSONValue.parseWithException(rawResponse);
		// If more records exist, remember the URL of the next batch
		moreRestBatchRecords = false;
		// Stores the URL of the next batch for follow-up reads. The flag was reset just above so
		// that an earlier query's value does not linger.
		if (returnJSONObject.containsKey("nextRecordsUrl")) {
			nextRestBatchUrl = returnJSONObject.get("nextRecordsUrl").toString();
			moreRestBatchRecords = true;
		}
		return returnJSONObject;
	}

	/*
	 * REST API PATCH to update an object record
	 */

	public int restUpdateRecord(String objectName, String recordId, String fieldName,
			String fieldValue) throws ClientProtocolException, IOException, ParseException {

		// RESTFul API end-point for updating object
		String url = "" + instanceUrl + "/services/data/v37.0/sobjects/" + objectName + "/"
				+ recordId;
		// The update is sent as a POST with the _HttpMethod=PATCH override parameter, and success
		// is the 204 No Content reply.
		url += "?_HttpMethod=PATCH";

		// Convert updates into JSON format for POST request
		JSONObject updates = new JSONObject();
		// Only one field changes per call, and its value is always sent as a JSON string.
		updates.put(fieldName, fieldValue);

		// POST request
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Authorization", "Bearer " + accessToken);
		StringEntity stringEntity = new StringEntity(updates.toJSONString(), "UTF-8");
		httpPost.setEntity(stringEntity);
		HttpResponse response = httpClient.execute(httpPost);
		if (response.getStatusLine().getStatusCode() != 204) {
			LOGGER.warn("Invalid HTTP status code received: " + response);
			EntityUtils.consume(response.getEntity());
			return 1;
		}
		return 0;
	}

	/*
	 * REST API POST to insert "list" of object records
	 */
	public int restInsertRecords(String objectName, JSONArray records)
			throws ClientProtocolException, IOException, ParseException {

		// RESTFul API end-point for inserting records
		String url = "" + instanceUrl + "/services/data/v34.0/composite/tree/" + objectName;
		JSONObject insertRequest = new JSONObject();
		// The composite tree endpoint receives the records wrapped as {"records": [...]}, with the
		// array elements sent as given.
		insertRequest.put("records", records);
		// POST request
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Authorization", "Bearer " + accessToken);
		StringEntity stringEntity = new StringEntity(insertRequest.toJSONString(), "UTF-8");
		httpPost.setEntity(stringEntity);
		HttpResponse response = httpClient.execute(httpPost);
		LOGGER.info("Insert Web sevice Response "+ response.toString());
		// The body is discarded before the status check, so only the status code decides the
		// result: 201 returns 0 and anything else returns 1.
		EntityUtils.consume(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 201) {
			LOGGER.warn("Inserting new records failed for object " + objectName);
			return 1;
		}
		return 0;
	}

	/**
	 * Sends the prepared subrequests in one composite batch call, and a 200 status returns 0.
	 * csvFileName appears only in the failure log.
	 */
	public int restUpdateRecords(String csvFileName, JSONArray records)
			throws ClientProtocolException, IOException, ParseException {

		// RESTFul API end-point for batch updates
		String url = "" + instanceUrl + "/services/data/v37.0/composite/batch";
		JSONObject insertRequest = new JSONObject();
		// The batch endpoint expects the subrequests under the batchRequests key.
		insertRequest.put("batchRequests", records);
		// POST request
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Authorization", "Bearer " + accessToken);
		StringEntity stringEntity = new StringEntity(insertRequest.toJSONString(), "UTF-8");
		httpPost.setEntity(stringEntity);
		HttpResponse response = httpClient.execute(httpPost);
		LOGGER.info("Insert Web sevice Response "+ response.toString());
		EntityUtils.consume(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200) {
			LOGGER.warn("Updating Failed for the object:" + csvFileName);
			return 1;
		}
		return 0;
	}

	public void makeEclipseHappy() {
		// Calling method here just to get Eclipse to stop complaining
		nextRestBatchUrl.isEmpty();
	}

	/**
	 * Posts the given JSON object unchanged to a fixed Apex REST endpoint with the session's
	 * bearer token, and returns 0 only on a 201 status.
	 */
	public int sendEmail(JSONObject obj) throws ClientProtocolException, IOException, ParseException {

		// RESTFul API end-point for sending email
		String url = "https://devorg.example/services/apexrest/jenkins/email/";

		System.out.println("URL::::"+ url);
		System.out.println("object::"+ obj.toString());

		// POST request
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Authorization", "Bearer " + accessToken);
		StringEntity stringEntity = new StringEntity(obj.toJSONString(), "UTF-8");
		httpPost.setEntity(stringEntity);
		HttpResponse response = httpClient.execute(httpPost);
		LOGGER.info("Insert Web sevice Response "+ response.toString());

		System.out.println("URL::"+ url);
		System.out.println("response:::"+ response.toString());
		System.out.println("response22:::"+ response.getAllHeaders());
		if (response.getStatusLine().getStatusCode() != 201) {
			LOGGER.warn("Inserting new records failed for object ");
			return 1;
		}
		return 0;
	}


}
