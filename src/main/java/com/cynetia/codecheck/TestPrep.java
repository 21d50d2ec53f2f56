/*
 * Works out which test classes a deployment should run and writes them into an Ant build.xml. The
 * process method scans the classes and triggers folders under the source directory. A file whose
 * text contains a test marker counts as a test class. For any other file, the test classes listed
 * for it in the mapping data are added, and any that are missing are first copied in from the
 * success source tree by testfilecopy. The sorted names then replace the placeholders in
 * build.xml.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestPrep {

	private static final Logger LOGGER = LogManager.getLogger(TestPrep.class);
	
	/**
	 * Always returns 0; problems reading or writing files come out as an IOException.
	 */
	public static int process(String srcDir, String ccDir,String successSrcDir) throws IOException {
		
		int returncode= 0;
		List<String> tests = new ArrayList<String>();
		List<String> testfilenames = new ArrayList<String>();
		boolean isSrcClass = false;
		boolean isSrcSuccessClass = false;
		LOGGER.info("Looking for all classes in source.");
		Map<String, String> testFileMap = new HashMap<String,String>();
		// Keys are class short names, looked up case-sensitively; each value is a comma-separated
		// list of test class names.
		testFileMap = ReadMappingSheet.setMapData(srcDir);
		Set<String> keys = testFileMap.keySet();
		LOGGER.info("testFileMap {}",testFileMap);
		LOGGER.info("keys {}",testFileMap.keySet());
		// The TreeSet sorts the names and drops duplicates, so a test class found both by scanning
		// and through the mapping is written only once.
		Set<String> testClassNames=new TreeSet<String>();
		for (String dir : new String[]{"/classes", "/triggers"}) {
			File src = new File(srcDir +dir);
			
			if (src.isDirectory()) {
				// The search is recursive into subfolders, and it lists every file, including the
				// -meta.xml companions.
				List<File> files = (List<File>) FileUtils.listFiles(src,
						TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
				Collections.sort(files);
				for (File srcFile : files ){
					isSrcClass = true;
					String fileName = srcFile.getName();
					String shortName = FilenameUtils.removeExtension(fileName);
					String content = FileUtils.readFileToString(srcFile  );
					LOGGER.info("shortName {}",shortName);
					// This is a case-insensitive substring match over the whole file, so an
					// "@isTest" inside a comment also marks the file as a test.
					if (      StringUtils.containsIgnoreCase(content , "@istest") 
							||    StringUtils.containsIgnoreCase(content , "testmethod")
							){
						testClassNames.add(shortName);
					}else{
						// Non-test class: pull in the test classes mapped to it
						if(keys.contains(shortName)){
							// Example: the value "ATest, BTest" gives "ATest" and "BTest" once
							// each piece is trimmed.
							testfilenames=Arrays.asList(testFileMap.get(shortName).toString().split(","));
							for(String tname:testfilenames){
								testClassNames.add(tname.trim());
								// Only classes/<name>.cls is checked, so a test present only under
								// triggers is still fetched from the success tree.
								File f = new File(srcDir+ "/classes/" + tname.trim() + ".cls");
								if (!f.exists()) testfilecopy(srcDir, successSrcDir, tname.trim());
								  System.out.println("file exist222"+f.getAbsolutePath());
							}
						}
						
					}
				}
			}
		}
		
		
		File buildFile = new File(ccDir+"//build.xml");
		String content = FileUtils.readFileToString(buildFile);
		if (!testClassNames.isEmpty()){

			for (String s : testClassNames ){
				tests.add("<runTest>"+s+"</runTest>");
			}
			
			String runTestList = StringUtils.join(tests, "");
			LOGGER.info("Adding the following to build.xml:");
			for (String tst : tests) {
				LOGGER.info(tst);
			}
			// Both patterns contain no regex special characters, so replaceAll acts here as a
			// plain text swap.
			content=content.replaceAll("NoTestRun", "RunSpecifiedTests");
			content=content.replaceAll("<!--runTests-->", runTestList);
		} else{
			LOGGER.info("No test classes found - will deploy without tests.");
			// With no tests, the testLevel attribute is removed instead of being switched to
			// RunSpecifiedTests.
			content=content.replaceAll("testLevel=\"NoTestRun\"", "");
		}
		
		FileUtils.writeStringToFile(buildFile, content);
		
		return returncode;
	}
	/**
	 * Copies each file in the success tree's classes or triggers folders whose short name equals
	 * fname, ignoring case, into the same folder under srcDir. It also copies that file's
	 * -meta.xml companion when one exists.
	 */
	public static void testfilecopy(String srcDir, String successDir,String fname) throws IOException {
		List<String> tests = new ArrayList<String>();
		LOGGER.info("Looking for all classes in source to copy the required test classes.");
		for (String dir : new String[]{"/classes", "/triggers"}) {
			File finalDir= new File(srcDir+dir);
			File src = new File(successDir +dir);
			if (src.isDirectory()) {
				List<File> files = (List<File>) FileUtils.listFiles(src,
						TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
				Collections.sort(files);
				for (File srcFile : files ){
					
					String fileName = srcFile.getName();
					String shortName = FilenameUtils.removeExtension(fileName);
					System.out.println("test class name "+shortName);
					System.out.println("test class name 22"+fname);
					if(shortName.equalsIgnoreCase(fname)){
						FileUtils.copyFileToDirectory(srcFile, finalDir);
						// The companion's path is built by appending to the full file name, for
						// example Foo.cls becomes Foo.cls-meta.xml.
						File metaFile = new File(srcFile.getAbsolutePath() + "-meta.xml");
						if (metaFile.exists()) {
						FileUtils.copyFileToDirectory(metaFile, finalDir);
						}else{
							LOGGER.info("The Test class name that is mentioned in file not found in Success directory" + metaFile.getName());
						}
					}
					
				}
			}
		}
	}
	
	  public static void main(String[] args) {
		   TestPrep t1=new TestPrep();
		  
		  try {
			// Runs one pass with fixed workspace paths and prints any IOException instead of
			// rethrowing it.
			process("C:\\Program Files (x86)\\Jenkins1\\workspace\\CodeCheck\\testproj\\CodeCheck\\src", "C:\\Program Files (x86)\\Jenkins1\\workspace\\CodeCheck\\testproj\\CodeCheck\\data", "C:\\Program Files (x86)\\Jenkins1\\workspace\\CodeCheck\\testproj\\CodeCheck-success\\src");
		} catch (IOException e) {
			e.printStackTrace();
		}
	  }

}
