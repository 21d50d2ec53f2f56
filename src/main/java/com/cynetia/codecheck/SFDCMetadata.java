/*
 * Loads the Salesforce metadata catalogue from SFDCMetadata.xml, in the directory named by the
 * dci_project_files_path environment variable, and turns it into lookup tables keyed by metadata
 * name. Each top-level types element gives a name, directory, file suffix and two flags. Every
 * name in its comma-separated children list gets the same suffix, directory and flags, and is
 * marked as a child. All work happens in the constructor, so the public maps are complete once it
 * returns and are only read afterwards.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SFDCMetadata {
	
	/**
	 * Keys are type names and child names from the same namespace, so a later entry with an
	 * existing key overwrites the earlier values in every map.
	 */
	public Map<String,String> suffixMap = new HashMap<String,String>();
	public Map<String,String> dirMap = new HashMap<String,String>();
	/**
	 * A flag is true only when the XML text is exactly "true"; "True" or " true" are stored as
	 * false.
	 */
	public Map<String,Boolean> hasMetaFile = new HashMap<String,Boolean>();
	public Map<String,Boolean> inFolder = new HashMap<String,Boolean>();
	/**
	 * False for a name read from a types element's own name, true for a name listed under its
	 * children.
	 */
	public Map<String,Boolean> isChild = new HashMap<String,Boolean>();
	
	public SFDCMetadata(String ccDir) throws ParserConfigurationException, SAXException, IOException {
		
		String projectFilesPath = System.getenv("dci_project_files_path");
		File file = new File(projectFilesPath + "/SFDCMetadata.xml");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// don't resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    
	    // Only direct children of the root are examined. getElementsByTagName searches all
	    // descendants, so the first matching tag at any depth inside a types element is used.
	    Element root = db.parse(file).getDocumentElement();
	    // walk the parse tree and populate the maps for each metadata type and its children
	    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
	    	if (n instanceof Element) {
	    		Element nodeElement = (Element)n;
	    		String nodeName = nodeElement.getNodeName();
	    		if (nodeName.equals("types")) { 
	    			// get the metadata type name
	    			NodeList nodeList = nodeElement.getElementsByTagName("name");
	    			// The nested checks require all six tags: name, dirName, suffix, hasMetaFile,
	    			// inFolder and children. If any one is missing, the whole type is skipped and
	    			// no map gets an entry for it.
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				nodeList = nodeElement.getElementsByTagName("dirName");
	    				if (nodeList.getLength() != 0) {
	    					String dirName = nodeList.item(0).getTextContent();
	    					nodeList = nodeElement.getElementsByTagName("suffix");
	        				if (nodeList.getLength() != 0) {
	        					String suffix = nodeList.item(0).getTextContent();	        					
	        					nodeList = nodeElement.getElementsByTagName("hasMetaFile");
	            				if (nodeList.getLength() != 0) {
	            					String hasMeta = nodeList.item(0).getTextContent();
	            					nodeList = nodeElement.getElementsByTagName("inFolder");
	            					if (nodeList.getLength() != 0) {
	            						String inFold = nodeList.item(0).getTextContent();
	            						nodeList = nodeElement.getElementsByTagName("children");
	    	        					if (nodeList.getLength() != 0) {
	    	        						// An empty children element yields "" and adds no
	    	        						// child entries; the type itself is still recorded.
	    	        						String children = nodeList.item(0).getTextContent();	        							        						
	    	        						suffixMap.put(itemName, suffix);
	    	        						dirMap.put(itemName, dirName);
	    	        						isChild.put(itemName,false);	    	        						
	    	        						if (hasMeta.equals("true")) {
	    	        							hasMetaFile.put(itemName, true);
	    	        						}	    	        						
	    	        						else {
	    	        							hasMetaFile.put(itemName, false);
	    	        						}
	    	        						if (inFold.equals("true")) {
	    	        							inFolder.put(itemName, true);
	    	        						}	    	        						
	    	        						else {
	    	        							inFolder.put(itemName, false);
	    	        						}
	    	        						// populate children if there are any
	    	        						if (!children.isEmpty()) {
	    	        							// The split does not trim, so "A, B" stores the keys
	    	        							// "A" and " B". A child that also appears as a type
	    	        							// name ends up with whichever isChild value was
	    	        							// written last.
	    	        							String[] kids = children.split(",");
	    	        							for (String kid : kids) {
	    	        								isChild.put(kid,true);
	    	        								suffixMap.put(kid, suffix);
		    	        							dirMap.put(kid, dirName);
		    	        							if (hasMeta.equals("true")) {
		    	        								hasMetaFile.put(kid, true);
		    	        							}
		    	        							else {
		    	        								hasMetaFile.put(kid, false);
		    	        							}
		    	        							if (inFold.equals("true")) {
		    	        								inFolder.put(kid, true);
		    	        							} 
		    	        							else {
		    	        								inFolder.put(kid, false);
		    	        							}
	    	        							}	    	        						
	    	        						}
	    	        					}
	            					}
	            				}
	        				}
	    				}
	    			}
	    		}
	    	}
	    }
	}
}
