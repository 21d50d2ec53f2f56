package com.cynetia.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class StaticCodeAnalysisTest extends CodeCheckTestBase {

    @Test
    void sonarQubeIssuesNeedAnExclusion() throws Exception {
        HttpServer sonarQube = (HttpServer) Class.forName("SonarQubeStandIn").getMethod("start", int.class, String.class)
                .invoke(null, 0, "stubs/sonarqube-issues.json");
        // The exclusion covers only the hard-coded password issue. With CRITICAL also selected, an
        // issue without an exclusion makes the check fail.
        PropertiesSetup.dci_static_code_analysis = "true";
        PropertiesSetup.dci_sonarqube_base_url = "http://127.0.0.1:" + sonarQube.getAddress().getPort();
        PropertiesSetup.dci_sonarqube_projectkey = "abc-app";
        exceptions("<cxResults><app>ABC</app><cxQueryName>Hard-coded password</cxQueryName><file>src/classes/ABC_Login.cls</file>"
                + "<line>30</line><column>*</column><justification>why</justification><approvedBy>Jane</approvedBy>"
                + "<expiresYyyyMmDd>29991231</expiresYyyyMmDd></cxResults>");
        try {
            PropertiesSetup.dci_sonarqube_severity_level = "BLOCKER";
            assertEquals(0, check());
            PropertiesSetup.dci_sonarqube_severity_level = "BLOCKER,CRITICAL";
            assertEquals(1, check());
        } finally {
            // The server is stopped in finally so it is released even if an assertion fails.
            sonarQube.stop(0);
        }
        PropertiesSetup.dci_sonarqube_severity_level = "BLOCKER";
        // With the server stopped, the check cannot fetch issues and returns 1.
        assertEquals(1, check());
    }
}
