/*
 * Builds a delta source tree. excludeFromDelta deletes named top-level folders from the source
 * directory. compare then keeps only files that are new or changed against a last-successful-build
 * copy, plus the companion files each one needs. compare fills a sibling folder named with a
 * "-temp" suffix through copyDeltaFiles, then replaces the source directory with that folder's
 * contents. Both public methods report problems as a returned list of messages, and an empty list
 * means success.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompareDirectories {

	private static final Logger LOGGER = LogManager.getLogger(CompareDirectories.class);

	/**
	 * Only direct children of srcDir are checked, so a listed name deeper in the tree is left
	 * alone. Names are matched exactly after splitting on commas, with no trimming. The first
	 * failed deletion ends the method with that single message.
	 */
	public static List<String> excludeFromDelta(String srcDir, String excludeDeltaPackage) {

		LOGGER.info("exclude deltab starts");

		List<String> errormessages = new ArrayList<>();


		if (srcDir == null) {

			LOGGER.warn("Src Directory can not be emptty");

			errormessages.add("Src Directory can not be emptty");

			return errormessages;
		}

		if (excludeDeltaPackage == null) {
			LOGGER.info("Nothing to exclude");
			return errormessages;
		}

		File orgSrcDir = new File(srcDir);

		File[] level1Files = orgSrcDir.listFiles();

		List<String> excludeDirectoryList = new ArrayList<>();

		excludeDirectoryList = Arrays.asList(excludeDeltaPackage.split(","));


		for (File directoryName : level1Files) {

			if (directoryName.isDirectory()) {

				// If Directory needs to be excluded
				if (excludeDirectoryList.contains(directoryName.getName())) {
					try {
						FileUtils.forceDelete(directoryName);
					} catch (IOException e) {

						LOGGER.warn("Unable to delete directory: " + directoryName.getName());

						errormessages.add("Unable to delete directory: " + directoryName.getName());

						return errormessages;
					}
				}
			}

		}

		return errormessages;
	}




	/**
	 * The original source is deleted only after copyDeltaFiles finishes, so a copying failure
	 * leaves the source files in place. A failure in the later delete or copy-back steps stops the
	 * sequence there and is reported in the returned list.
	 */
	public static List<String> compare(String successPath, String srcDir, String skipDeltaPackage) {

		int returncode =0;
		LOGGER.info("Compare method starting");

		List<String> errormessages = new ArrayList<>();

		if (successPath == null) {
			LOGGER.warn("Last successful build folder path Cannot be empty.");
			errormessages.add("Last Successful build folder path Cannot be empty.");
			returncode=1;
			return errormessages;
		}

		File successSrcDir = new File(successPath);

		File orgSrcDir = new File(srcDir);

		File srcNew = new File(srcDir + "-temp");

		srcNew.mkdir();

		try {
			copyDeltaFiles(orgSrcDir, successPath, srcNew, skipDeltaPackage);
			FileUtils.forceDelete(orgSrcDir);
			File newSrc = new File(srcDir);
			FileUtils.copyDirectory(srcNew, newSrc);
			FileUtils.forceDelete(srcNew);
		} catch (Exception e1) {
			e1.printStackTrace();
			LOGGER.warn("Exception occured" + e1.getMessage());
			errormessages.add("Exception occured" + e1.getMessage());
			returncode=1;
		}

		return errormessages;

	}



	// The part of path below the src folder whose -temp copy is srcNew, from its leading separator on
	private static String relativePath(String path, File srcNew) {
		// For srcNew "/w/src-temp" (11 characters) the cut falls at index 6, so
		// "/w/src/classes/A.cls" becomes "/classes/A.cls". This holds only for paths under the src
		// folder.
		return path.substring(srcNew.getAbsolutePath().length() - "-temp".length());
	}

	/**
	 * Recurses through srcDir and mirrors into srcNew each file that is missing from successPath,
	 * differs from its copy there, or is named package.xml. Directories named in skipDeltaPackage
	 * are copied whole without comparison.
	 */
	public static void copyDeltaFiles(File srcDir, String successPath, File srcNew, String skipDeltaPackage) throws IOException {

		File[] level1Files = srcDir.listFiles();

		String filePath = "";

		List<String> skipDeltaPackageList = new ArrayList<String>();

		for (File srcFile : level1Files) {

			if (srcFile.isDirectory()) {

				// Without skipDeltaPackage the list stays empty, so every directory is descended
				// into.
				if(skipDeltaPackage!=null)
					skipDeltaPackageList = Arrays.asList(skipDeltaPackage.split(","));

				if (skipDeltaPackageList.contains(srcFile.getName())) {

					File destDir = new File(srcNew, relativePath(srcFile.getAbsolutePath(), srcNew));

					try {
						FileUtils.copyDirectory(srcFile, destDir);
					} catch (IOException e) {
						e.printStackTrace();
						throw e;
					}

				}  else {

					copyDeltaFiles(srcFile, successPath, srcNew, skipDeltaPackage);

				}
			} else {


				filePath = srcFile.getPath();

				String successFilePath = successPath + relativePath(srcFile.getAbsolutePath(), srcNew);

				File successFile = new File(successFilePath);

				try {

					// package.xml is treated as changed on every run, so it is always copied.
					if (!successFile.exists() || successFile.getName().equals("package.xml") || !FileUtils.contentEquals(srcFile, successFile)) {

						// A changed metadata file also brings in the file or folder it describes,
						// found by dropping the suffix; for example, classes/A.cls-meta.xml brings
						// classes/A.cls.
						if (srcFile.getAbsolutePath().endsWith("-meta.xml")) {
							String metaFile = srcFile.getAbsolutePath().replace("-meta.xml", "");
							File sourceFile = new File(metaFile);
							if (sourceFile.exists() && sourceFile.isFile()) {
								File srcTempFile = new File(srcNew, relativePath(metaFile, srcNew));
								FileUtils.copyFile(sourceFile, srcTempFile);
							} else if (sourceFile.exists() && sourceFile.isDirectory()) {

								File srcTempFile = new File(srcNew, relativePath(metaFile, srcNew));
								FileUtils.copyDirectory(sourceFile, srcTempFile);
							}
						} 

						// A change to any file in an aura or lwc folder copies that file's whole
						// parent folder, so the bundle moves as a unit.
						if (filePath.contains(File.separator+"aura"+File.separator) || filePath.contains(File.separator+"lwc"+File.separator)) {

							File auraParent = srcFile.getParentFile();

							File destAura = new File(srcNew, relativePath(auraParent.getAbsolutePath(), srcNew));

							FileUtils.copyDirectory(auraParent, destAura);

						} else {

							String modifiedFile = srcFile.getAbsolutePath();

							String metaFileName = modifiedFile + "-meta.xml";

							modifiedFile= srcNew.getAbsolutePath() + relativePath(modifiedFile, srcNew);

							File copiedFile = new File(modifiedFile);

							FileUtils.copyFile(srcFile, copiedFile);

							File metaFile = new File(metaFileName);

							if (metaFile.exists()) {

								metaFileName = srcNew.getAbsolutePath() + relativePath(metaFileName, srcNew);

								File destMetaFile = new File(metaFileName);

								FileUtils.copyFile(metaFile, destMetaFile);

							} else {
								// When there is no "-meta.xml" beside the file, the one named
								// after its parent folder is copied instead; for reports/Sales
								// that is reports/Sales-meta.xml.
								File parentDirectory = srcFile.getParentFile();

								metaFileName = parentDirectory.getAbsolutePath() + "-meta.xml";

								File parentMetaFile = new File(metaFileName);

								if (parentMetaFile.exists()) {

									metaFileName = srcNew.getAbsolutePath() + relativePath(metaFileName, srcNew);

									File destMetaFile = new File(metaFileName);

									FileUtils.copyFile(parentMetaFile, destMetaFile);

								}
							}

						}

					}
				} catch (IOException e) {

					LOGGER.warn("Exception Occured while deleting file");
					e.printStackTrace();
					throw e;
				}
			}

		}

		// After the walk, subdirectories of srcDir with no entries are deleted. A failed delete
		// here is only printed, not rethrown.
		for (File f: srcDir.listFiles()) {
			if (f.isDirectory()) {
				if (f.listFiles().length <=0){
					try {
						FileUtils.forceDelete(f);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Runs exclusion before compare, so the excluded folders are gone before the delta is built.
	 */
	public static void main(String[] args) {

		String srcDir = "C:\\Program Files (x86)\\Jenkins1\\workspace\\CodeCheck\\testproj\\CodeCheck\\src";
		String successPath = "C:\\Program Files (x86)\\Jenkins1\\workspace\\CodeCheck\\testproj\\CodeCheck-success\\src";
		String skipDeltaPackage = "";

		CompareDirectories.excludeFromDelta(srcDir,"objects1,pages1");
		CompareDirectories.compare(successPath, srcDir, skipDeltaPackage);
	}
}
