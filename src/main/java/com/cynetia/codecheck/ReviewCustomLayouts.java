/*
 * Reviews custom page layout files under a layouts folder against naming rules: each field placed
 * in a layout column and each custom button must fully match one of the configured regular
 * expressions. A name that matches none is looked up in the exclusion map loaded by
 * CodeCheckExceptions, keyed by a type prefix plus the qualified name. An entry with no expiry, or
 * an expiry on or after today, only logs the name. A lapsed entry or no entry adds a line to the
 * returned list. Pattern lists come from CodeCheckRegex for the given namespace prefix and config
 * folder.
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReviewCustomLayouts {

  private static final Logger LOGGER = LogManager.getLogger(ReviewCustomLayouts.class);

  /**
   * prefix, ccDir and targOrg go to CodeCheckExceptions, while namespacePrefix and ccDir choose
   * the regex sets. Parser and I/O errors on any layout propagate, so one malformed file ends the
   * whole review and no partial list is returned.
   */
  public static List<String> process(String prefix, String srcDir,
          String ccDir, String targOrg, String namespacePrefix) throws IOException, ParserConfigurationException, SAXException {

          int returncode = 0;
          List<String> errorMessage = new ArrayList<String>();
          // Layouts are read recursively from the layouts subfolder of srcDir. Without that folder
          // the method returns the empty list before any exclusion or pattern config is read.
          File src = new File(srcDir + "/layouts");

          if (!src.exists()) {
            LOGGER.info("No layouts dir in source - skipping");
            return errorMessage;
          }

          // Built once before the file loop so that one exclusion map serves the field and button
          // checks of every layout.
          CodeCheckExceptions cce = new CodeCheckExceptions(prefix, ccDir, targOrg);

          // Build array of patterns used to filter out files we want to skip
          ArrayList<String> patterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir, "standardPageLayoutPatterns");

          // Add the skipped-file patterns
          ArrayList<String> skippedFilePatterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir, "standardPageLayoutSkippedFilePatterns");
          // Both pattern sets go into one list because a match on either kind means the file is
          // skipped.
          for (String p : skippedFilePatterns) {
            patterns.add(p);
          }

          LOGGER.info("Reviewing files in src/layouts with names NOT matching any of the following regular expressions:");
          LOGGER.info("  Any standard page layout:  Account-Account Layout, User-User Layout, etc.");
          for (String p : skippedFilePatterns)
            LOGGER.info("  " + p);

          ArrayList<String> fnPatterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir, "fieldNamePatterns");
          LOGGER.info("Fields must match one of the following regular expressions:");
          for (String p : fnPatterns)
            LOGGER.info("  " + p);

          List<String> cbPatterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir, "webLinkPatterns");
          LOGGER.info("Custom buttons must match one of the following regular expressions:");
          for (String p : cbPatterns)
            LOGGER.info("  " + p);

            Boolean reviewedFiles = false;
            // Today's date as yyyyMMdd digits, turned into a number. With a fixed eight-digit
            // width, numeric order equals calendar order, so expiry strings in the same form can
            // be compared with >= directly.
            DateFormat df = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            String sToday = df.format(date);
            Double dToday = Double.valueOf(sToday);

            // Takes every file at any depth under layouts. Sorting by path keeps the review order,
            // and so the log and message order, the same from run to run.
            List<File> files = (List<File>) FileUtils.listFiles(src, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            Collections.sort(files);
            for (File srcFile : files) {
              String fname = srcFile.getName();
              Boolean match = false;

              // Skip files whose names match any pattern
              for (String pattern : patterns) {
                // String.matches needs the whole file name to match, so a pattern has to account
                // for the .layout extension as well.
                if (fname.matches(pattern)) {
                  match = true;
                }
              }

              // Verify it is not a standard page layout
              // Only review .layout files
              if (!match && fname.endsWith(".layout")) {
                // One file that passes the filter is enough to suppress the closing no-files
                // message.
                reviewedFiles = true;
                // The object is the text before the first hyphen, e.g. Account-Account
                // Layout.layout gives Account. It prefixes field exclusion keys and unqualified
                // button names.
                String object = fname.split("-")[0];
                List<String> fieldNames = new ArrayList<String>();
                List<String> customButtons = new ArrayList<String>();

                LOGGER.info("Checking " + fname + " (" + object + " object)");


                // External entities and DTD loading are switched off, so parsing reads only the
                // layout file itself.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder dbps = dbf.newDocumentBuilder();
                Element root = dbps.parse(srcFile).getDocumentElement();

                // Only field elements found somewhere below a layoutColumns element are reviewed.
                // A field that appears in several columns is kept once.
                NodeList lcNodeList = root.getElementsByTagName("layoutColumns");

                for (Integer i = 0; i < lcNodeList.getLength(); ++i) {
                  Element lcNode = (Element)lcNodeList.item(i);
                  NodeList fldNodeList = lcNode.getElementsByTagName("field");
                  for (Integer ii = 0; ii < fldNodeList.getLength(); ++ii) {
                    String fldName = fldNodeList.item(ii).getTextContent();
                    if ( !fieldNames.contains(fldName) )
                      fieldNames.add(fldName);
                  }
                }

                // Button names are not deduplicated, so a button listed twice is checked and
                // reported twice.
                NodeList cbNodeList = root.getElementsByTagName("customButtons");
                for (Integer i = 0; i < cbNodeList.getLength(); ++i) {
                  customButtons.add(cbNodeList.item(i).getTextContent());
                }

                  // Review field names
                  if (fieldNames.size() > 0) {
                    // Sorting makes the log and message order alphabetical, whatever the field's
                    // position in the layout.
                    Collections.sort(fieldNames);

                    for (String fldName : fieldNames) {
                      Boolean fnMatch = false;

                      for (String pattern : fnPatterns) {
                        if (fldName.matches(pattern))
                          fnMatch = true;
                      }

                      if (fnMatch)
                        LOGGER.info("  Field " + fldName);
                      else {
                        // Field exclusion keys join a type prefix and the object-qualified name,
                        // e.g. field Name__c on Account looks up CustomField___Account.Name__c.
                        String sofKey = "CustomField___" + object + "." + fldName;

                        if (cce.exMap.containsKey(sofKey)) {
                          String sExpires = cce.exMap.get(sofKey).get("expiresYyyyMmDd");
                          String approvedBy = cce.exMap.get(sofKey).get("approvedBy");
                          String justification = cce.exMap.get(sofKey).get("justification");

                          // An empty expiry means the exclusion never lapses.
                          if (sExpires.isEmpty()) {
                            // Extra logging for unexpired exceptions
                            LOGGER.info("  Field " + fldName + " restricted but is EXCLUDED, no expiration");
                            LOGGER.info("    Approved by: " + approvedBy + "  Justification: " +justification);
                          } else {
                            Double dExpires = Double.valueOf(sExpires);
                            // Expiry is inclusive: an exclusion dated today still applies, while
                            // one dated yesterday turns the field into a reported problem.
                            if (dExpires >= dToday) {
                              // Extra logging for unexpired exceptions
                              LOGGER.info("  Field " + fldName + " restricted but is EXCLUDED, expires " + sExpires);
                              LOGGER.info("    Approved by: " + approvedBy + "  Justification: " +justification);
                            } else {
                              LOGGER.warn("  Field " + fldName + " Naming Convention RESTRICTED, exclusion expired " + sExpires);
                              errorMessage.add("  Field " + fldName
                                  + " Naming Convention RESTRICTED, exclusion expired " + sExpires);
                              returncode = 1;
                            } // if (dExpires >= dToday) {...} else {..}
                          } // if (sExpires.isEmpty()) {...} else {...}
                        } else {
                          // With no exclusion entry at all, the name is reported as a plain naming
                          // failure.
                          LOGGER.warn("  Field " + fldName + " - Naming Convention RESTRICTED");
                          errorMessage.add("  Field " + fldName + " - Naming Convention RESTRICTED");
                          returncode = 1;
                        } // if (cce.exMap.containsKey(sofKey)) {...} else {..}
                      } // if (fnMatch) {...} else {...}
                    } // for (String fldName : fieldNames) {
                  } // if (fieldNames.size() > 0) {


                  // Review custom button names
                  if (customButtons.size() > 0) {
                    Collections.sort(customButtons);

                    for (String cbName : customButtons) {
                      // A name that already contains a dot is taken as qualified. Any other name
                      // gets the layout's object, so MyButton on Account becomes Account.MyButton
                      // before pattern matching and lookup.
                      if (!cbName.contains("."))
                        cbName = object + "." + cbName;

                      Boolean cbMatch = false;

                      for (String pattern : cbPatterns) {
                        if (cbName.matches(pattern))
                          cbMatch = true;
                      }

                      if (cbMatch)
                        LOGGER.info("  CustomButton " + cbName);
                      else {
                        // Buttons follow the same exclusion and expiry rules as fields, under the
                        // WebLink___ prefix, e.g. WebLink___Account.MyButton.
                        String cbKey = "WebLink___" + cbName;

                        if (cce.exMap.containsKey(cbKey)) {
                          String sExpires = cce.exMap.get(cbKey).get("expiresYyyyMmDd");
                          String approvedBy = cce.exMap.get(cbKey).get("approvedBy");
                          String justification = cce.exMap.get(cbKey).get("justification");

                          if (sExpires.isEmpty()) {
                            // Extra logging for unexpired exceptions
                            LOGGER.info("  CustomButton " + cbName + " restricted but is EXCLUDED, no expiration");
                            LOGGER.info("    Approved by: " + approvedBy + "  Justification: " +justification);
                          } else {
                            Double dExpires = Double.valueOf(sExpires);
                            if (dExpires >= dToday) {
                              // Extra logging for unexpired exceptions
                              LOGGER.info("  CustomButton " + cbName + " restricted but is EXCLUDED, expires " + sExpires);
                              LOGGER.info("    Approved by: " + approvedBy + "  Justification: " +justification);
                            } else {
                              LOGGER.warn("  CustomButton " + cbName
                                  + " Naming Convention RESTRICTED, exclusion expired " + sExpires);
                              errorMessage.add("  CustomButton " + cbName
                                  + " Naming Convention RESTRICTED, exclusion expired " + sExpires);
                              returncode = 1;
                            } // if (dExpires >= dToday) {...} else {..}
                          } // if (sExpires.isEmpty()) {...} else {...}
                        } else {
                          LOGGER.warn("  CustomButton " + cbName + " - Naming Convention RESTRICTED");
                          errorMessage.add("  CustomButton " + cbName + " - Naming Convention RESTRICTED");
                          returncode = 1;
                        } // if (cce.exMap.containsKey(cbKey)) {...} else {...}
                      } // if (cbMatch) {...} else {...}
                    } // for (String cbName : customButtons) {
                  } // if (customButtons.size() > 0) {
              } // if (!match && fname.endsWith(".layout")) {
            } // for file

            // Logged only when no file both escaped the skip patterns and ended in .layout.
            if (!reviewedFiles)
              LOGGER.info("No matching files found.");

        // Problems from all layouts come back in one list, each line starting with two spaces as
        // in the log. The list is empty when every name passes or is validly excluded.
        return errorMessage;

  } // public static List<String> process(...)

} // public class ReviewCustomLayouts
