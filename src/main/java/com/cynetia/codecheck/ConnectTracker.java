/*
 * Files failed test cases as bug records against a user story in a Salesforce tracker, through a
 * SoapRest client that logs in, runs SOQL REST queries and inserts records. insertIssueInTracker
 * looks up the story by name and builds one bug JSON record per failed test. removeLater logs in
 * with fixed credentials, runs a sample Lead query and sends an email through the same client.
 * Both methods return 0 on success and 1 when login fails or an exception is thrown, and each call
 * opens its own SoapRest session.
 */
package com.cynetia.codecheck;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConnectTracker {
    private static final Logger LOGGER = LogManager.getLogger(ConnectTracker.class);

    /**
     * Returns 0 both when bugs were sent and when no story matched, because the insert status is
     * only logged. Only text before the first colon is used as the story name, so "US-0001 : fix
     * login" is looked up as "US-0001".
     */
    public static int insertIssueInTracker(String userStroryRef,List<String> failedTestCases, String userName, String pwd) {

        userStroryRef = userStroryRef.split(":")[0].trim();
        // Escape backslashes and quotes so the reference stays inside the SOQL string literal
        String soqlSafeRef = userStroryRef.replace("\\", "\\\\").replace("'", "\\'");
        String sfdcQuery = "Select Id, DDTracker__Project__c, Name from DDTracker__TKR_User_Story__c WHERE name = '" + soqlSafeRef + "' LIMIT 1";

        System.out.println("query::" + sfdcQuery);
        int returnCode = 0;
        try {
            SoapRest sr = new SoapRest(userName, pwd);
            JSONArray insertJSONArray = new JSONArray();

            // Login happens inside the SoapRest constructor; when loggedIn is false no query is
            // attempted and 1 is returned.
            if (!sr.loggedIn) {
            	LOGGER.warn("Error logging into Tracker - quitting");

                return 1;
            }
            
            LOGGER.info("Tracker Login Success");

            JSONObject jObj = sr.restQuery(sfdcQuery);
            System.out.println("Data1::" + jObj);
            // A null result or a missing totalSize throws on access or unboxing, and the catch
            // turns that into a return of 1.
            Long size = (Long) jObj.get("totalSize");
            if (size != 0) {
                JSONArray jarray = (JSONArray) jObj.get("records");
                Iterator<JSONObject> jsonIterator = jarray.iterator();
                while (jsonIterator.hasNext()) {
                    JSONObject obj = jsonIterator.next();
                    System.out.println(obj.get("DDTracker__Project__c"));
                    System.out.println(obj.get("Id"));
                    System.out.println(obj.get("Name"));
                    // One bug record per failed test case; an empty list still leads to an insert
                    // call with an empty array.
                    for (String testCaseName: failedTestCases) {
                        JSONObject ticketRecord = new JSONObject();
                        JSONObject typeObject = new JSONObject();
                        typeObject.put("type", "DDTracker__TKR_Bug__c");
                        // Story name and test name are joined with no separator, so US-0001 and
                        // testLogin give the referenceId US-0001testLogin.
                        typeObject.put("referenceId", obj.get("Name") + testCaseName);
                        ticketRecord.put("attributes", typeObject);
                        ticketRecord.put("DDTracker__Status__c", "Raised");
                        ticketRecord.put("DDTracker__User_Story__c", obj.get("Id"));
                        ticketRecord.put("DDTracker__Project2__c", obj.get("DDTracker__Project__c"));
                        ticketRecord.put("DDTracker__Problem__c", testCaseName);

                        insertJSONArray.add(ticketRecord);
                    }

                    System.out.println(insertJSONArray);
                    // With LIMIT 1 this loop body runs at most once, so a single insert call
                    // carries every bug for the story.
                    int status = sr.restInsertRecords("DDTracker__TKR_Bug__c", insertJSONArray);

                    LOGGER.info("Status::" + status);
                }
            } else {
            	LOGGER.warn("There is no User story found with the id, please commit with valid User Story Id" + userStroryRef);
            }

        } catch (Exception ex) {
        	LOGGER.warn("Exception while fetching the status:" + ex);
            returnCode = 1;
        }
        return returnCode;
    }

    /**
     * Puts the URL from jurl into a mailBody field, runs and prints a two-row Lead query, then
     * sends the email whatever the query returned; returns 0 or 1 in the same way as
     * insertIssueInTracker.
     */
    public static int removeLater() {
        String jurl = "http://scm.example:7990/scm/dsp/devops-sample-repository.git/commits/833f0840c526558fb492b681b639fe2080acd19d";
        String summary = "Summary: US-0695 : This is from eclipse";
        String user = "User: jdoe";
        String cs = " ChangeSet: 833f0840c526558fb492b681b639fe2080acd19d";
        String affected = "Affected #: src/classes/TestClass.cls,";


        
        int returnCode = 0;
        try {
            SoapRest sr = new SoapRest("tracker.user@org.example", "PASSWORD_PLACEHOLDER");
            JSONArray insertJSONArray = new JSONArray();

            if (!sr.loggedIn) {
                LOGGER.warn("Error logging into Tracker - quitting");
                return 1;
            }

            JSONObject obj = new JSONObject();
            obj.put("mailBody", jurl);
            System.out.println("json object ::" + obj.toString());
            JSONObject job = sr.restQuery("Select Id,Name from Lead LIMIT 2");
            System.out.println("job:::" + job);

            sr.sendEmail(obj);

        } catch (Exception ex) {
            LOGGER.warn("Exception while fetching the status:" + ex);
            returnCode = 1;
        }
        return returnCode;
    }

    public static void main(String[] args) {
     ConnectTracker ct=new ConnectTracker();
     ct.removeLater();
    }
}
