/*
 * Checks and updates release records in Mico_Release__c through a SoapRest session, returning 0 on
 * success and 1 on any failed check. Each public method logs in with the given credentials, looks
 * the record up by Build_Reference_ID__c, and stops with 1 as soon as a check fails. The check
 * path validates the tag, name and approval flags for a pipeline stage and can copy the tag into a
 * local commitId file. The two write paths set Tag__c with restUpdateRecord and then re-read it
 * through getReleaseRecordValue to confirm the new value.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class MicoRecord {

  private static final Logger LOGGER = LogManager.getLogger(MicoRecord.class);

  // Return codes:
  //   0 = success
  //   1 = failure

  public static int checkRelease(String username, String password, String micoReleaseId, String micoReleaseName,
                                 String stage, String srcDir)
      throws ClientProtocolException, IOException, ParseException {

    // Stays 0 throughout; every failure below returns 1 directly, so reaching the end means all
    // checks passed.
    int returncode = 0;

    LOGGER.info("Logging into Salesforce...");
    SoapRest sr = new SoapRest(username, password);
    // A failed login ends the call before any query is sent.
    if (sr.loggedIn != true) {
      LOGGER.fatal("Error logging in - quitting");
      return 1;
    }

    LOGGER.info("Retrieving release record with Build Reference ID " + micoReleaseId + "...");
    // The id is passed through escapeSoql so a quote or backslash in it stays inside the string
    // literal.
    JSONObject json = sr.restQuery("Select Id, Name, Build_Reference_ID__c, "
        + "Tag__c,Code_Review_Completed__c, Approved_for_Pre_Production__c, Approved_for_Production__c "
        + "from Mico_Release__c "
        + "where Build_Reference_ID__c='" + escapeSoql(micoReleaseId) + "'");

    if (json != null) {
      // Exactly one match is required; zero or several records sharing the id (totalSize 0 or 2)
      // take the else branch and return 1.
      if (Integer.parseInt(json.get("totalSize").toString()) == 1) {
        // Only one matching record - this is what we want
        JSONArray jsonArr = (JSONArray) json.get("records");
        // Index 0 is the only record, since totalSize was 1.
        JSONObject rec = (JSONObject) jsonArr.get(0);

        String relId = rec.get("Build_Reference_ID__c").toString();
        String relName = rec.get("Name").toString();
        // Approval flags are kept as strings and later compared to "true", so "false" or any other
        // text counts as not approved.
        String relApprovedPP = rec.get("Approved_for_Pre_Production__c").toString();
        String relApprovedP = rec.get("Approved_for_Production__c").toString();
        // There is a chance the value will be null, degrade if so
        String relTag = "";
        // Tag__c can come back null, so it is read as an Object and converted only when present,
        // leaving relTag empty otherwise.
        Object relTagObj = rec.get("Tag__c");
        if (relTagObj != null) {
          relTag = relTagObj.toString();
        }

        LOGGER.info("Retrieved record with Build Reference ID " + relId);

        // Verify Tag is not null
        if (relTag.isEmpty()) {
          LOGGER.warn("Tag field is empty - please execute Jenkins job 'Lock code to Mission Control release record'");
          return 1;
        }

        // For stage 4of4 the release Name is not compared to the input and no commitId file is written
        if (stage.equals("4of4")) {
          LOGGER.info("Release Name: " + relName);

          if (relApprovedP.equals("true")) {
            LOGGER.info("Approved for Production Deployment: " + relApprovedP);
          } else {
            LOGGER.warn("Approved for Production Deployment: " + relApprovedP);
            return 1;
          }
        } else {
          // Verify Name field matches input
          if (relName.equals(micoReleaseName)) {
            LOGGER.info("Release Name: " + relName + " (matches input)");
          } else {
            LOGGER.warn("Release Name: '" + relName + "' - does not match input '" + micoReleaseName + "'");
            return 1;
          }

          // Only "3of4" checks pre-production approval; any other stage string other than "4of4",
          // such as "2of4", checks production approval instead.
          if (stage.equals("3of4")) {
            if (relApprovedPP.equals("true")) {
              LOGGER.info("Approved for Pre-Prod Deployment: " + relApprovedPP);
            } else {
              LOGGER.warn("Approved for Pre-Prod Deployment: " + relApprovedPP);
              return 1;
            }
          } else {
            if (relApprovedP.equals("true")) {
              LOGGER.info("Approved for Production Deployment: " + relApprovedP);
            } else {
              LOGGER.warn("Approved for Production Deployment: " + relApprovedP);
              return 1;
            }
          }

          LOGGER.info("Tag: " + relTag);

          // Write relTag to file commitId
          File commitId = new File(srcDir + "/commitId");
          // An existing commitId file is removed first; if removal fails the call returns 1 and
          // the old file stays.
          if (commitId.exists()) {
            Boolean deleted = commitId.delete();
            if (!deleted) {
              LOGGER.warn("Unable to delete existing commitId file.");
              return 1;
            }
          }
          // The tag becomes the file's whole content; an IOException here propagates to the caller
          // rather than returning 1.
          FileUtils.writeStringToFile(commitId, relTag);
          LOGGER.info("Copied Commit ID " + relTag + " from release record to " + srcDir + "/commitId");
        } // if (stage.equals("4of4")) {...} else {...}
      } else {
        // micoReleaseId was not found
        LOGGER.warn("Unable to retrieve release record with Build Reference ID " + micoReleaseId);
        return 1;
      } // if (Integer.parseInt(json.get("totalSize").toString()) == 1) {...} else {...}
    } else {
      // No result from the query
      LOGGER.warn("Unable to retrieve release record with Build Reference ID " + micoReleaseId);
      return 1;
    } // if (json != null) {...} else {...}

    return returncode;
  } // public static int checkRelease(...)


  public static int setRelease(String username, String password, String micoReleaseId, String releaseTag)
      throws ClientProtocolException, IOException, ParseException {

    int returncode = 0;

    LOGGER.info("Logging into Salesforce...");
    SoapRest sr = new SoapRest(username, password);
    if (sr.loggedIn != true) {
      LOGGER.fatal("Error logging in - quitting");
      return 1;
    }

    LOGGER.info("Retrieving release record with Build Reference ID " + micoReleaseId + "...");
    // An empty result means no record or more than one matched, since getReleaseRecordValue
    // returns "" in both cases.
    String recId = getReleaseRecordValue(sr, "Id", micoReleaseId);

    if (recId.isEmpty()) {
      // micoReleaseId was not found
      LOGGER.warn("Unable to retrieve release record with Build Reference ID " + micoReleaseId);
      returncode = 1;
    } else {
      LOGGER.info("Setting release tag in record ID " + recId + " to " + releaseTag + "...");
      // Any rc other than 0 is treated as failure without further logging here.
      int rc = sr.restUpdateRecord("MICO_Release__c", recId, "Tag__c", releaseTag);

      if (rc == 0) {
        LOGGER.info("Confirming update...");
        // The tag is re-read from the record and compared to releaseTag, so an update that
        // reported success but stored a different value still yields 1.
        String tag = getReleaseRecordValue(sr, "Tag__c", micoReleaseId);
        if (tag.equals(releaseTag)) {
          LOGGER.info("Confirmed record was updated successfully with tag " + tag);
        } else {
          LOGGER.warn("Unable to confirm tag was updated successfully.");
          returncode = 1;
        }
      } else {
        returncode = 1;
      }
    } // if (recId.isEmpty()) {...} else {...}

    return returncode;
  } // public static int setRelease(...)


  /**
   * Runs a one-field query and returns that field of the single matching record as a string, or ""
   * when the query returns null or totalSize is not 1; fieldName goes into the select list as-is,
   * so it must be a plain field name.
   */
  private static String getReleaseRecordValue(SoapRest sr, String fieldName, String micoReleaseId)
      throws ClientProtocolException, IOException, ParseException {

    JSONObject json = sr.restQuery("Select " + fieldName + " from Mico_Release__c "
        + "where Build_Reference_ID__c='" + escapeSoql(micoReleaseId) + "'");
    if (json != null && Integer.parseInt(json.get("totalSize").toString()) == 1) {
      // Only one matching record - this is what we want
      JSONArray jsonArr = (JSONArray) json.get("records");
      JSONObject rec = (JSONObject) jsonArr.get(0);

      // Boolean fields come back as "true" or "false" after toString.
      String fieldValue = rec.get(fieldName).toString();
      return fieldValue;
    } else {
      // micoReleaseId was not found, or duplicates were found
      return "";
    }
  } // private static String getReleaseRecordValue(...)


  /**
   * Stores commitId in Tag__c of the matching record, but only when the name matches the input and
   * no approval flag is set; returns 0 only after the stored tag is read back unchanged.
   */
  public static int codeLock(String username, String password, String micoReleaseId, String micoReleaseName, String commitId)
      throws ClientProtocolException, IOException, ParseException {

    int returncode = 0;

    LOGGER.info("Logging into Salesforce...");
    SoapRest sr = new SoapRest(username, password);
    if (sr.loggedIn != true) {
      LOGGER.fatal("Error logging in - quitting");
      return 1;
    }

    LOGGER.info("Retrieving release record with Build Reference ID " + micoReleaseId + "...");
    // Tag__c is not selected here because it is about to be overwritten rather than checked.
    JSONObject json = sr.restQuery("Select Id, Name, Build_Reference_ID__c, "
        + "Code_Review_Completed__c, Approved_for_Pre_Production__c, Approved_for_Production__c "
        + "from Mico_Release__c "
        + "where Build_Reference_ID__c='" + escapeSoql(micoReleaseId) + "'");

    if (json != null) {
      if (Integer.parseInt(json.get("totalSize").toString()) == 1) {
        // Only one matching record - this is what we want
        JSONArray jsonArr = (JSONArray) json.get("records");
        JSONObject rec = (JSONObject) jsonArr.get(0);

        String recId = rec.get("Id").toString();
        String relId = rec.get("Build_Reference_ID__c").toString();
        String relName = rec.get("Name").toString();
        String relCodeReviewed = rec.get("Code_Review_Completed__c").toString();
        String relApprovedPP = rec.get("Approved_for_Pre_Production__c").toString();
        String relApprovedP = rec.get("Approved_for_Production__c").toString();

        LOGGER.info("Retrieved record with Build Reference ID " + relId);

        // Verify Name field matches input
        if (relName.equals(micoReleaseName)) {
          LOGGER.info("Release Name: " + relName + " (matches input)");
        } else {
          LOGGER.warn("Release Name: '" + relName + "' - does not match input '" + micoReleaseName + "'");
          return 1;
        }

        // Do not overwrite release if approved at any stage
        if (relApprovedPP.equals("true") || relApprovedP.equals("true") || relCodeReviewed.equals("true")) {
          LOGGER.warn("Approvals already granted - cannot update the release record.");
          return 1;
        }

        // Update the Tag field with the commit ID
        LOGGER.info("Setting Tag field in record ID " + recId + " to " + commitId + "...");

        // The update uses the record Id from the query, not the build reference, and is confirmed
        // by a fresh query afterwards.
        int rc = sr.restUpdateRecord("MICO_Release__c", recId, "Tag__c", commitId);
        if (rc == 0) {
          LOGGER.info("Confirming update...");
          String tag = getReleaseRecordValue(sr, "Tag__c", micoReleaseId);
          if (tag.equals(commitId)) {
            LOGGER.info("Confirmed record was updated successfully with commit ID " + tag);
          } else {
            LOGGER.warn("Unable to confirm Tag field was updated successfully.");
            returncode = 1;
          }
        } else {
          returncode = 1;
        } // if (rc == 0) {...} else {...}
      } else {
        // micoReleaseId was not found
        LOGGER.warn("Unable to retrieve release record with Build Reference ID " + micoReleaseId);
        return 1;
      } // if (Integer.parseInt(json.get("totalSize").toString()) == 1) {...} else {...}
    } else {
      // No result from the query
      LOGGER.warn("Unable to retrieve release record with Build Reference ID " + micoReleaseId);
      return 1;
    } // if (json != null) {...} else {...}

    return returncode;
  } // public static int codeLock(...)


  // Escapes backslashes and single quotes for use inside a SOQL string literal
  private static String escapeSoql(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

} // public class MicoRecord
