/*
 * Runs one command-line command and turns its outcome into the process exit status. main first
 * copies each public field of PropertiesSetup from the environment variable of the same name, then
 * run picks a handler by the first argument, but only when the argument count matches that
 * command's form in USAGE. The "check" command runs a set of review stages, each switched on only
 * by a setting equal to "true". Stages either add error messages to one list or return a status
 * that is OR-ed into a return code. The check passes only when the list is empty and the code is
 * 0.
 */
package com.cynetia.codecheck;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/*
 * CodeCheck: the command line start. The first argument names the command; the dci_* settings
 * come from the environment variables of the same names (see PropertiesSetup).
 */
public class CodeCheck {

	private static final Logger LOGGER = LogManager.getLogger(CodeCheck.class);

	/**
	 * Each form here serves both as help text and as the arity rule: its word count must equal
	 * args.length. For example, "exceptions <setupDir>" has 2 words, so {"exceptions", "/x"} is
	 * accepted and {"exceptions"} is not.
	 */
	private static final String[] USAGE = {
		"check",
		"checkmarx <prefix> <cxDir> <setupDir>",
		"exceptions <setupDir>",
		"sandboxuser <adminUser> <adminPassword> <targetUser> <targetPassword>",
		"checkrelease <user> <password> <releaseId> <releaseName> <stage> <srcDir>",
		"setrelease <user> <password> <releaseId> <tag>",
		"codelock <user> <password> <releaseId> <releaseName> <commitId>",
		"customsettings <user> <password> <csvDir>",
		"tracker <commitSummary> <provarResultsDir> <user> <password>",
	};

	public static void main(String[] args) throws Exception {
		// The fields are set with a null target, so they must be static; any variable that is not
		// set leaves its field null. The later "true".equals tests then read a null field as off.
		for (Field field : PropertiesSetup.class.getFields()) {
			field.set(null, System.getenv(field.getName()));
		}
		System.exit(run(args));
	}

	/*
	 * Runs the command that args name, with the PropertiesSetup fields as they are; returns the exit status
	 */
	public static int run(String[] args) throws Exception {
		// Every case below indexes args only up to the count its form promised, so these accesses
		// cannot run past the array.
		switch (command(args)) {
		case "check":
			return check();
		case "checkmarx":
			return StandardCodeReview.process(args[1], args[2], args[3]);
		case "exceptions":
			CodeCheckExceptions.printGenerics(args[1]);
			return 0;
		case "sandboxuser":
			return SandboxUser.setPasswordAndPromoteToAdmin(args[1], args[2], args[3], args[4]);
		case "checkrelease":
			return MicoRecord.checkRelease(args[1], args[2], args[3], args[4], args[5], args[6]);
		case "setrelease":
			return MicoRecord.setRelease(args[1], args[2], args[3], args[4]);
		case "codelock":
			return MicoRecord.codeLock(args[1], args[2], args[3], args[4], args[5]);
		case "customsettings":
			return UpdateCustomSettings.updateCustomSettings(args[1], args[2], args[3]);
		case "tracker":
			// The Provar results are parsed before the tracker call, so a parse failure throws
			// before any tracker insert is attempted.
			return ConnectTracker.insertIssueInTracker(args[1], ReadProvarTestResults.parseProvarExceptions(args[2]), args[3], args[4]);
		default:
			System.err.println("Usage: java -jar codecheck.jar COMMAND, where COMMAND is one of:");
			for (String form : USAGE) {
				System.err.println("  " + form);
			}
			return 1;
		}
	}

	// The command that the first argument names, or "" when there is none or the arguments do not fit its form
	private static String command(String[] args) {
		// With no arguments, no form can have 0 words, so the && short-circuits before args[0] is
		// read and "" is returned. A wrong count also gives "": for example, "check extra" has 2
		// arguments against 1 word, which leads to the usage text and exit status 1.
		for (String form : USAGE) {
			String[] words = form.split(" ");
			if (words.length == args.length && words[0].equals(args[0])) {
				return args[0];
			}
		}
		return "";
	}

	private static int check() throws Exception {
		String srcDir = PropertiesSetup.dci_src_path;
		String ccDir = PropertiesSetup.dci_setup_files_path;
		String prefix = PropertiesSetup.dci_application_prefix;
		String namespacePrefix = PropertiesSetup.dci_component_namespace_prefix;
		int returncode = 0;

		// The first stage's result is copied into a new ArrayList so the later addAll calls work
		// on a list this method owns.
		List<String> errorMessages = new ArrayList<String>(DeployPrep.process(prefix, srcDir, ccDir));
		if ("true".equals(PropertiesSetup.dci_delta_package_deployment)) {
			errorMessages.addAll(CompareDirectories.excludeFromDelta(srcDir, PropertiesSetup.dci_exclude_component_folder));
			errorMessages.addAll(CompareDirectories.compare(PropertiesSetup.dci_last_success_commit_src_path, srcDir,
					PropertiesSetup.dci_add_all_delta_package_deployment));
		}
		if ("true".equals(PropertiesSetup.dci_Standards_Compliance_Check)) {
			errorMessages.addAll(ReviewPackage.process(prefix, srcDir, ccDir, null, namespacePrefix));
			if (!"true".equals(PropertiesSetup.dci_package_allow_wildcard)) {
				errorMessages.addAll(ReviewPackageForWildCardChars.process(prefix, srcDir, ccDir, null, namespacePrefix));
			}
			errorMessages.addAll(ReviewDestructiveChanges.process(prefix, srcDir, ccDir, null, namespacePrefix));
			errorMessages.addAll(ReviewSharingRules.process(prefix, srcDir, ccDir, null, namespacePrefix));
			errorMessages.addAll(ReviewCustomLayouts.process(prefix, srcDir, ccDir, null, namespacePrefix));
			errorMessages.addAll(CompareStandardLayouts.process(prefix, srcDir, ccDir, null, namespacePrefix));
			// These stages report through an int rather than messages; OR-ing keeps any nonzero
			// result, so one failing stage fails the check even if later ones return 0.
			returncode |= CompareStandardObjects.process(prefix, srcDir, ccDir, null);
			returncode |= CompareGlobalFiles.process(prefix, srcDir, ccDir, null);
		}
		if ("true".equals(PropertiesSetup.dci_static_code_analysis)) {
			errorMessages.addAll(staticCodeAnalysis(prefix, ccDir));
		}
		if ("true".equals(PropertiesSetup.dci_testPrep)) {
			returncode |= TestPrep.process(srcDir, ccDir, PropertiesSetup.dci_last_success_commit_src_path);
		}

		if (errorMessages.isEmpty() && returncode == 0) {
			LOGGER.info("CodeCheck check passed");
			return 0;
		}
		LOGGER.warn("CodeCheck check failed");
		return 1;
	}

	// Fetches the project's SonarQube issues at the severities asked for and reviews them against the cxResults exclusions
	private static List<String> staticCodeAnalysis(String prefix, String ccDir) throws Exception {
		// Setting values are pasted into the query string without URL encoding. With ps=500, only
		// the first page of at most 500 issues is requested.
		String url = PropertiesSetup.dci_sonarqube_base_url + "/api/issues/search?componentKeys=" + PropertiesSetup.dci_sonarqube_projectkey
				+ "&severities=" + PropertiesSetup.dci_sonarqube_severity_level + "&ps=500";
		String proxyHost = System.getProperty("https.proxyHost");
		String proxyPort = System.getProperty("https.proxyPort");
		LOGGER.info("Fetching SonarQube issues: " + url);
		String failure;
		// A proxy is used only when both system properties are set; a port that is not a number
		// throws NumberFormatException, which is not caught here. Both the client and the response
		// are closed when the block ends.
		try (CloseableHttpClient httpClient = proxyHost != null && proxyPort != null
				? HTTPProxyConnection.getHttpProxyConnection(proxyHost, Integer.parseInt(proxyPort)) : HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
			// A body that is not valid JSON raises ParseException, which is not an IOException, so
			// it leaves this method instead of becoming a failure message.
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONObject issues = (JSONObject) new JSONParser().parse(EntityUtils.toString(response.getEntity()));
				return StandardCodeReview.processCheckmarks(prefix, ccDir, issues);
			}
			failure = "SonarQube answered " + response.getStatusLine();
		} catch (IOException e) {
			failure = "SonarQube did not answer: " + e;
		}
		// A non-200 status or a failed connection becomes one error message, so "check" then fails
		// rather than passing with no SonarQube issues.
		LOGGER.warn(failure);
		return Collections.singletonList(failure);
	}
}
