package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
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

// This class takes the source code and compares it to the reference for any changes
// to the "standard" objects: Field Sets, Compact Layouts, Fields, Record Types,
// Validation Rules, Web Links and Search Layouts.
//
// The source code will be found in the objects directory. This also contains
// custom objects. Only the files matching the standardObjectPatterns get reviewed.
//
// Items whose names begin with the prefix are allowed. Other items must either match
// the configured naming patterns, match the reference file, or appear in the
// exceptions list with an exclusion that has not expired.
public class CompareStandardObjects {
	private static final Logger LOGGER = LogManager.getLogger(CompareStandardObjects.class);

	/*
	 * This does the actual comparing. Returns 1 if any problem was found, else 0.
	 */
	public static int process(String prefix, String srcDir, String ccDir, String targOrg)
			throws IOException, ParserConfigurationException, SAXException,
			TransformerFactoryConfigurationError, TransformerException {
		// The result is 0 when every reviewed item is prefixed, matches a pattern, matches the
		// reference or has a live exclusion. Otherwise it is 1.
		int returncode = 0;
		
		// If there's nothing to look at, return
		File src = new File(srcDir+"/objects");
		// A missing objects directory passes before any configuration is read, so bad or missing
		// configuration is not detected in that case.
		if (!src.exists()) {
			LOGGER.info("No objects dir in source - skipping");
			return 0;
		}

		// Read the code check exceptions to guide us when
		// comparing items that don't match.
		CodeCheckExceptions cce = new CodeCheckExceptions(prefix,ccDir,targOrg);

		// Read the regex for filenames to review.
		ArrayList<String> patterns = CodeCheckRegex.parseRegex(prefix,ccDir,"standardObjectPatterns");
		LOGGER.info("Reviewing files in src/objects with names matching any of the following regular expressions:");
		for (String p : patterns) {
			LOGGER.info("  " + p);
		}

		// Read the regex for field names
		ArrayList<String> fnPatterns = CodeCheckRegex.parseRegex(prefix,ccDir,"fieldNamePatterns");
		LOGGER.info("Field set fields and compact layout fields must match one of the following regular expressions:");
		for (String p : fnPatterns) {
			LOGGER.info("  " + p);
		}
		// The field name patterns only apply to fields listed in field sets and compact layouts.
		// Fields themselves are checked against the reference file instead.
		LOGGER.info("Fields that do not start with " + prefix + "_ must match reference file");
		
		// Read the regex for web links
		ArrayList<String> wlPatterns = CodeCheckRegex.parseRegex(prefix,ccDir,"webLinkPatterns");
		LOGGER.info("Web links must match one of the following regular expressions:");
		for (String p : wlPatterns) {
			LOGGER.info("  " + p);
		}

		// For each matching object file, look at the items inside
		Boolean reviewedFiles = false;
		// Dates are compared as numbers in yyyyMMdd form
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String sToday = dateFormat.format(date);
		// yyyyMMdd puts the year first, so numeric order matches calendar order. Any expiry string
		// can then be compared with a plain >= after the same Double conversion.
		Double dToday = Double.valueOf(sToday);
		@SuppressWarnings("unchecked")
		List<File> files = (List<File>)FileUtils.listFiles(src, 
				TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		// The files are sorted so that the log lists objects in a stable pathname order from run
		// to run.
		Collections.sort(files);
		for (File srcFile : files) {
			// If it doesn't match any pattern, ignore it
			String fName = srcFile.getName();
			Boolean match = false;
			// Try matching the string to each regex
			for (String pattern : patterns) {
				// matches() must match the whole file name, not a substring. The loop keeps going
				// after a hit, but the result is the same.
				if (fName.matches(pattern)) {
					match = true;
				}
			}
			if (match) {
				// This is set before the reference check, so a matching file without a reference
				// still counts as reviewed.
				reviewedFiles = true;
				// The object name is the text before the first dot, so "Account.object" gives
				// "Account". It is used in every exception key below.
				String object = fName.split("\\.")[0];
				// The path is taken relative to srcDir so the reference tree under ccDir/ref
				// mirrors the source layout. For example, srcDir "src" and a file
				// "src/objects/Account.object" give "objects/Account.object".
				String relPath = srcFile.getPath().substring(new File(srcDir).getPath().length()+1); // +1 strips the leading slash
				File refFile = new File(ccDir+"/ref/"+relPath);
				// Without a reference file the object fails and none of its items are checked, not
				// even the prefixed ones.
				if (!refFile.exists()) {
					LOGGER.warn(relPath + " reference file is not available for comparison");
					// returncode is only ever raised to 1 and never reset. Checking continues so
					// that every problem is logged in one run.
					returncode = 1;
					continue;
				}
				LOGGER.info("Reviewing "+fName);

				// Read the source and reference file items.
				SFDCObject srcObj = new SFDCObject(srcFile);
				SFDCObject refObj = new SFDCObject(refFile);

				// Look for changes in FieldSets
				for (String fsName : srcObj.fieldSetNames) {
					// If it's tagged with the prefix, allow it without review
					if (fsName.startsWith(prefix+"_")) {
						LOGGER.info("  FieldSet " + fsName);
					} else {
						// Otherwise, the compkey must be in the exceptions list
						String compKey = "FieldSet___"+object+"."+fsName;
						if (cce.exMap.containsKey(compKey)) {
							String sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
							String approvedBy = cce.exMap.get(compKey).get("approvedBy");
							String justification = cce.exMap.get(compKey).get("justification");
							if (sExpires.isEmpty()) {
								LOGGER.info("  FieldSet "+fsName+" restricted but is EXCLUDED, no expiration");
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								// A non-numeric expiry makes Double.valueOf throw
								// NumberFormatException. That propagates out of process and stops
								// the whole run, not just this item.
								Double dExpires = Double.valueOf(sExpires);
								// The comparison is >=, so an exclusion whose expiry equals
								// today's value still applies and only fails from the next day on.
								if (dExpires >= dToday) {
									LOGGER.info("  FieldSet "+fsName+" restricted but is EXCLUDED, expires "+sExpires);
									LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									LOGGER.warn("  FieldSet "+fsName+" RESTRICTED, exclusion expired "+sExpires);
									returncode = 1;
								}
							}
						} else {
							LOGGER.warn("  FieldSet "+fsName+" - RESTRICTED");
							returncode = 1;
						}
					}

					// Fields are checked even when the field set itself is prefixed or excluded. A
					// prefixed field set can still fail because of its fields.
					for (String fsField : srcObj.fieldSetFields.get(fsName)) {
						// The only fields allowed in the fieldSets are fields named 
						// according to the fieldNamePatterns regEx from the configuration 
						// file, unless they are in the exceptions list
						Boolean fsmatch = false;
						// Try matching the string to each regex
						for (String pattern : fnPatterns) {
							if (fsField.matches(pattern)) {
								fsmatch = true;
							}
						}
						if (fsmatch) {
							LOGGER.info("    FieldSet field "+fsField);
						} else {
							// Otherwise, the compkey must be in the exceptions list
							String subcompKey = "CustomField___"+object+"."+fsField;
							if (cce.exMap.containsKey(subcompKey)) {
								String sExpires = cce.exMap.get(subcompKey).get("expiresYyyyMmDd");
								String approvedBy = cce.exMap.get(subcompKey).get("approvedBy");
								String justification = cce.exMap.get(subcompKey).get("justification");
								if (sExpires.isEmpty()) {
									LOGGER.info("    FieldSet field "+fsField+" restricted but is EXCLUDED, no expiration");
									LOGGER.info("      Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									Double dExpires = Double.valueOf(sExpires);
									if (dExpires >= dToday) {
										LOGGER.info("    FieldSet field "+fsField+" restricted but is EXCLUDED, expires "+sExpires);
										LOGGER.info("      Approved by: "+approvedBy+"  Justification: "+justification);
									} else {
										LOGGER.warn("    FieldSet field "+fsField+" RESTRICTED, exclusion expired "+sExpires);
										returncode = 1;
									}
								}
							} else {
								LOGGER.warn("    FieldSet field "+fsField+" - RESTRICTED");
								returncode = 1;
							}	
						}
					}
				}

				// Look for changes in Compact Layouts
				for (String clName : srcObj.compactLayoutNames) {
					// If it's tagged with the prefix, allow it without review
					if (clName.startsWith(prefix+"_")) {
						LOGGER.info("  CompactLayout " + clName);
					} else {
						// Otherwise, the compkey must be in the exceptions list
						String compKey = "CompactLayout___"+object+"."+clName;
						if (cce.exMap.containsKey(compKey)) {
							String sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
							String approvedBy = cce.exMap.get(compKey).get("approvedBy");
							String justification = cce.exMap.get(compKey).get("justification");
							if (sExpires.isEmpty()) {
								LOGGER.info("  CompactLayout "+clName+" restricted but is EXCLUDED, no expiration");
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								Double dExpires = Double.valueOf(sExpires);
								if (dExpires >= dToday) {
									LOGGER.info("  CompactLayout "+clName+" restricted but is EXCLUDED, expires "+sExpires);
									LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									LOGGER.warn("  CompactLayout "+clName+" RESTRICTED, exclusion expired "+sExpires);
									returncode = 1;
								}
							}
						} else {
							LOGGER.warn("  CompactLayout "+clName+" - RESTRICTED");
							returncode = 1;
						}
					}

					for (String clField : srcObj.compactLayoutFields.get(clName)) {
						// The only fields allowed in the CompactLayouts are fields named 
						// according to the fieldNamePatterns regEx from the configuration 
						// file, unless they are in the exceptions list
						Boolean clmatch = false;
						// Try matching the string to each regex
						for (String pattern : fnPatterns) {
							if (clField.matches(pattern)) {
								clmatch = true;
							}
						}
						if (clmatch) {
							LOGGER.info("    CompactLayout field "+clField);
						} else {
							// Otherwise, the compkey must be in the exceptions list
							String subcompKey = "CustomField___"+object+"."+clField;
							if (cce.exMap.containsKey(subcompKey)) {
								String sExpires = cce.exMap.get(subcompKey).get("expiresYyyyMmDd");
								String approvedBy = cce.exMap.get(subcompKey).get("approvedBy");
								String justification = cce.exMap.get(subcompKey).get("justification");
								if (sExpires.isEmpty()) {
									LOGGER.info("    CompactLayout field "+clField+" restricted but is EXCLUDED, no expiration");
									LOGGER.info("      Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									Double dExpires = Double.valueOf(sExpires);
									if (dExpires >= dToday) {
										LOGGER.info("    CompactLayout field "+clField+" restricted but is EXCLUDED, expires "+sExpires);
										LOGGER.info("      Approved by: "+approvedBy+"  Justification: "+justification);
									} else {
										LOGGER.warn("    CompactLayout field "+clField+" RESTRICTED, exclusion expired "+sExpires);
										returncode = 1;
									}
								}
							} else {
								LOGGER.warn("    CompactLayout field "+clField+" - RESTRICTED");
								returncode = 1;
							}	
						}
					}
				}
				
				// Look for changed Fields
				for (String fldName : srcObj.fieldNames) {
					// If it's tagged with the prefix, allow it without review
					if (fldName.startsWith(prefix+"_")) {
						LOGGER.info("  Field "+fldName);
						// Prefixed fields skip the reference comparison entirely. Their content is
						// never checked.
						continue;
					}
					// If any differences, there must be an exclusion
					String sExpires = "";
					String approvedBy = "";
					String justification = "";
					String compKey = "CustomField___"+object+"."+fldName;
					if (cce.exMap.containsKey(compKey)) {
						sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
						approvedBy = cce.exMap.get(compKey).get("approvedBy");
						justification = cce.exMap.get(compKey).get("justification");
					}
					// If I can't find it in the reference file, then it's a problem
					if (!refObj.fieldNames.contains(fldName)) {
						if (cce.exMap.containsKey(compKey)) {
							if (sExpires.isEmpty()) {
								LOGGER.info("  Field "+fldName+" not in reference file but is EXCLUDED, no expiration");
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								Double dExpires = Double.valueOf(sExpires);
								if (dExpires >= dToday) {
									LOGGER.info("  Field "+fldName+" not in reference file but is EXCLUDED, expires "+sExpires);
									LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									LOGGER.warn("  Field "+fldName+" not in reference file, exclusion expired "+sExpires);
									returncode = 1;
								}
							}
						} else {
							LOGGER.warn("  Field "+fldName+" not in reference file");
							returncode = 1;
						}
						continue;
					}

					String srcFieldContent = srcObj.fieldContent.get(fldName);
					String refFieldContent = refObj.fieldContent.get(fldName);
					// This is exact text equality. Any difference in the stored field content
					// counts as a change and needs an exclusion.
					if (!srcFieldContent.equals(refFieldContent)) {
						if (cce.exMap.containsKey(compKey)) {
							if (sExpires.isEmpty()) {
								LOGGER.info("  Field "+fldName+" does not match reference file but is EXCLUDED, no expiration");
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								Double dExpires = Double.valueOf(sExpires);
								if (dExpires >= dToday) {
									LOGGER.info("  Field "+fldName+" does not match reference file but is EXCLUDED, expires "+sExpires);
									LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									LOGGER.warn("  Field "+fldName+" does not match reference file, exclusion expired "+sExpires);
									returncode = 1;
								}
							}
						} else {
							LOGGER.warn("  Field "+fldName+" does not match reference file");
							returncode = 1;
						}
					}
				}

				// Look for changed Record Types
				for (String rtName : srcObj.recordTypeNames) {
					// If it's tagged with the prefix, allow it without review
					if (rtName.startsWith(prefix+"_")) {
						LOGGER.info("  RecordType "+rtName);
						continue;
					}
					
					// Otherwise, there must be an exclusion
					String compKey = "RecordType___"+object+"."+rtName;
					if (cce.exMap.containsKey(compKey)) {
						String sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
						String approvedBy = cce.exMap.get(compKey).get("approvedBy");
						String justification = cce.exMap.get(compKey).get("justification");
						if (sExpires.isEmpty()) {
							LOGGER.info("  RecordType "+rtName+" restricted but is EXCLUDED, no expiration");
							LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
						} else {
							Double dExpires = Double.valueOf(sExpires);
							if (dExpires >= dToday) {
								LOGGER.info("  RecordType "+rtName+" restricted but is EXCLUDED, expires "+sExpires);
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								LOGGER.warn("  RecordType "+rtName+" RESTRICTED, exclusion expired "+sExpires);
								returncode = 1;
							}
						}
					} else {
						LOGGER.warn("  RecordType "+rtName+" - RESTRICTED");
						returncode = 1;
					}
				}

				// Look for changes in validation rules
				for (String vrName : srcObj.validationRuleNames) {
					// If it's tagged with the prefix, allow it without review
					if (vrName.startsWith(prefix+"_")) {
						LOGGER.info("  ValidationRule "+vrName);
						continue;
					}

					// Otherwise, there must be an exclusion
					String compKey = "ValidationRule___"+object+"."+vrName;
					if (cce.exMap.containsKey(compKey)) {
						String sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
						String approvedBy = cce.exMap.get(compKey).get("approvedBy");
						String justification = cce.exMap.get(compKey).get("justification");
						if (sExpires.isEmpty()) {
							LOGGER.info("  ValidationRule "+vrName+" restricted but is EXCLUDED, no expiration");
							LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
						} else {
							Double dExpires = Double.valueOf(sExpires);
							if (dExpires >= dToday) {
								LOGGER.info("  ValidationRule "+vrName+" restricted but is EXCLUDED, expires "+sExpires);
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								LOGGER.warn("  ValidationRule "+vrName+" RESTRICTED, exclusion expired "+sExpires);
								returncode = 1;
							}
						}
					} else {
						LOGGER.warn("  ValidationRule "+vrName+" - RESTRICTED");
						returncode = 1;
					}
				}
				
				// Check the weblinks
				for (String wlName : srcObj.webLinkNames) {
					// Web link patterns are matched against "Object.Name", not the bare name.
					// Patterns must therefore include the object part. There is no prefix bypass
					// for web links.
					String objWebLink = object+"."+wlName;
					Boolean wlMatch = false;
					// Try matching the string to each regex
					for (String pattern : wlPatterns) {
						if (objWebLink.matches(pattern)) {
							wlMatch = true;
						}
					}
					if (wlMatch) {
						LOGGER.info("  WebLink "+wlName);
					} else {
						// Otherwise, the compkey must be in the exceptions list
						String compKey = "WebLink___"+object+"."+wlName;
						if (cce.exMap.containsKey(compKey)) {
							String sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
							String approvedBy = cce.exMap.get(compKey).get("approvedBy");
							String justification = cce.exMap.get(compKey).get("justification");
							if (sExpires.isEmpty()) {
								LOGGER.info("  WebLink "+wlName+" restricted but is EXCLUDED, no expiration");
								LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
							} else {
								Double dExpires = Double.valueOf(sExpires);
								if (dExpires >= dToday) {
									LOGGER.info("  WebLink "+wlName+" restricted but is EXCLUDED, expires "+sExpires);
									LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									LOGGER.warn("  WebLink "+wlName+" RESTRICTED, exclusion expired "+sExpires);
									returncode = 1;
								}
							}
						} else {
							LOGGER.warn("  WebLink "+wlName+" - RESTRICTED");
							returncode = 1;
						}
					}
				}
				
				// Check the Search Layouts
				if (srcObj.searchLayouts.size()>0 )	{
					// More than one searchLayouts section fails outright. No comparison is tried
					// and no exclusion applies.
					if (srcObj.searchLayouts.size()>1) {
						LOGGER.warn("  Search Layouts - Multiple searchLayouts sections in object - ERROR.");
						returncode = 1;
					} else {
						// The key has no item name because there is one search layout block per
						// object. The exclusion covers the whole block.
						String compKey = "SearchLayout___"+object;
						String srcSearchLayouts = srcObj.searchLayouts.get(0);
						// An empty reference becomes null. equals(null) is false, so a layout with
						// no reference counterpart is always treated as a mismatch.
						String refSearchLayouts = refObj.searchLayouts.isEmpty() ? null : refObj.searchLayouts.get(0);
						if (!srcSearchLayouts.equals(refSearchLayouts)) {
							if (cce.exMap.containsKey(compKey)) {
								String sExpires = cce.exMap.get(compKey).get("expiresYyyyMmDd");
								String approvedBy = cce.exMap.get(compKey).get("approvedBy");
								String justification = cce.exMap.get(compKey).get("justification");
								if (sExpires.isEmpty()) {
									LOGGER.info("  Search Layouts do not match reference file but are EXCLUDED, no expiration");
									LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
								} else {
									Double dExpires = Double.valueOf(sExpires);
									if (dExpires >= dToday) {
										LOGGER.info("  Search Layouts do not match reference file but are EXCLUDED, expires "+sExpires);
										LOGGER.info("    Approved by: "+approvedBy+"  Justification: "+justification);
									} else {
										LOGGER.warn("  Search Layouts do not match reference file, exclusion expired "+sExpires);
										returncode = 1;
									}
								}
							} else {
								LOGGER.warn("  Search Layouts do not match reference file");
								returncode = 1;
							}
						}
					}
				}
			}
		}

		// If there was nothing to review, say so.
		if (!reviewedFiles) {
			// This is informational only. When no files match, the result stays 0.
			LOGGER.info("No matching files found.");
		}
		return returncode;
	}
}
