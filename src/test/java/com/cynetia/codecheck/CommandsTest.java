package com.cynetia.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommandsTest extends CodeCheckTestBase {

    @Test
    void deployPrepKeepsOnlyThePartialPackage() throws Exception {
        // With a partialPackage.xml present, check makes it the package and drops files it does
        // not list. Account.object stays for the CustomField member, and the folder meta and
        // directory stay for the Document member.
        String partial = pkg(types("Document", "ABC_Docs"), types("ApexClass", "ABC_A"), types("CustomField", "Account.ABC_Rating__c"));
        write(src.resolve("partialPackage.xml"), partial);
        for (String name : new String[] {"ABC_A", "ABC_B"}) {
            write(src.resolve("classes/" + name + ".cls"), "public class " + name + " {}");
            write(src.resolve("classes/" + name + ".cls-meta.xml"), "<ApexClass/>");
        }
        write(src.resolve("objects/Account.object"), "<CustomObject/>");
        write(src.resolve("documents/ABC_Docs-meta.xml"), "<DocumentFolder/>");
        Files.createDirectories(src.resolve("documents/ABC_Docs"));
        assertEquals(0, check());
        assertTrue(Files.isDirectory(src.resolve("documents/ABC_Docs")));
        assertTrue(Files.exists(src.resolve("classes/ABC_A.cls-meta.xml")));
        assertTrue(Files.exists(src.resolve("objects/Account.object")));
        assertFalse(Files.exists(src.resolve("classes/ABC_B.cls")));
        assertEquals(partial, read(src.resolve("package.xml")));
    }

    @Test
    void deltaDeploymentKeepsWhatChangedSinceTheLastSuccess() throws Exception {
        // Delta mode compares src with the last successful copy and removes files whose content
        // matches. ABC_Changed differs by one space, and its identical meta file is kept with it.
        PropertiesSetup.dci_delta_package_deployment = "true";
        PropertiesSetup.dci_last_success_commit_src_path = dir.resolve("success").toString();
        PropertiesSetup.dci_add_all_delta_package_deployment = "staticresources";
        PropertiesSetup.dci_exclude_component_folder = "objects";
        for (Path folder : new Path[] {src, dir.resolve("success")}) {
            write(folder.resolve("classes/ABC_Same.cls"), "public class ABC_Same {}");
            write(folder.resolve("classes/ABC_Changed.cls-meta.xml"), "<ApexClass/>");
            write(folder.resolve("classes/ABC_Changed.cls"), folder == src ? "public class ABC_Changed { }" : "public class ABC_Changed {}");
            // Only the js file differs, yet the whole lwc bundle is kept.
            write(folder.resolve("lwc/abcCard/abcCard.html"), "<template></template>");
            write(folder.resolve("lwc/abcCard/abcCard.js"), folder == src ? "export default class AbcCard {}" : "");
            // The resource is identical but survives because its folder is listed in the add-all
            // setting. objects changed but is dropped by the exclude setting.
            write(folder.resolve("staticresources/abcLogo.resource"), "logo");
            write(folder.resolve("objects/Account.object"), folder == src ? "<CustomObject/>" : "");
        }
        assertEquals(0, check());
        for (String kept : new String[] {"package.xml", "classes/ABC_Changed.cls", "classes/ABC_Changed.cls-meta.xml",
                "lwc/abcCard/abcCard.html", "lwc/abcCard/abcCard.js", "staticresources/abcLogo.resource"}) {
            assertTrue(Files.exists(src.resolve(kept)), kept);
        }
        assertFalse(Files.exists(src.resolve("classes/ABC_Same.cls")));
        assertFalse(Files.exists(src.resolve("objects")));

        // a folder above src also named src
        Path inner = dir.resolve("ci/src/app/src");
        // This path has earlier segments also named src; check must act on the folder given.
        PropertiesSetup.dci_src_path = inner.toString();
        write(inner.resolve("classes/ABC_New.cls"), "public class ABC_New {}");
        write(inner.resolve("package.xml"), pkg(types("ApexClass", "ABC_New")));
        assertEquals(0, check());
        assertTrue(Files.exists(inner.resolve("classes/ABC_New.cls")));

        // nothing can be copied to src-temp, a file: src stays as it was
        write(dir.resolve("src-temp"), "");
        PropertiesSetup.dci_src_path = src.toString();
        assertEquals(1, check());
        // The resource removed nowhere shows no file was deleted before the copy failed.
        assertTrue(Files.exists(src.resolve("staticresources/abcLogo.resource")));

        // Delta mode without a last success path is an error.
        PropertiesSetup.dci_last_success_commit_src_path = null;
        assertEquals(1, check());
    }

    @Test
    void testPrepRunsTheSourceTestsAndTheMappedOnes() throws Exception {
        PropertiesSetup.dci_testPrep = "true";
        PropertiesSetup.dci_delta_package_deployment = "true";
        PropertiesSetup.dci_last_success_commit_src_path = dir.resolve("success").toString();
        for (Path folder : new Path[] {src, dir.resolve("success")}) {
            write(folder.resolve("classes/ABC_MappedTest.cls"), "@isTest class ABC_MappedTest {}");
            write(folder.resolve("classes/ABC_MappedTest.cls-meta.xml"), "<ApexClass/>");
            write(folder.resolve("classes/ABC_Service.cls"), folder == src ? "public class ABC_Service { }" : "");
        }
        write(src.resolve("classes/ABC_ServiceTest.cls"), "@IsTest private class ABC_ServiceTest {}");
        // The quoted CSV field holds two test names separated by a comma.
        write(dir.resolve("TestClassMapping.csv"), "Class,Tests\nABC_Service,\"ABC_MappedTest, ABC_ServiceTest\"\n");
        assertEquals(0, check());
        String build = read(cc.resolve("build.xml"));
        assertTrue(build.contains("testLevel=\"RunSpecifiedTests\""), build);
        // Tests are listed in the order the mapping gives.
        assertTrue(build.contains("<runTest>ABC_MappedTest</runTest><runTest>ABC_ServiceTest</runTest>"), build);
        // The mapped test is unchanged but is kept so it can run.
        assertTrue(Files.exists(src.resolve("classes/ABC_MappedTest.cls-meta.xml")));
    }

    @Test
    void testPrepDeploysWithoutTestsWhenItFindsNone() throws Exception {
        PropertiesSetup.dci_testPrep = "true";
        write(src.resolve("classes/ABC_Service.cls"), "public class ABC_Service {}");
        assertEquals(0, check());
        String build = read(cc.resolve("build.xml"));
        // With no tests found, neither a test level nor any runTest element is written.
        assertFalse(build.contains("testLevel") || build.contains("runTest>"), build);
    }

    @Test
    void checkmarxResultsNeedAnExclusionByQueryFileAndLine() throws Exception {
        String crud = "<Query name=\"Apex_CRUD_Violation\" Severity=\"High\">"
                + "<Result FileName=\"src/classes/ABC_Service.cls\" Line=\"42\" Column=\"7\"/></Query>";
        String debug = "<Query name=\"Debug_Statement\" Severity=\"Low\"><Result FileName=\"x.cls\" Line=\"1\" Column=\"1\"/></Query>";
        exceptions("<cxResults><app>ABC</app><cxQueryName>Apex_CRUD_Violation</cxQueryName><file>src/classes/ABC_Service.cls</file>"
                + "<line>42*</line><column>*</column><justification>why</justification><approvedBy>Jane</approvedBy>"
                + "<expiresYyyyMmDd>29991231</expiresYyyyMmDd></cxResults>");
        write(dir.resolve("cx/ScanReport.xml"), "<CxXMLResults>" + crud + debug + "</CxXMLResults>");
        assertEquals(0, run("checkmarx", "ABC", dir.resolve("cx").toString(), cc.toString()));
        write(dir.resolve("cx/ScanReport.xml"), "<CxXMLResults>" + crud.replace("42", "43") + "</CxXMLResults>");
        assertEquals(1, run("checkmarx", "ABC", dir.resolve("cx").toString(), cc.toString()));
    }

    @Test
    void exceptionsPrintsTheGenericExclusionsAsCsv() throws Exception {
        exceptions(generic("ApexClass", "Legacy \"v1\"", "20991231"));
        // System.out is restored in finally, so a failing run cannot leave later output going to
        // the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, run("exceptions", cc.toString()));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("App,Type,Item,Justification,ApprovedBy,Expires"), printed.toString());
        // Every CSV field is quoted and embedded quotes are doubled.
        assertTrue(printed.toString().contains("\"ABC\",\"ApexClass\",\"Legacy \"\"v1\"\"\",\"why\",\"Jane\",\"20991231\""), printed.toString());
    }

    @Test
    void aMissingOrUnknownCommandGivesUsage() throws Exception {
        // No command, an unknown one, or too few arguments all return 1.
        assertEquals(1, run());
        assertEquals(1, run("deploy"));
        assertEquals(1, run("checkmarx", "ABC"));
    }
}
