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

/*
 * CompareGlobalFiles: compares global files in the source directory against reference files.
 */

public class CompareGlobalFiles {

	private static final Logger LOGGER = LogManager.getLogger(CompareGlobalFiles.class);

	/**
	 * process: reads provided global files and compares to reference files
	 *
	 * application/file exclusions from Exceptions.xml are used
	 *
	 * @param    prefix:  App prefix of current project
	 * @param    srcDir:  source directory to check (with directories under it)
	 * @param    ccDir:   work directory
	 * @param    targOrg: the target org, passed on to CodeCheckExceptions
	 *
	 */
	public static int process(String prefix, String srcDir, String ccDir, String targOrg) throws IOException, ParserConfigurationException, SAXException, TransformerFactoryConfigurationError, TransformerException {

		// 0 when every reviewed file passes, 1 if any fails. All files are still checked and
		// logged.
		int returncode = 0;

		// read Exceptions.xml and store the generic exceptions of this app in a map for later use
		CodeCheckExceptions cce = new CodeCheckExceptions(prefix, ccDir, targOrg);

		// Are there any files to review?
		ArrayList<String> patterns = new ArrayList<String>();
		patterns = CodeCheckRegex.parseRegex(prefix, ccDir, "globalFilePatterns");
		LOGGER.info("Reviewing files in source with names matching any of the following regular expressions:");
		for(String p: patterns) {
			LOGGER.info("  " + p);
		}

		Boolean reviewedFiles = false;

		// yyyyMMdd read as a number orders the same as the date, so expiry checks are plain
		// numeric comparisons. sExpires must therefore be all digits, or Double.valueOf throws.
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String sToday = df.format(date);
		Double dToday = Double.valueOf(sToday);

		// select all files for processing. There's a good chance that some of these need to be filtered out,
		// but, the later filters take care of this. Check patterns match each file (by pathname relative to
		// src directory, not just the filename).

		File src = new File(srcDir);
		List<File> files = (List<File>) FileUtils.listFiles(src, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		// Sorting keeps the log order stable from run to run.
		Collections.sort(files);
		for (File srcFile : files) {
			// Strips the src path and one separator, so "a/src/x/y" under "a/src" gives "x/y".
			// Patterns see the platform separator.
			String relPath = srcFile.getPath().substring(src.getPath().length()+1);

			// does this match any of the patterns?
			Boolean match = false;
			// String.matches needs the whole relative path to match. Any one pattern is enough.
			for (String pattern : patterns) {
				if (relPath.matches(pattern)) {
					match = true;
				} 
			} // loop on patterns in XML
			if (!match) { continue; }
			reviewedFiles = true;

			// check file to see if it matches reference file

			// Look for reference file in the ref directory of the work directory

			File refFile = new File(ccDir + "/ref/" + relPath);

			String sExpires = "";
			String approvedBy = "";
			String justification = "";
			// Exceptions are keyed by the same relative path used for the reference file.
			String key = "GlobalFile___" + relPath;
			if (cce.exMap.containsKey(key)) {
				sExpires = cce.exMap.get(key).get("expiresYyyyMmDd");
				approvedBy = cce.exMap.get(key).get("approvedBy");
				justification = cce.exMap.get(key).get("justification");
			}

			// does this file exactly match reference file? No? Is there an exception?
			if (!refFile.exists()) {
				if (cce.exMap.containsKey(key)) {
					// An exception with an empty expiry never expires.
					if (sExpires.isEmpty()) {
						// No expiration: the exclusion applies without limit
						LOGGER.info(relPath + " reference file does not exist but is EXCLUDED, no expiration");
						LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
					} else {
						Double dExpires = Double.valueOf(sExpires);
						// >= keeps the exception valid through its expiry day itself.
						if (dExpires >= dToday) {
							LOGGER.info(relPath + " reference file does not exist but is EXCLUDED, expires " + sExpires);
							LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
						} else {
							LOGGER.warn(relPath + " reference file does not exist, exclusion expired " + sExpires);
							returncode = 1;
						}
					} // expiration present
				} else {
					// cannot compare this file to anything
					LOGGER.warn(relPath + " reference file is not available for comparison");
					returncode = 1;
				}
				// reference file was not available for comparison
				continue;
			} 

			// file exists and is available for comparison

			// does it match provided reference file?
			if (FileUtils.contentEquals(srcFile, refFile)) {
				// report file matches reference file
				LOGGER.info(relPath + " matches reference file");
			} else {
				if (cce.exMap.containsKey(key)) {
					if (sExpires.isEmpty()) {
						// No expiration: the exclusion applies without limit
						LOGGER.info(relPath + " does not match reference file but is EXCLUDED, no expiration");
						LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
					} else {
						Double dExpires = Double.valueOf(sExpires);
						if (dExpires >= dToday) {
							LOGGER.info(relPath + " does not match reference file but is EXCLUDED, expires " + sExpires);
							LOGGER.info("  Approved by: " + approvedBy + "  Justification: " + justification);
						} else {
							LOGGER.warn(relPath + " does not match reference file, exclusion expired " + sExpires);
							returncode = 1;
						}
					} // expiration present
				} else {
					// does NOT match reference file
					LOGGER.warn(relPath + " does not match reference file");
					returncode = 1;
				}
			} // not same as reference

		} // loop on src files

		// Finding no matching files is logged but is not a failure.
		if (!reviewedFiles) {
			LOGGER.info("No matching files found.");
		}

		return returncode;
	}

}
