/*
 * Decides whether static-analysis findings fail the check by testing each one against approved
 * exceptions. Both methods load the exception map from CodeCheckExceptions.parseCxExceptions and
 * collect findings into an ordered map keyed by query, file and line. They then sort the findings
 * by severity. Medium and Low findings, and Information findings other than
 * Test_Methods_With_No_Assert, are only logged. All others must match an exception key whose
 * expiry is empty or not yet past. process reads an XML scan report and returns 1 if any such
 * finding lacks a valid exception, while processCheckmarks reads a JSON issue list and returns the
 * failure messages.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StandardCodeReview {

	private static final Logger LOGGER = LogManager.getLogger(StandardCodeReview.class);

	// Accepts project prefix and parse out Checkmarx results
	public static int process(String prefix, String cxDir, String ccDir)
			throws ParserConfigurationException, SAXException, IOException {

		// Starts at 0 and is set to 1 by any restricted finding without a current exception;
		// nothing sets it back.
		int returncode = 0;

		// Expected exceptions
		LOGGER.info("CXRESULT FORMAT: Severity___CxQueryName___File___Line");
		LOGGER.info("");
		// Keys are wildcard patterns matched against the finding keys built below; each value
		// holds expiresYyyyMmDd, approvedBy and justification.
		Map<String, Map<String, String>> exmap = CodeCheckExceptions.parseCxExceptions(prefix, ccDir);

		// Hash map <k,v> = <CxQueryName___File___Line___Column, [CxQueryName, Severity]>
		Map<String, String[]> cxResults = new LinkedHashMap<>();

		// Initialize a document and get root.
		File cxfile = new File(cxDir + "/ScanReport.xml");
		DocumentBuilderFactory cxdbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations to prevent external entity resolution
		cxdbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder cxdb = cxdbf.newDocumentBuilder();
		// The report is read from ScanReport.xml inside cxDir; a missing file or malformed XML
		// throws.
		Document cxdoc = cxdb.parse(cxfile);
		Element cxroot = cxdoc.getDocumentElement();

		// Cycle through Cx Query results. Store result in hash map
		for (Node n = cxroot.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element nodeElement = (Element) n;
			if (nodeElement.getTagName().equals("Query")) {
				String qname = nodeElement.getAttribute("name");
				String qsev = nodeElement.getAttribute("Severity");

				// Different queries can have multiple results. For this
				// reason, each result must be cycled through in a separate
				// for loop.

				NodeList results = nodeElement.getElementsByTagName("Result");
				// getElementsByTagName searches all descendants, so Result elements at any depth
				// under the Query are collected.
				for (int i = 0; i < results.getLength(); i++) {
					Node resultsNode = results.item(i);
					if (!(resultsNode instanceof Element))
						continue;
					Element resultsElement = (Element) resultsNode;
					String rfile = resultsElement.getAttribute("FileName");
					String rline = resultsElement.getAttribute("Line");
					String rcol = resultsElement.getAttribute("Column");

					String key = qname + "___" + rfile + "___" + rline + "___" + rcol;
					String[] attribs = { qname, qsev };
					cxResults.put(key, attribs);
				}
			}
		}

		// Today's date
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String sToday = df.format(date);
		// The yyyyMMdd digits run from year to day, so comparing them as numbers orders dates the
		// same way the calendar does.
		Double dToday = Double.valueOf(sToday);

		for (String key : cxResults.keySet()) {
			String qname = cxResults.get(key)[0];
			String qsev = cxResults.get(key)[1];

			// A Severity attribute missing from the report comes back as an empty string and, like
			// High, falls through to the exception check.
			if (qsev.equals("Medium") || qsev.equals("Low"))
				LOGGER.info("CxResult: " + qsev + "___" + key);

			else if (qsev.equals("Information") && !qname.equals("Test_Methods_With_No_Assert"))
				LOGGER.info("CxResult: " + qsev + "___" + key);
			else {

				// Every exception key is tried, not only the first match. One expired matching
				// exception therefore sets the return code to 1 even if another matching exception
				// is still valid.
				Boolean match = false;
				for (String exkey : exmap.keySet()) {

					// Convert Checkmarx wildcard to Regex wildcard
					// Cx:  * would be matched by anything
					// Java Regex:  * is an error unless preceded by . for "match"
					String pattern = exkey.replaceAll("\\*", ".\\*");
					if (key.matches(pattern)) {
						match = true;
						String sExpires = exmap.get(exkey).get("expiresYyyyMmDd");
						String approvedBy = exmap.get(exkey).get("approvedBy");
						String justification = exmap.get(exkey).get("justification");
						if (sExpires.isEmpty()) {
							LOGGER.info("CxResult: " + qsev + "___" + key + " - restricted but EXCLUDED, no expiration");
							LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
						}
						else {
							Double dExpires = Double.valueOf(sExpires);
							// An exception expiring today still counts because the test is >=;
							// only strictly earlier dates make the finding restricted.
							if (dExpires >= dToday) {
								LOGGER.info("CxResult: " + qsev + "___" + key + " - restricted but EXCLUDED, expires " + sExpires);
								LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
							} else {
								LOGGER.warn("CxResult: " + qsev + "___" + key + " - RESTRICTED, exclusion expired " + sExpires);
								returncode = 1;
							}
						}
					}
				}
				// No pattern matched, so the finding has no exception and fails the check.
				if (!match) {
					LOGGER.warn("CxResult: " + qsev + "___" + key + " - RESTRICTED");
					returncode = 1;
				}
			}
		}
		return returncode;
	}


	// Accepts project prefix and parses out results from a JSON list of issues
	public static List<String> processCheckmarks(String prefix, String ccDir, JSONObject issues)
			throws ParserConfigurationException, SAXException, IOException {

		int returncode = 0;

		// Expected exceptions
		List<String> errorMessages = new ArrayList<String>();
		LOGGER.info("CXRESULT FORMAT: Severity___CxQueryName___File___Line___Column");
		LOGGER.info("");
		Map<String, Map<String, String>> exmap = CodeCheckExceptions.parseCxExceptions(prefix, ccDir);

		// Hash map <k,v> = <CxQueryName___File___Line, [CxQueryName, Severity]>
		Map<String, String[]> cxResults = new LinkedHashMap<>();

		// The JSON must hold an issues array of objects. Each object supplies message as the query
		// name, plus severity, line and component.
		JSONArray issueObject = (JSONArray) issues.get("issues");
		Iterator<JSONObject> issueIterator = issueObject.iterator();
		LOGGER.info("Before While exception Map" + exmap);
		LOGGER.info("Before While issueObject " + issueObject);
		while (issueIterator.hasNext()) {
			JSONObject obj = issueIterator.next();
			LOGGER.info("Issue Object ::" + obj);
			String qname = (String) obj.get("message");
			String qsev = (String) obj.get("severity");
			// JSON.simple yields whole numbers as Long; an issue without a line puts the text null
			// into its key.
			Long line = (Long) obj.get("line");
			String rfile = (String) obj.get("component");
			// Drops everything up to the first colon, so proj:src/A.cls becomes src/A.cls and keys
			// carry the path alone.
			if (rfile.contains(":")) {
					rfile =	rfile.substring(rfile.indexOf(":") + 1, rfile.length());
			}
			// Unlike the XML path, this key has no column, so two issues with the same message on
			// the same line collapse into one entry.
			String key = qname + "___" + rfile + "___" + line;
			String[] attribs = { qname, qsev };
			cxResults.put(key, attribs);
		}

		LOGGER.info("IcxResults ::" + cxResults);
		// Today's date
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String sToday = df.format(date);
		Double dToday = Double.valueOf(sToday);

		for (String key : cxResults.keySet()) {
			String qname = cxResults.get(key)[0];
			String qsev = cxResults.get(key)[1];

			// A missing severity leaves qsev null, and equals then throws NullPointerException, so
			// every issue needs one.
			if (qsev.equals("Medium") || qsev.equals("Low"))
				LOGGER.info("CxResult: " + qsev + "___" + key);

			else if (qsev.equals("Information") && !qname.equals("Test_Methods_With_No_Assert"))
				LOGGER.info("CxResult: " + qsev + "___" + key);
			else {
				Boolean match = false;
				for (String exkey : exmap.keySet()) {

					// Convert Checkmarx wildcard to Regex wildcard
					String pattern = exkey.replaceAll("\\*", ".\\*");
					if (key.matches(pattern)) {
						match = true;
						String sExpires = exmap.get(exkey).get("expiresYyyyMmDd");
						String approvedBy = exmap.get(exkey).get("approvedBy");
						String justification = exmap.get(exkey).get("justification");
						if (sExpires.isEmpty()) {
							LOGGER.info("CxResult: " + qsev + "___" + key + " - restricted but EXCLUDED, no expiration");
							LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
						}
						else {
							Double dExpires = Double.valueOf(sExpires);
							if (dExpires >= dToday) {
								LOGGER.info("CxResult: " + qsev + "___" + key + " - restricted but EXCLUDED, expires " + sExpires);
								LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
							} else {
								LOGGER.warn("CxResult: " + qsev + "___" + key + " - RESTRICTED, exclusion expired " + sExpires);
								// Each failure is both logged and added to the list that is
								// returned.
								errorMessages.add("CxResult: " + qsev + "___" + key + " - RESTRICTED, exclusion expired " + sExpires);
								returncode = 1;
							}
						}
					}
				}
				if (!match) {
					LOGGER.warn("CxResult: " + qsev + "___" + key + " - RESTRICTED");
					errorMessages.add("CxResult: " + qsev + "___" + key + " - RESTRICTED");
					returncode = 1;
				}
			}
		}

		// The caller receives the failure messages instead of a code; an empty list means every
		// restricted issue had a current exception.
		return errorMessages;
	}

}
