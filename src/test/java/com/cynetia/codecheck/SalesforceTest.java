package com.cynetia.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

/* The org commands, against the Salesforce stand-in with stubs/salesforce-org.json */
class SalesforceTest extends CodeCheckTestBase {

    static final String ADMIN = "admin@example.com.dev", PASSWORD = "admin-pass-1";
    HttpServer org;

    @BeforeEach
    void startOrg() throws Exception {
        // The server class sits in the unnamed package, which cannot be imported from a named
        // package, so it is loaded by name.
        org = (HttpServer) Class.forName("SalesforceStandIn").getMethod("start", int.class, String.class)
                .invoke(null, 0, "stubs/salesforce-org.json");
        // The login URL uses the port the server actually bound. It is cleared after each test.
        System.setProperty("sfdc.loginUrl", "http://127.0.0.1:" + org.getAddress().getPort() + "/services/Soap/c/37.0");
    }

    @AfterEach
    void stopOrg() {
        org.stop(0);
        System.clearProperty("sfdc.loginUrl");
    }

    static JSONArray records(String soql) throws Exception {
        // Each query logs in again.
        return (JSONArray) new SoapRest(ADMIN, PASSWORD).restQuery(soql).get("records");
    }

    static Object tag(String releaseId) throws Exception {
        return ((JSONObject) records("Select Tag__c from Mico_Release__c where Build_Reference_ID__c='" + releaseId + "'").get(0)).get("Tag__c");
    }

    @Test
    void sandboxUserPromotesTheTargetAndSetsItsPassword() throws Exception {
        // A bare target name takes the admin username's domain. A name with "+ci" is accepted as
        // well.
        assertEquals(0, run("sandboxuser", ADMIN, PASSWORD, "jane", "jane-pass-2"));
        assertTrue(new SoapRest("jane@example.com.dev", "jane-pass-2").loggedIn);
        JSONObject jane = (JSONObject) records("Select ProfileId from User where Username='jane@example.com.dev'").get(0);
        assertEquals("00e000000000001AAA", jane.get("ProfileId"));
        assertEquals(0, run("sandboxuser", ADMIN, PASSWORD, "jane+ci", "jane-pass-2"));
    }

    @Test
    void checkReleaseWritesTheTagForPreProductionAndChecksProduction() throws Exception {
        // Stage 3of4 writes the release tag to commitId in the given folder. 4of4 writes nothing
        // and fails for R-110.
        assertEquals(0, run("checkrelease", ADMIN, PASSWORD, "R-100", "Release 1.0", "3of4", src.toString()));
        assertEquals("v1.0-7f3c2a1", read(src.resolve("commitId")));
        Path production = dir.resolve("production");
        assertEquals(0, run("checkrelease", ADMIN, PASSWORD, "R-100", "Release 1.0", "4of4", production.toString()));
        assertFalse(Files.exists(production.resolve("commitId")));
        assertEquals(1, run("checkrelease", ADMIN, PASSWORD, "R-110", "Release 1.1", "4of4", production.toString()));
    }

    @Test
    void setReleaseSetsTheTag() throws Exception {
        assertEquals(0, run("setrelease", ADMIN, PASSWORD, "R-110", "v1.1-5d0e9b2"));
        assertEquals("v1.1-5d0e9b2", tag("R-110"));
    }

    @Test
    void codeLockTagsOnlyAnUnapprovedRelease() throws Exception {
        // The refused release keeps the tag it had.
        assertEquals(0, run("codelock", ADMIN, PASSWORD, "R-200", "Release 2.0", "0c4fe11"));
        assertEquals("0c4fe11", tag("R-200"));
        assertEquals(1, run("codelock", ADMIN, PASSWORD, "R-110", "Release 1.1", "0c4fe11"));
        assertEquals("v1.1-91be0c4", tag("R-110"));
    }

    @Test
    @Timeout(30)
    void customSettingsUpdatesTheRecordsTheOrgHasAndInsertsTheOthers() throws Exception {
        // The org already holds a record, so updating one and inserting one gives three. The CSV
        // for an object the org lacks makes the run return 1, yet the other file is still applied.
        write(dir.resolve("settings/CodeCheck_Settings__c.csv"), "Name,Value__c\nDeploy_Timeout,600\nRetry_Count,3\n");
        write(dir.resolve("settings/Missing_Thing__c.csv"), "Name,Value__c\nX,1\n");
        assertEquals(1, run("customsettings", ADMIN, PASSWORD, dir.resolve("settings").toString()));
        JSONArray settings = records("Select Name, Value__c from CodeCheck_Settings__c");
        assertEquals(3, settings.size());
        assertEquals("600", ((JSONObject) settings.get(0)).get("Value__c"));
        assertEquals("Retry_Count", ((JSONObject) settings.get(2)).get("Name"));
        assertEquals("3", ((JSONObject) settings.get(2)).get("Value__c"));
        // An empty CSV also returns 1.
        write(dir.resolve("empty/Empty__c.csv"), "");
        assertEquals(1, run("customsettings", ADMIN, PASSWORD, dir.resolve("empty").toString()));
    }

    static List<Object> bugs() throws Exception {
        List<Object> problems = new ArrayList<>();
        // Bugs are counted on a single story record.
        for (Object bug : records("Select DDTracker__Problem__c from DDTracker__TKR_Bug__c where DDTracker__User_Story__c='a03000000000001AAA'")) {
            problems.add(((JSONObject) bug).get("DDTracker__Problem__c"));
        }
        return problems;
    }

    @Test
    void trackerRaisesABugPerFailedTestOnTheStory() throws Exception {
        // One bug is raised per failing testcase, named by its classname. Passing testcases raise
        // none.
        write(dir.resolve("provar/JUnit.xml"), "<testsuite><testcase classname=\"Login.testcase\"/>"
                + "<testcase classname=\"Checkout.testcase\"><failure message=\"expected 3\"/></testcase>"
                + "<testcase classname=\"Search.testcase\"><failure message=\"timed out\"/></testcase></testsuite>");
        assertEquals(0, run("tracker", "US-0695 : fix the trigger", dir.resolve("provar").toString(), ADMIN, PASSWORD));
        assertEquals(List.of("Checkout.testcase", "Search.testcase"), bugs());
    }

    @Test
    void trackerRaisesNothingWithoutStoryOrResults() throws Exception {
        write(dir.resolve("provar/JUnit.xml"), "<testsuite><testcase classname=\"Checkout.testcase\"><failure/></testcase></testsuite>");
        // An unknown story or a folder without results returns 0 and raises nothing. A wrong
        // password returns 1.
        assertEquals(0, run("tracker", "US-9999 : no such story", dir.resolve("provar").toString(), ADMIN, PASSWORD));
        assertEquals(0, run("tracker", "US-0695 : fix the trigger", dir.toString(), ADMIN, PASSWORD));
        assertEquals(List.of(), bugs());
        assertEquals(1, run("tracker", "US-0695 : fix the trigger", dir.resolve("provar").toString(), ADMIN, "wrong"));
    }

    @Test
    void wrongInputGivesOne() throws Exception {
        // A bad password, unknown release, mismatched release name or wrong username each return
        // 1.
        assertEquals(1, run("setrelease", ADMIN, "wrong", "R-200", "0c4fe11"));
        assertEquals(1, run("setrelease", ADMIN, PASSWORD, "R-999", "0c4fe11"));
        assertEquals(1, run("checkrelease", ADMIN, PASSWORD, "R-100", "Release 9.9", "3of4", src.toString()));
        assertEquals(1, run("sandboxuser", "admin@example.com", PASSWORD, "jane", "jane-pass-2"));
    }
}
