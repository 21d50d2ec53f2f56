/*
 * Checks each standard page layout file under the source's layouts directory against a copy at the
 * same relative path under ccDir/ref, and returns one message for each failed file. File names are
 * selected by regular expressions that CodeCheckRegex loads, and a failure is excused when
 * CodeCheckExceptions holds an entry for the file whose expiry is empty or not before today. Each
 * outcome is logged. An empty returned list means there were no failures or nothing to review.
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class CompareStandardLayouts {

	private static final Logger		LOGGER = LogManager.getLogger(CompareStandardLayouts.class); 
	
	public static List<String> process(String prefix, String srcDir, String ccDir, String targOrg, String namespacePrefix) 
			throws IOException, ParserConfigurationException, SAXException, TransformerFactoryConfigurationError, TransformerException {

		File src = new File(srcDir + "/layouts");
		int		returncode = 0;
		List<String>		erroMessage = new ArrayList<String>();
		
		if (!src.exists()) {
			LOGGER.info("No layouts dir in source - skipping");
			// With no layouts directory the empty list is returned, so the caller sees no
			// failures.
			return erroMessage;
		}
		
		CodeCheckExceptions cce = new CodeCheckExceptions(prefix, ccDir, targOrg);

		// Names are matched against these patterns, loaded from ccDir under the
		// standardPageLayoutPatterns name.
		ArrayList<String> patterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir, "standardPageLayoutPatterns");
		
		LOGGER.info("Reviewing files in src/layouts with names matching any of the following regular expressions:");
		LOGGER.info("  Any standard page layout:  Account-Account Layout, User-User Layout, etc.");
		
		////
		// Get today's date - format and store as both string and double to facilitate later comparison to exceptions file
		////
		
		Boolean	reviewedFiles = false;
		
		// The yyyyMMdd form runs from year down to day, so as a number a later day is always
		// larger. This lets expiry dates be compared with a plain >=.
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String sToday = df.format(date);
		double dToday = Double.valueOf(sToday);
		
		//--
		// List all files in src/layouts
		//--
			
		List<File> files = (List<File>) FileUtils.listFiles(src, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		
		//--
		// Sort the list
		//--
		
		Collections.sort(files);
		
		//--
		// Step through the list and match names to determine what can be checked
		//--
		
		for (File srcFile : files) {
			
			String fName = srcFile.getName();
			
			Boolean match = false;
			
			for (String pattern : patterns) {
				
				// String.matches needs the whole name to match. The loop does not break, so a
				// match on any one pattern selects the file.
				if (fName.matches(pattern)) {
					
					match = true;
				}
			}
			
			if (match) {
				
				reviewedFiles = true;
				
				// Strips srcDir and its separator. For example, srcDir "src" and path
				// "src/layouts/A.layout" give "layouts/A.layout", whose reference is
				// ccDir/ref/layouts/A.layout.
				String relPath = srcFile.getPath().substring(new File(srcDir).getPath().length() + 1);
				
				File refFile = new File(ccDir + "/ref/" + relPath);
				
				String sExpires = "";
				String approvedBy = "";
				String justification = "";
				
				// The exceptions map is keyed by this prefix plus the bare file name, so layouts
				// with the same name in different subfolders share one entry.
				String key = "StandardPageLayout___" + fName;
				
				if (cce.exMap.containsKey(key)) {
					
					sExpires = cce.exMap.get(key).get("expiresYyyyMmDd");
					approvedBy = cce.exMap.get(key).get("approvedBy");
					justification = cce.exMap.get(key).get("justification");
				}
				
				// A missing reference file goes through the same exclusion checks as a content
				// mismatch, but its messages say the reference is absent.
				if (!refFile.exists()) {
					
					if (cce.exMap.containsKey(key)) {
						
						if (sExpires.isEmpty()) {
							
							LOGGER.info(fName + " reference file does not exist but is EXCLUDED, no expiration");
							LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
							continue;
						}
						
						// A non-numeric expiry makes Double.valueOf throw NumberFormatException,
						// which ends the whole run rather than this file only.
						double dExpires = Double.valueOf(sExpires);
						
						// The >= keeps an exclusion valid through its expiry day itself.
						if (dExpires >= dToday) {
							
							LOGGER.info(fName + " reference file does not exist but is EXCLUDED, expires " + sExpires);
							LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
							continue;
							
						} else {
							
							LOGGER.warn(fName + " reference file does not exist, exclusion expired " + sExpires);
							erroMessage.add(fName + " reference file does not exist, exclusion expired " + sExpires);
							returncode = 1;
							continue;
						}
					}
					
					LOGGER.warn(fName + " reference file is not available for comparison");
					erroMessage.add(fName + " reference file is not available for comparison");
					returncode = 1;
					continue;
				} 
					
				// This is a byte-for-byte comparison, so even a whitespace or line-ending
				// difference counts as a mismatch.
				if (FileUtils.contentEquals(srcFile, refFile)) {
					
					LOGGER.info(fName + " matches reference file");
					continue;
				}
				
				if (cce.exMap.containsKey(key)) {
					
					if (sExpires.isEmpty()) {
						
						LOGGER.info(fName + " does not match reference file but is EXCLUDED, no expiration");
						LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
						continue;
					}
					
					double dExpires = Double.valueOf(sExpires);
					
					if (dExpires >= dToday) {
						
						LOGGER.info(fName + " does not match reference file but is EXCLUDED, expires " + sExpires);
						LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
						continue;
						
					} else {
						
						LOGGER.warn(fName + " does not match reference file, exclusion expired " + sExpires);
						erroMessage.add(fName + " does not match reference file, exclusion expired " + sExpires);
						returncode = 1;
						continue;
					}
				} 
				
				LOGGER.warn(fName + " does not match reference file");
				erroMessage.add(fName + " does not match reference file");
				returncode = 1;
			}
		}
		
		// This only logs. The returned list is empty in this case, as it is when every match
		// passed.
		if (!reviewedFiles) {
			
			LOGGER.info("No matching files found.");
		}
		
		return erroMessage;
	}
}
