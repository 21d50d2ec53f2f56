/*
 * Narrows a Salesforce source directory down to the components listed in its partialPackage.xml
 * before deployment. When that manifest is present, process reads it into a type-to-members map,
 * renames the directory to srcDir-orig, and rebuilds srcDir by copying back only the listed files,
 * their -meta.xml companions and their folder metadata. The directory, suffix and flag maps of an
 * SFDCMetadata loaded from ccDir decide where each type lives. CustomLabel is handled separately:
 * the single labels file is rewritten to keep just the named labels. The manifest becomes
 * package.xml, any destructive-change manifests and commitId file are carried over, and problems
 * are collected as messages instead of being thrown.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;


public class DeployPrep {
    private static final Logger LOGGER = LogManager.getLogger(DeployPrep.class);

    /**
     * Returns the collected error messages, so an empty list means no problem was detected. Parse
     * and I/O failures propagate as exceptions, and this can happen after the directory has
     * already been moved.
     */
    public static List<String> process(String prefix, String srcDir, String ccDir) throws ParserConfigurationException, SAXException, IOException {

        int returncode = 0;
        List<String> errormessages = new ArrayList<>();

        SFDCMetadata sfdcm = new SFDCMetadata(ccDir);
        // LinkedHashMap keeps the manifest's type order, which sets the order of copying and of
        // messages; a type named twice keeps only its last members list.
        Map<String, List<String> > packageItems = new LinkedHashMap<>();

        File pfile = new File(srcDir + "/partialPackage.xml");
        if (pfile.exists()) {
        	LOGGER.info("Found partialPackage.xml in source.  Building new source dir.");
            
        	DocumentBuilderFactory pdbf = DocumentBuilderFactory.newInstance();
        	// Rejecting DOCTYPE declarations stops the parser from resolving entities declared in
        	// the manifest.
        	pdbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	DocumentBuilder pdb = pdbf.newDocumentBuilder();
            Element proot = pdb.parse(pfile).getDocumentElement();


            // Only direct children of the root are scanned, and children without a name element,
            // such as a version element, are skipped.
            for (Node n = proot.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element nodeElement = (Element) n;
                    // getElementsByTagName searches all descendants, so the first name element in
                    // document order is taken as the type.
                    NodeList nodeList = nodeElement.getElementsByTagName("name");
                    if (nodeList.getLength() == 0) continue;

                    String typeName = nodeList.item(0).getTextContent();

                    List<String> memberNames = new ArrayList<>();
                    NodeList members = nodeElement.getElementsByTagName("members");
                    for (int i = 0; i < members.getLength(); i++) {
                        Node memberNode = members.item(i);
                        memberNames.add(memberNode.getTextContent());                        
                    }

                    packageItems.put(typeName, memberNames);
                }
            }

            LOGGER.info("Moving " + srcDir + " to " + srcDir + "-orig");
             
            File src = new File(srcDir);
            File srcOrig = new File(srcDir + "-orig");
            // After the move every source file is read from the -orig copy and the copies below
            // rebuild srcDir; commons-io refuses the move when the -orig directory already exists,
            // so a second run over the same tree fails with an IOException.
            FileUtils.moveDirectory(src, srcOrig);


            for (String type : packageItems.keySet()) {
                String typeDir = sfdcm.dirMap.get(type);
                String suffix = sfdcm.suffixMap.get(type);
                // These lookups are boxed, so a type unknown to SFDCMetadata yields nulls, and the
                // null check below reports it.
                Boolean hasMetaFile = sfdcm.hasMetaFile.get(type);
                Boolean inFolder = sfdcm.inFolder.get(type);
                Boolean isChild = sfdcm.isChild.get(type);
                if (type.equals("CustomLabel")) {

                    // All custom labels live in one file, so the listed labels are cut out of it
                    // instead of copying whole files.
                    File origFile = new File(srcDir + "-orig/labels/CustomLabels.labels");
                    if (!origFile.exists()) {
                        LOGGER.warn("partialPackage.xml refers to CustomLabel but src-orig/labels/CustomLabels.labels not found.");
                        errormessages.add("partialPackage.xml refers to CustomLabel but src-orig/labels/CustomLabels.labels not found.");
                        returncode = 1;
                    }
                    else {
                    	LOGGER.info("CustomLabels - partialPackage.xml references individual custom labels.  Gathering...");
                        // Acts as a set of wanted label names; a true value marks a label to keep.
                        Map<String, Boolean> labels = new LinkedHashMap<>();
                        for (String labelName : packageItems.get(type)) {
                            labels.put(labelName, true);
                        }

                        List<String> targ = new ArrayList<>();
                        List<String> orig = FileUtils.readLines(origFile, "UTF-8");
                        List<String> potentialNode = new ArrayList<>();
                        Boolean hitFirstLabel = false;
                        Boolean chosenLabel = false;

                        String pFullName = "<fullName>([^<]+)</fullName>";
                        Pattern rFullName = Pattern.compile(pFullName);

                        // Keep the header lines and only those <labels> blocks whose fullName is listed
                        for (String line : orig) {                            
                            // Each opening tag starts a fresh buffer that is held until its
                            // closing tag decides whether to keep it. Opening and closing tags are
                            // expected on separate lines, because this branch wins when both are
                            // on one line.
                            if (line.matches(".*<labels>.*")) {
                                hitFirstLabel = true;
                                potentialNode.clear();
                                potentialNode.add(line);
                                continue;       
                            }
                            else if (!hitFirstLabel) {
                                // Lines before the first labels block, such as the XML declaration
                                // and the CustomLabels root opening, are copied as a header.
                                targ.add(line);
                            }
                            else if (line.matches(".*</labels>.*")) {
                                // A block is written out only when one of its fullName lines named
                                // a listed label; in both cases the buffer and the flag reset for
                                // the next block.
                                if (chosenLabel) {
                                    potentialNode.add(line);
                                    for (String pline : potentialNode) {
                                        targ.add(pline);
                                    }
                                }                                

                                potentialNode.clear();
                                chosenLabel = false;
                            }
                            else {
                                // Body lines are buffered, and a fullName match on a listed name
                                // marks the whole block for keeping.
                                potentialNode.add(line);
                                Matcher mFullName = rFullName.matcher(line);
                                if (mFullName.find()) {
                                    String labelName = mFullName.group(1);
                                    // With Greeting listed, a block holding
                                    // <fullName>Greeting</fullName> is kept and a block for
                                    // Farewell is dropped.
                                    if (labels.get(labelName) != null &&  labels.get(labelName) == true) {
                                        LOGGER.info("  Adding " + labelName + " to CustomLabels list");
                                        chosenLabel = true;
                                    }
                                }
                            }                            

                            
                        }

                        // Lines after the last closing labels tag, including the root's closing
                        // tag, end up in a buffer that is never flushed, so the root closing tag
                        // is added here.
                        targ.add("</CustomLabels>");

                        LOGGER.info("  Writing src/labels/CustomLabels.labels");
                        File targFile = new File(srcDir + "/labels/CustomLabels.labels");
                        File targDir = new File(srcDir + "/labels");
                        // The result of mkdir is ignored; FileUtils.writeLines creates missing
                        // parent directories itself, so the write still succeeds when srcDir has
                        // not been recreated yet.
                        targDir.mkdir();
                        FileUtils.writeLines(targFile, "UTF-8", targ);
                    }

                }
                else if (typeDir == null || suffix == null || hasMetaFile == null || inFolder == null) {
                    LOGGER.warn("CodeCheck can't handle type: '" + type + "'.");
                    errormessages.add("CodeCheck can't handle type: '" + type + "'.");
                	returncode = 1;
                }
                else {
                    for (String member : packageItems.get(type)) {
                        // Folder/Item has one slash and passes; Folder/Sub/Item has two and is
                        // skipped with a message.
                        if (StringUtils.countMatches(member, "/") > 1) {
                        	LOGGER.warn("CodeCheck can't handle items in nested subdirs.");
                            errormessages.add("CodeCheck can't handle items in nested subdirs.");
                        	returncode = 1;
                        	continue;
                        }

                        if (isChild) {
                        	LOGGER.info("Getting parent of " + member);
                        	// Child members are named Parent.Child, for example Account.Industry,
                        	// and are served by copying the whole parent file Account, so the same
                        	// parent may be copied more than once.
                        	member = member.split("\\.")[0];
                        }

                        String fileName = "";
                        File targDir = null;
                        if (inFolder) {
                            Boolean hasSlash = member.contains("/");
                            // In a folder-based type, a member without a slash names the folder
                            // itself. Only the folder directory and its -meta.xml are recreated,
                            // and a missing folder is not reported.
                            if (!hasSlash) {
                                File origMemberDir = new File(srcDir + "-orig/" + typeDir + "/" + member);
                                File targMemberDir = new File(srcDir + "/" + typeDir + "/" + member);
                                if (origMemberDir.exists() && !targMemberDir.exists()) {
                                	LOGGER.info("Creating directory src/" + typeDir + "/" + member);
                                    targMemberDir.mkdirs();
                                }
                                File origDirMeta = new File(srcDir + "-orig/" + typeDir + "/" + member + "-meta.xml");
                                File targDirMeta = new File(srcDir + "/" + typeDir + "/" + member + "-meta.xml");
                                if (origDirMeta.exists() && !targDirMeta.exists()) {
                                    
                                    File tmpTargDir = new File(srcDir + "/" + typeDir);
                                    LOGGER.info("Copying src-orig/" + typeDir + "/" + member + "-meta.xml to src");
                                    FileUtils.copyFileToDirectory(origDirMeta, tmpTargDir);
                                }
                                // Skips the item and meta copies below, which apply only to items
                                // inside a folder.
                                continue;
                            }
                            // Sales/Q1 gives the subdir Sales, so the item goes to typeDir/Sales
                            // and Sales-meta.xml is copied next to that folder.
                            String subdir = member.substring(0, member.indexOf("/"));

                            targDir = new File(srcDir + "/" + typeDir + "/" + subdir);
                            File origDirMeta = new File(srcDir + "-orig/" + typeDir + "/" + subdir + "-meta.xml");
                            File targDirMeta = new File(srcDir + "/" + typeDir + "/" + subdir + "-meta.xml");
                            // The existence check on the target lets several items in one folder
                            // share a single copy of the folder's -meta.xml.
                            if (origDirMeta.exists() && !targDirMeta.exists()) {
                            	File tmpTargDir = new File(srcDir + "/" + typeDir);
                                LOGGER.info("Copying src-orig/" + typeDir + "/" + subdir + "-meta.xml to src");
                                FileUtils.copyFileToDirectory(origDirMeta, tmpTargDir);
                            }
                        }
                        else {
                            targDir = new File(srcDir + "/" + typeDir);
                        }
                        // The literal string "null" in suffixMap marks types whose members are
                        // stored without an extension, so the member name is used as it stands.
                        if (suffix.equals("null")) {
                        	fileName = member;
                        }
                        else {
                            fileName = member + "." + suffix;    
                        }
                        
                        File origFile = new File(srcDir + "-orig/" + typeDir + "/" + fileName);
                        if (origFile.exists()) {
                            LOGGER.info("Copying src-orig/" + typeDir + "/" + fileName + " to src");
                            // A member stored as a directory is copied whole, contents included,
                            // into targDir.
                            if (origFile.isDirectory()) {
                                FileUtils.copyDirectoryToDirectory(origFile, targDir);
                            }
                            else {
                                FileUtils.copyFileToDirectory(origFile, targDir);
                            }                            
                        }
                        else {
                        	// A missing item is recorded and the loop moves on, so one run reports
                        	// each missing item it checks.
                        	returncode = 1;
                        	LOGGER.warn("partialPackage.xml refers to " + typeDir + "/" + fileName + " but it does not exist.");
                            errormessages.add("partialPackage.xml refers to " + typeDir + "/" + fileName + " but it does not exist.");
                        }

                        // When hasMetaFile is set, the companion fileName-meta.xml is required,
                        // and a missing one is reported like a missing item.
                        if (hasMetaFile) {
                            File origFileMeta = new File(srcDir + "-orig/" + typeDir + "/" + fileName + "-meta.xml");
                            if (origFileMeta.exists()) {
                                LOGGER.info("Copying src-orig/" + typeDir + "/" + fileName + "-meta.xml to src");
                                FileUtils.copyFileToDirectory(origFileMeta, targDir);
                            }
                            else {
                                returncode = 1;
                                LOGGER.warn("partialPackage.xml refers to " + typeDir + "/" + fileName + "-meta.xml but it does not exist.");
                                errormessages.add("partialPackage.xml refers to " + typeDir + "/" + fileName + "-meta.xml but it does not exist.");
                            }
                        }
                    }
                }                
            }



            LOGGER.info("Copying src-orig/partialPackage.xml to src/package.xml");
            File partialPkg = new File(srcDir + "-orig/partialPackage.xml");
            File pkg = new File(srcDir + "/package.xml");
            // Renaming the manifest to package.xml makes the rebuilt tree deploy only what the
            // manifest lists.
            FileUtils.copyFile(partialPkg, pkg);

            File dcPre = new File(srcDir + "-orig/destructiveChangesPre.xml");
            if (dcPre.exists()) {
            	LOGGER.info("Copying src-orig/destructiveChangesPre.xml to src");
                // src still holds the original path, which now names the rebuilt directory; each
                // of these optional files is copied only when present.
                FileUtils.copyFileToDirectory(dcPre, src);
            }
            File dc = new File(srcDir + "-orig/destructiveChanges.xml");
            if (dc.exists()) {
            	LOGGER.info("Copying src-orig/destructiveChanges.xml to src");
                FileUtils.copyFileToDirectory(dc, src);
            }
            File dcPost = new File(srcDir + "-orig/destructiveChangesPost.xml");
            if (dcPost.exists()) {
            	LOGGER.info("Copying src-orig/destructiveChangesPost.xml to src");
                FileUtils.copyFileToDirectory(dcPost, src);
            }
            
            File commitId = new File(srcDir + "-orig/commitId");
            if (commitId.exists()) {
            	LOGGER.info("Copying src-orig/commitId to src");
                FileUtils.copyFileToDirectory(commitId, src);
            }

            return errormessages;
        }
        else {
        	// Without the manifest nothing is moved or copied, and the list is returned empty.
        	LOGGER.info("File partialPackage.xml not found.  All source code will be deployed.");
            return errormessages;
        }  
    }
}
