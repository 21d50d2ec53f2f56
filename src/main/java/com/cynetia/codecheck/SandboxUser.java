/*
 * Logs in to a sandbox with admin credentials, moves a named user onto the System Administrator
 * profile and sets that user's password. The steps run in a fixed order because each needs data
 * from the one before: check the domain, log in through SoapRest, look up the profile Id, look up
 * the user, update the profile if needed, then change the password. Any failed step logs a message
 * and returns 1. Otherwise the password change's return code is passed back.
 */
package com.cynetia.codecheck;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class SandboxUser {
	
	private static final Logger LOGGER = LogManager.getLogger(SandboxUser.class);
      
	public static int setPasswordAndPromoteToAdmin(String adminUser, String adminPassword, String targetUser, String targetPassword) throws ClientProtocolException, IOException, ParseException {
    	
		String domain = adminUser.split("@")[1];
		int dotCount = StringUtils.countMatches(domain, ".");
		if (dotCount != 2) {
			LOGGER.warn("Invalid org '" + domain + "'.  You can only use this utility with sandboxes.");
			return 1;
		}
    	
    	String targetFullName = targetUser + "@" + domain;
    	
    	// Log into SFDC using the credentials provided
    	LOGGER.info("Logging into Salesforce...");
    	SoapRest sr = new SoapRest(adminUser,adminPassword);    	
		if (!sr.loggedIn) {
			LOGGER.fatal("Error logging in - quitting");
			return 1;
		}
		
		// get the Id of the system admin profile
		JSONObject json;
		LOGGER.info("Retrieving system admin profile ID...");
		json = sr.restQuery("Select Id from Profile where name='System Administrator'");
		// Exactly one match is required; zero or several profiles named System Administrator abort
		// the run.
		if (json == null || Integer.parseInt(json.get("totalSize").toString()) != 1) {
			LOGGER.warn("Unable to retrieve system admin profile ID");
			return 1;
		}
		JSONArray jsonArr = (JSONArray) json.get("records");
		JSONObject rec = (JSONObject) jsonArr.get(0);
		String adminProfileId = rec.get("Id").toString();
		LOGGER.info("  Profile Id...: " + adminProfileId);
		
		// get the Id, Name, and ProfileId of the target user to set the password for
		LOGGER.info("Retrieving user record for " + targetFullName + "...");
		// escape the user name for use inside a SOQL string literal
		String escapedFullName = targetFullName.replace("\\", "\\\\").replace("'", "\\'");
		json = sr.restQuery("Select Id, Name, ProfileId from User where Username='" + escapedFullName + "'");
		if (json == null || Integer.parseInt(json.get("totalSize").toString()) != 1) {
			LOGGER.warn("Unable to retrieve user record for " + targetFullName);
			return 1;
		}
		jsonArr = (JSONArray) json.get("records");
		rec = (JSONObject) jsonArr.get(0);
		String userId = rec.get("Id").toString();
		String userName = rec.get("Name").toString();
		String userProfileId = rec.get("ProfileId").toString();

		LOGGER.info("  Name.........: " + userName);
		LOGGER.info("  UserName.....: " + targetFullName);
		LOGGER.info("  Record Id....: " + userId);
		LOGGER.info("  Profile Id...: " + userProfileId);
		
		// set the target user to the system admin profile
		if (userProfileId.equals(adminProfileId)) {
			LOGGER.info("  Target user is already a system administrator.");
		}
		else {
			LOGGER.info("Setting " + targetFullName + " to system admin...");
			int rc = sr.restUpdateRecord("User", userId, "ProfileId", adminProfileId);
			if (rc != 0) {
				LOGGER.warn("  Unable to set user to system admin.");
				return 1;
			}
			LOGGER.info("  Successfully set user to system admin.");
		}
		
		// set the password on this user record
		LOGGER.info("Setting password for " + targetFullName + "...");
		// The code is returned unchanged, so the caller's result here depends entirely on what
		// changePassword reports.
		int rc = sr.changePassword(userId, targetPassword);
		
		return rc;
		
    }
}
