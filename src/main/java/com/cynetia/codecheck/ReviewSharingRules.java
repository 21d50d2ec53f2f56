package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Checks sharing rule files against a naming prefix. Both rule names and the groups they share to
 * must carry it, unless an unexpired exclusion covers them.
 */
public class ReviewSharingRules {
	
	private static final Logger LOGGER = LogManager.getLogger(ReviewSharingRules.class);

	/**
	 * Returns one message per violation. The list is empty when there is no sharingRules
	 * directory, no file matches, or nothing breaks a rule.
	 */
	public static List<String> process(String prefix, String srcDir, String ccDir, String targOrg, String namespacePrefix) throws ParserConfigurationException, SAXException, IOException {
		
		int returncode = 0;		
		List<String> errorMessage = new ArrayList<>();
		File src = new File(srcDir + "/sharingRules");
		if (!src.exists()) {
			LOGGER.info("No sharingRules dir in source - skipping");
			return errorMessage;
		}
		
		CodeCheckExceptions cce = new CodeCheckExceptions(prefix, ccDir, targOrg);
		// get list of file names regexs to inspect
		ArrayList<String> patterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir, "sharingRulePatterns");
		// display regexs to inspect to console
		LOGGER.info("Reviewing files in src/SharingRules with names matching any of the following regular expressions:");
		for (String p : patterns) {
			LOGGER.info("  " + p);
		}
		LOGGER.info("Must be shared to group with prefix " + prefix);
		
		Boolean reviewedFiles = false;
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();	
		String sToday = df.format(date);
		// The date is held as a yyyyMMdd number, so numeric order matches calendar order: year
		// digits outweigh month digits, which outweigh day digits.
		Double dToday = Double.valueOf(sToday);

		//====================================================================================================
		// get the files in src
		// step through each one and inspect it if it matches one of the patterns
		//====================================================================================================		
		List<File> files = (List<File>) FileUtils.listFiles(src, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		// Sorting gives a stable file order, so the log and error output repeat from run to run.
		Collections.sort(files);
		for (File srcFile : files) {
			String fname = srcFile.getName();
			Boolean fmatch = false;
			// check if the object matches and of the patterns we care about
			for (String pattern : patterns) {
				// matches() needs the whole file name to fit the pattern, not just a part of it.
				if (fname.matches(pattern)) {
					fmatch = true;
				}
			}
			if (fmatch.equals(true)) {
				reviewedFiles = true;
				// Everything before the first dot becomes the object name used in exclusion keys.
				String object = fname.split("\\.")[0]; // get the object name (e.g. Account)
				List<String> rules = new ArrayList<String>(); // list of sharing rules for this object
				Map<String,List<String>> rulesSharedTo = new HashMap<String,List<String>>(); // map of shared to values for each sharing rule
				LOGGER.info("Checking " + fname);
				// read the src content and get the list of sharing rule names
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// don't resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
			    DocumentBuilder dbps = dbf.newDocumentBuilder();
			    Element root = dbps.parse(srcFile).getDocumentElement();
			    // get fullName and sharedTo attributes to populate sharing and sharedTo lists we just created			    
			    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			      if (n instanceof Element) {
			        Element nodeElement = (Element)n;
			        String nodeName = nodeElement.getNodeName();
			        // check if this is a sharingCriteriaRules or sharingOwnerRules XML node
			        if (nodeName.equals("sharingCriteriaRules") || nodeName.equals("sharingOwnerRules")) { 
			        	// get the fullName node and push it into the sharing list that we declared above
			        	NodeList nodeList = nodeElement.getElementsByTagName("fullName");
			        	if (nodeList.getLength() != 0) {
			        		// Only the first fullName inside the rule is used as its name.
			        		String fullName = nodeList.item(0).getTextContent();
			        		rules.add(fullName);
			        		// get the sharedTo values and populate the map with lists of values for each sharing rule
			        		nodeList = nodeElement.getElementsByTagName("sharedTo");
			        		if (nodeList.getLength() != 0) {
			        			List<String> sharedTo = new ArrayList<String>();
			        			// Only the first sharedTo element is read. Each child element
			        			// names a recipient type, and its text is the recipient.
			        			for (Node nn = nodeList.item(0).getFirstChild(); nn != null; nn = nn.getNextSibling()) {
			        				if (nn instanceof Element) {
			        					Element shNodeElement = (Element)nn;
			        					String shNodeName = shNodeElement.getNodeName();
			        					String shNodeText = shNodeElement.getTextContent();
			        					// Each recipient is stored as element name, "___", then
			        					// text. The exclusion key below embeds this joined form,
			        					// so exclusion entries must spell it the same way.
			        					sharedTo.add(shNodeName + "___" + shNodeText);
			        				}
			        			}
			        			rulesSharedTo.put(fullName,sharedTo);
			        		}
			        	}
			        }
				 }
			   }
			   // sort the rules alphabetically and display them
			   // fail build as applicable for any restricted rules and their sharing refs			   
			   if (rules.size() > 0) {
				   Collections.sort(rules);
				   for (String rule : rules) {
					   // With prefix XY, a rule named XY_Share passes and XYShare does not.
					   if (rule.startsWith(prefix + "_")) {
						   LOGGER.info("  Rule " + rule);
					   }
					   else {
						   // sharing rule is restricted - check if exclusion applies
						   String key = "SharingRule___" + object + "." + rule;
						   if (cce.exMap.containsKey(key)) {
							   String sExpires = cce.exMap.get(key).get("expiresYyyyMmDd");
							   String approvedBy = cce.exMap.get(key).get("approvedBy");
							   String justification = cce.exMap.get(key).get("justification");
							   // An empty expiry means the exclusion never lapses.
							   if (sExpires.isEmpty()) {
								   LOGGER.info("  Rule " + rule + " - restricted but EXCLUDED, no expiration");
								   LOGGER.info("    Approved by: " + approvedBy + "  Justification: " + justification);
							   }
							   else {
								   Double dExpires = Double.valueOf(sExpires);
								   // An exclusion still holds on its expiry day itself and fails
								   // from the next day on.
								   if (dExpires >= dToday) {
									   LOGGER.info("  Rule " + rule + " - restricted but EXCLUDED, expires " + sExpires);
									   LOGGER.info("    Approved by: " + approvedBy + "  Justification: " + justification);
								   }
								   else {
									   LOGGER.warn("  Rule " + rule + " - Sharing Rule RESTRICTED, exclusion expired " + sExpires);
									   errorMessage.add("  Rule " + rule + " -  Sharing Rule RESTRICTED, exclusion expired " + sExpires);
									   returncode = 1;
								   }
							   }
						   }
						   else {
							   LOGGER.warn("  Rule " + rule + " -  Sharing Rule RESTRICTED");
							   errorMessage.add("  Rule " + rule + " -  Sharing Rule RESTRICTED");
							   returncode = 1;
						   }
					   }
					   
					   List<String> sharedTo = rulesSharedTo.get(rule);
					   if (sharedTo.size() > 0) {
						   Collections.sort(sharedTo);
						   for (String share : sharedTo) {
							   String[] parts = share.split("___");
							   // A recipient passes only if it is a group whose name starts with
							   // the prefix and "_". Any other recipient type needs an exclusion.
							   if (parts[0].equals("group") && parts[1].startsWith(prefix + "_") ) {
								   LOGGER.info("    SharedTo " + share); 
							   }
							   else {
								// sharing rule is restricted - check if exclusion applies
								   String key = "SharingRuleSharedTo___" + object + "." + rule + "___" + share;
								   if (cce.exMap.containsKey(key)) {
									   String sExpires = cce.exMap.get(key).get("expiresYyyyMmDd");
									   String approvedBy = cce.exMap.get(key).get("approvedBy");
									   String justification = cce.exMap.get(key).get("justification");
									   if (sExpires.isEmpty()) {
										   LOGGER.info("    SharedTo " + share + " - restricted but EXCLUDED, no expiration");
										   LOGGER.info("      Approved by: " + approvedBy + "  Justification: " + justification);									   
									   }
									   else {
										   Double dExpires = Double.valueOf(sExpires);
										   if (dExpires >= dToday) {
											   LOGGER.info("    SharedTo " + share + " - restricted but EXCLUDED, expires " + sExpires);
											   LOGGER.info("      Approved by: " + approvedBy + "  Justification: " + justification);
										   }
										   else {
											   LOGGER.warn("    SharedTo " + share + " -  Naming Convention RESTRICTED, exclusion expired " + sExpires);
											   errorMessage.add("    SharedTo " + share + " -  Naming Convention RESTRICTED, exclusion expired " + sExpires);
											   returncode = 1;
										   } 
									   }
								   }
								   else {
									   LOGGER.warn("    SharedTo " + share + " -  Naming Convention RESTRICTED");
									   errorMessage.add("    SharedTo " + share + " - No Proper Naming Convention RESTRICTED");
									   returncode = 1;
								   }
							   }
						   }
					   }
				   }
			   }
			}
		}
		if (reviewedFiles.equals(false)) {
			LOGGER.info("No matching files found.");
		}
		return errorMessage;
	}
}
