/*
 * Holds configuration values as public static String fields shared by every class in the package;
 * nothing here assigns them, so each stays null until other code sets it, and all readers see the
 * same single copy.
 */
package com.cynetia.codecheck;

public class PropertiesSetup {
	
	public static String dci_src_path;
	public static String dci_last_success_commit_src_path;
	public static String dci_setup_files_path;
	public static String dci_project_files_path;
	public static String dci_application_prefix;
	public static String dci_component_namespace_prefix;
	public static String dci_package_allow_wildcard;
	public static String dci_sonarqube_base_url;
	public static String dci_sonarqube_projectkey;
	public static String dci_sonarqube_severity_level;
	public static String dci_Standards_Compliance_Check;
	public static String dci_static_code_analysis;
	public static String dci_delta_package_deployment;
	public static String dci_add_all_delta_package_deployment;
	public static String dci_exclude_component_folder;
	public static String dci_testPrep;

}
