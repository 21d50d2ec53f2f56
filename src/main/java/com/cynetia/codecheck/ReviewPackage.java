/*
 * Reviews the items listed in package.xml against naming-convention regular expressions and a
 * dated exception register, returning one message per violation. process builds the item list from
 * package.xml. It expands wildcard members into file names through getMemberNamesFromType. It also
 * adds each label defined in the CustomLabels files as a separate item. The sorted list is then
 * checked against the patterns and exceptions. getMemberNamesFromType reads a properties file that
 * maps a metadata type to its folder under the source directory.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReviewPackage {

	private final static Logger LOGGER = LogManager.getLogger(ReviewPackage.class);

	/**
	 * Items are named Type___Member, and the items built from custom labels are named
	 * CustomLabelItem___fullName; an empty returned list means every item passed.
	 */
	public static List<String> process(String prefix, String srcDir,
			String ccDir, String targOrg, String namespacePrefix)
			throws ParserConfigurationException, SAXException, IOException {
		int returncode = 0;
		List<String> plist = new ArrayList<String>(); /*
													 * all package items, one
													 * per line
													 */
		List<String> clList = new ArrayList<String>(); /*
														 * all labels, one per
														 * line
														 */
		List<String> errorMessages = new ArrayList<String>();

		/* Parse exceptions specified in properties file */
		CodeCheckExceptions cce = new CodeCheckExceptions(prefix,
				ccDir, targOrg);

		ArrayList<String> patterns = new ArrayList<String>();

		/*
		 * Load into ArrayList the set of regular expressions that match
		 * permitted package items
		 */
		patterns = CodeCheckRegex
				.parseRegex(namespacePrefix, ccDir, "packagePatterns");

		LOGGER.info("Item names must match one of the following regular expressions:");
		for (String p : patterns) {
			LOGGER.info("  " + p);
		}

		/* Derive patterns for standard page layouts such as Account-Account Layout */
		ArrayList<String> plPatterns = CodeCheckRegex.parseRegex(namespacePrefix, ccDir,
				"standardPageLayoutPatterns");
		// Each standard-layout pattern is rewritten into a package-item pattern: ^User-User
		// Layout.layout$ loses its first character, then the trailing .layout$ is split off,
		// giving ^Layout___User-User Layout$.
		for (String p : plPatterns) {
			String pp = p.substring(1).split("\\.layout\\$$")[0];
			pp = "^Layout___" + pp + "$";
			patterns.add(pp);
		}
		LOGGER.info("  Any standard page layout:  Account-Account Layout, User-User Layout, etc.");

		/* Parse the XML and find package items */
		File pfile = new File(srcDir + "/package.xml");
		DocumentBuilderFactory dbfp = DocumentBuilderFactory.newInstance();
		/* Do not resolve external entities or DTDs */
		dbfp.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbfp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbfp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder pdb = dbfp.newDocumentBuilder();
		// The package manifest is expected directly at srcDir/package.xml.
		Document pdoc = pdb.parse(pfile);
		Element proot = pdoc.getDocumentElement();
		for (Node n = proot.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element nodeElement = (Element) n;
				NodeList nodeList = nodeElement.getElementsByTagName("name");
				if (nodeList.getLength() == 0) {
					continue;
				}
				String typeName = nodeList.item(0).getTextContent();
				NodeList members = nodeElement.getElementsByTagName("members");
				for (int i = 0; i < members.getLength(); i++) {
					Node memberNode = members.item(i);
					// A * member is replaced by one item for each file found in the type's folder,
					// and the * itself is never checked as an item.
					if (memberNode.getTextContent().equals("*")) {
						// Get all the member names
						try {
							List<String> memberList = getMemberNamesFromType(srcDir, ccDir, typeName);
							plist.addAll(memberList);
						}catch(IOException e){
							LOGGER.warn("Exception Occured::"+e.getMessage());
							errorMessages.add("Exception Occured::"+e.getMessage());
						}

					}else if (typeName.equals("CustomField")){
						if(memberNode.getTextContent().endsWith("__c") || memberNode.getTextContent().endsWith("__C")){
							plist.add(typeName + "___"+ memberNode.getTextContent());
						}
					}else {
						plist.add(typeName + "___"+ memberNode.getTextContent());
					}

					// This check runs after the branches above, so CustomLabels members, including
					// *, are also remembered as names of label files to read.
					if (typeName.equals("CustomLabels")) {
						clList.add(memberNode.getTextContent());
					}
				}
			}
		}
		/*
		 * If CustomLabels type is part of package, read the file specified by the
		 * member and include each new label specified as a new package item
		 */
		if (clList.contains("*")) {
			// A * for CustomLabels replaces any named members with the base name of every file
			// under labels/, for example CustomLabels.labels giving CustomLabels.
			clList.clear();
			File labelSrc = new File(srcDir + "/labels/");
			List<File> files = (List<File>) FileUtils.listFiles(labelSrc,
					TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			for (File f : files) {
				int pos = f.getName().lastIndexOf(".");
				if (pos == -1) {
					clList.add(f.getName());
				} else {
					clList.add(f.getName().substring(0, pos));
				}
			}
		}
		// Each label file is read as srcDir/labels/<name>.labels, and every element in it that has
		// a fullName becomes its own item.
		if (clList.size() > 0) {
			for (String clItem : clList) {
				String clFile = clItem + ".labels";
				LOGGER.info("CustomLabels in use - including each label in labels/"
						+ clFile + " as CustomLabelItem");
				File clfile = new File(srcDir + "/labels/"
						+ clFile);
				// A missing label file is reported and skipped, and the other label files are
				// still read.
				if (!clfile.exists()) {
					LOGGER.warn("CustomLabels file " + clFile
							+ " does not exist.");
					errorMessages.add("CustomLabels file " + clFile+ " does not exist.");
					returncode = 1;
					continue;
				}
				DocumentBuilderFactory cldbf = DocumentBuilderFactory
						.newInstance();
				/* Do not resolve external entities or DTDs */
				cldbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				cldbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				cldbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder cldb = cldbf.newDocumentBuilder();
				Document cldoc = cldb.parse(clfile);
				Element clroot = cldoc.getDocumentElement();
				for (Node n = clroot.getFirstChild(); n != null; n = n
						.getNextSibling()) {
					if (n instanceof Element) {
						Element nodeElement = (Element) n;
						NodeList nodeList = nodeElement
								.getElementsByTagName("fullName");
						if (nodeList.getLength() == 0) {
							continue;
						}
						plist.add("CustomLabelItem___"
								+ nodeList.item(0).getTextContent());
					}
				}
			}
		}
		// Sorting puts the log and the messages in name order whatever order package.xml used.
		Collections.sort(plist);

		/* Get current date as a comparible number yyyyMMdd like 20160426 */
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String sToday = df.format(date);
		// As in the destructive-changes review, yyyyMMdd read as a number compares the same way as
		// the calendar dates.
		Double dToday = Double.valueOf(sToday);

		/* proceed with review of each item in the package */
		for (String key : plist) {
			Boolean match = false;
			for (String pattern : patterns) {
				if (key.matches(pattern)) {
					match = true;
				}
			}
			if (match) {
				LOGGER.info(key);
			} else {
				// Here the exception key is the item name itself, such as ApexClass___MyClass,
				// with no extra prefix.
				if (cce.exMap.containsKey(key)) {
					String sExpires = cce.exMap.get(key).get(
							"expiresYyyyMmDd");
					String approvedBy = cce.exMap.get(key).get(
							"approvedBy");
					String justification = cce.exMap.get(key).get(
							"justification");
					if (sExpires.isEmpty()) {
						// No expiration date
						LOGGER.info(key
								+ " - restricted but EXCLUDED, no expiration");
						LOGGER.info("  Approved by: " + approvedBy
								+ "  Justification: " + justification);
						continue;
					}
					Double dExpires = Double.valueOf(sExpires);
					// An expiry of 20160430 still excludes the item on 20160430, and the item is
					// restricted from 20160501 on.
					if (dExpires >= dToday) {
						// Not yet expired
						LOGGER.info(key
								+ " - restricted but EXCLUDED, expires "
								+ sExpires);
						LOGGER.info("  Approved by: " + approvedBy
								+ "  Justification: " + justification);
						continue;
					}
					LOGGER.warn(key
							+ " -  Naming Convention RESTRICTED, exclusion expired "
							+ sExpires);
					errorMessages.add(key
							+ " -  Naming Convention RESTRICTED, exclusion expired "
							+ sExpires);
					returncode = 1;
					continue;
				}
				LOGGER.warn(key +  " -  Naming Convention RESTRICTED");
				errorMessages.add(key + " -  Naming Convention RESTRICTED");
				returncode = 1;
			}
		}
		return errorMessages;
	}

	/**
	 * Both fields are static and shared by every call, so keys loaded by an earlier call stay in
	 * properties when the file is read again.
	 */
	private static Properties properties = new Properties();
	private static InputStream inputStream = null;

	/**
	 * Maps typeName to a folder through ComponentToFolderNameMapping.properties in ccDir, then
	 * lists that folder under srcPath at any depth.
	 */
	public static List<String> getMemberNamesFromType(String srcPath, String ccDir, String typeName) throws IOException {
		inputStream  = new FileInputStream(ccDir + "/ComponentToFolderNameMapping.properties");

		properties.load(inputStream);
		inputStream.close();
		String folderName = properties.getProperty(typeName);
		String fileName = "";
		List<String> fileNamesList = new ArrayList<String>();

		LOGGER.info("Reading files from : "+srcPath+"/"+folderName+"/");
		List<File> files = new ArrayList<File>();
		// If listing throws, the problem is only logged at info level and the method returns an
		// empty list.
		try {
			File folderSrc = new File(srcPath+"/"+folderName+"/");
			files = (List<File>) FileUtils.listFiles(folderSrc, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		}catch (Exception e){
			LOGGER.info("Directory path not available : "+srcPath+"/"+folderName+"/");
		}

		for(File f:files) {
			// Companion files ending in -meta.xml are skipped, so each component is counted once
			// and not again for its metadata file.
			if(!f.getName().endsWith("-meta.xml")) {
				int pos= f.getName().lastIndexOf(".");
				if(pos == -1) {
					fileName = f.getName();
				} else {
					fileName = f.getName().substring(0,pos );
				}
				// Only the last extension is removed, so MyClass.cls under type ApexClass gives
				// ApexClass___MyClass.
				fileNamesList.add(typeName + "___"+ fileName);
			}
		}
		return fileNamesList;
	}
}
