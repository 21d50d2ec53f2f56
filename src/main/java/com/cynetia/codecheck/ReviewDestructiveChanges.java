/*
 * Checks every destructive-changes XML file under the source tree against an exception register
 * and a list of permitted-item regular expressions, returning one message per violation. The
 * single method loads the exceptions and patterns first, then walks the sorted file list. Each
 * matching file must hold a file-level exception before its items are examined. Each item must
 * then match a pattern or carry its own item-level exception. Exceptions may carry a yyyyMMdd
 * expiry, which is compared numerically against today's date.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReviewDestructiveChanges {

	private final static Logger LOGGER = LogManager.getLogger(ReviewDestructiveChanges.class);
	
	/**
	 * Returns the collected error messages, and an empty list means every destructive-changes file
	 * passed; the same text is also logged at warn level, while permitted items are logged at info
	 * level.
	 */
	public static List<String> process(String prefix, String srcDir, String ccDir, String targOrg, String namespacePrefix)
			throws ParserConfigurationException, SAXException, IOException {
		int returncode = 0;
		List<String> errorMessage = new ArrayList<String>();

		/* Parse exceptions specified in properties file */
		CodeCheckExceptions cce = new CodeCheckExceptions(prefix, ccDir, targOrg);

		/* 
		 * Load into ArrayList the set of regular expressions that match permitted items
		 * in destructiveChanges files
		 */
		ArrayList<String> patterns = CodeCheckRegex.parseRegex(
				namespacePrefix, ccDir, "destructiveChangesPatterns");
		
		LOGGER.info("Destructive changes files are restricted by default and only permitted by exception.");
		LOGGER.info("Reviewing files under src matching the following regular expression:");
		LOGGER.info("  .*destructiveChanges.*\\.xml");
		
		LOGGER.info("If permitted, included items must match one of the following regular expressions:");
		for (String p : patterns) {
			LOGGER.info("  " + p);
		}
		
		/* Get current date as a comparible number yyyyMMdd like 20160426 */
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		// Formatting as yyyyMMdd and reading it as a number makes dates order correctly, so
		// 20160426 is less than 20160501 just as the calendar dates are.
		Date date = new Date();
		String sToday = df.format(date);
		Double dToday = Double.valueOf(sToday);

		/* Hold on - do we actually find any matching files? */
		Boolean reviewedFiles = false;

		/* Read all files in the source directory recursively */
		File src = new File(srcDir);
		// Lists every file under srcDir at any depth, because the file filter and the directory
		// filter both accept everything.
		List<File> files = (List<File>) FileUtils.listFiles(src, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		// Sorting by path fixes the order of files, so the log and the returned messages come out
		// the same on every run.
		Collections.sort(files);
		for (File srcFile : files) {
			String fname = srcFile.getName();
			// Only the file name is tested, not its directory, and String.matches needs the whole
			// name to match, so a name such as destructiveChangesPost.xml qualifies wherever it
			// sits.
			if (fname.matches(".*destructiveChanges.*\\.xml")) {
				List<String> plist = new ArrayList<String>(); /* all package items, one per line */
                LOGGER.info("Found " + fname);
				reviewedFiles = true;
				
                // A destructive-changes file is rejected unless this single shared exception key
                // is present; it covers every such file found, not one by name.
                String dcKey = "DestructiveChanges___permitted";
                if (cce.exMap.containsKey(dcKey)) {
                   String sExpires = cce.exMap.get(dcKey).get("expiresYyyyMmDd");
                   String approvedBy = cce.exMap.get(dcKey).get("approvedBy");
                   String justification = cce.exMap.get(dcKey).get("justification");
	               // An empty expiry string means the exception never lapses.
	               if (sExpires.isEmpty()) {
	                  // No expiration date
	                  LOGGER.info("  Destructive changes restricted but EXCLUDED, no expiration");
	                  LOGGER.info("    Approved by: " + approvedBy + "  Justification: " + justification);
	               } else {
	                  Double dExpires = Double.valueOf(sExpires);
	                  // The expiry day itself still counts as valid: an expiry of 20160426 checked
	                  // on 20160426 gives 20160426 >= 20160426 and the file passes, but on
	                  // 20160427 it has lapsed.
	                  if (dExpires >= dToday) {
	                     // Not yet expired
	                     LOGGER.info("  Destructive changes restricted but EXCLUDED, expires " + sExpires);
	                     LOGGER.info("    Approved by: " + approvedBy + "  Justification: " + justification);		                  
	                  } else {
	                     // Expired
	                     LOGGER.warn("  Destructive changes RESTRICTED, exclusion expired " + sExpires);
	                     errorMessage.add("  Destructive changes RESTRICTED, exclusion expired " + sExpires);
	                     returncode = 1;
	                     // Skipping here means the items of a rejected file are never parsed, so
	                     // that file yields exactly one message.
	                     continue;
	                  }
	               }
                } else {
                   LOGGER.warn("  Destructive changes RESTRICTED");
                   errorMessage.add("  Destructive changes RESTRICTED");
                   returncode = 1;
                   continue;
                }
				
				/* Parse the XML and find package items specified in the destructive changes */
				DocumentBuilderFactory dbfps = DocumentBuilderFactory.newInstance();
				/* Do not resolve external entities or DTDs */
				dbfps.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfps.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbfps.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dbps = dbfps.newDocumentBuilder();
				Document docps = dbps.parse(srcFile);
				Element root = docps.getDocumentElement();
				// Only direct children of the root are visited, and text and comment nodes are
				// passed over by the instanceof check.
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						Element nodeElement = (Element) n;
						// getElementsByTagName searches all descendants, and only the first name
						// found is used as the type; a child with no name, such as a version
						// element, is skipped.
						NodeList nodeList = nodeElement.getElementsByTagName("name");
						if (nodeList.getLength() == 0) {
							continue;
						}
						String typeName = nodeList.item(0).getTextContent();
						NodeList members = nodeElement
								.getElementsByTagName("members");
						// Each members entry becomes one item of the form Type___Member, for
						// example ApexClass___MyClass.
						for (int i = 0; i < members.getLength(); i++) {
							Node memberNode = members.item(i);
							plist.add(typeName + "___"
									+ memberNode.getTextContent());
						}
					}
				}
				
                /* proceed with review the package */
                for (String item : plist) {
                   Boolean match = false;
                   // The loop does not stop at the first hit; any single matching pattern is
                   // enough for the item to pass.
                   for (String pattern : patterns) {
                      if (item.matches(pattern)) {
                          match = true;
                      } 
                   }
                   if (match) {
                      LOGGER.info("  " + item);
                   } else {
                      // Item-level exceptions use this prefix, so the same item listed in
                      // package.xml would need a separate exception key without it.
                      String exKey = "DestructiveChangesItem___" + item;
                      if (cce.exMap.containsKey(exKey)) {
                         String sExpires = cce.exMap.get(exKey).get("expiresYyyyMmDd");
                         String approvedBy = cce.exMap.get(exKey).get("approvedBy");
                         String justification = cce.exMap.get(exKey).get("justification");
                         if (sExpires.isEmpty()) {
                            // No expiration date
                            LOGGER.info("  " + item + " - restricted but EXCLUDED, no expiration");
                            LOGGER.info("    Approved by: " + approvedBy + "  Justification: " + justification);
                            continue;
                         }
                         Double dExpires = Double.valueOf(sExpires);
                         if (dExpires >= dToday) {
                            // Not yet expired
                            LOGGER.info("  " + item + " - restricted but EXCLUDED, expires " + sExpires);
                            LOGGER.info("    Approved by: " + approvedBy + "  Justification: " + justification);
                            continue;
                         }
                         LOGGER.warn("  " + item + " -  Naming Convention RESTRICTED, exclusion expired " + sExpires);
                         errorMessage.add("  " + item + " -  Naming Convention RESTRICTED, exclusion expired " + sExpires);
                         returncode = 1;
                         continue;
                      }
                      LOGGER.warn("  " + item + " -  Naming Convention RESTRICTED");
                      errorMessage.add("  " + item + " -  Naming Convention RESTRICTED");
                      returncode = 1;
                   }
                }						
                continue;
			}
		}
        // Finding no matching files is not an error and leaves the returned list empty.
        if (! reviewedFiles) { 
           LOGGER.info("No matching files found.");
        }
        return errorMessage;
	}

}
