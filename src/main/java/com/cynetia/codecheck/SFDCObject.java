/*
 * Parses one custom-object metadata XML file and collects its element names into lists: fields,
 * field sets, record types, validation rules, compact layouts and web links. It also keeps the
 * full XML text of each field and each search layout, and the member field names of each field set
 * and compact layout. The constructor walks only the root's direct children and dispatches on
 * element name; elements with other names are ignored. After the walk, the name lists are sorted,
 * while searchLayouts stays in document order. nodeToString serializes a subtree for the stored
 * XML text.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SFDCObject {
	
	public List<String> fieldNames = new ArrayList<String>();
	public List<String> fieldSetNames = new ArrayList<String>();
	public List<String> recordTypeNames = new ArrayList<String>();
	public List<String> validationRuleNames = new ArrayList<String>();
	public List<String> compactLayoutNames = new ArrayList<String>();
	public List<String> webLinkNames = new ArrayList<String>();
	public List<String> searchLayouts = new ArrayList<String>();	
	/**
	 * Maps a field's fullName to its whole serialized fields element, including the enclosing tag.
	 */
	public Map<String,String> fieldContent = new HashMap<String,String>();
	/**
	 * Maps a field set's fullName to its displayed field names, in document order and unsorted.
	 */
	public Map<String,List<String>> fieldSetFields = new HashMap<String,List<String>>();
	public Map<String,List<String>> compactLayoutFields = new HashMap<String,List<String>>();
		
	public SFDCObject(File objFile) throws ParserConfigurationException, SAXException, IOException, TransformerFactoryConfigurationError, TransformerException {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// don't resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    
	    Element root = db.parse(objFile).getDocumentElement();
	    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
	    	if (n instanceof Element) {
	    		Element nodeElement = (Element)n;
	    		String nodeName = nodeElement.getNodeName();
	    		if (nodeName.equals("fieldSets")) {
	    			// The first fullName descendant names the item. An element with no fullName is
	    			// dropped entirely, together with its member list.
	    			NodeList nodeList = nodeElement.getElementsByTagName("fullName");
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				fieldSetNames.add(itemName);
	    				
	    				NodeList dfNodeList = nodeElement.getElementsByTagName("displayedFields");
	    				List<String> dfFieldNames = new ArrayList<String>();
	    				for (int i=0; i<dfNodeList.getLength(); i++) {
	    					Node dfNode = dfNodeList.item(i);
	    					// The cast holds because getElementsByTagName returns only elements.
	    					// The code expects each displayedFields to contain a field element and
	    					// reads only the first one.
	    					Element dfNodeElement = (Element)dfNode;
	    					NodeList dfNames = dfNodeElement.getElementsByTagName("field");
	    					String dfName = dfNames.item(0).getTextContent();
	    					dfFieldNames.add(dfName);
	    				}
	    				fieldSetFields.put(itemName, dfFieldNames);
	    			}
	    		}
	    		else if (nodeName.equals("compactLayouts")) {
	    			NodeList nodeList = nodeElement.getElementsByTagName("fullName");
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				compactLayoutNames.add(itemName);
	    				
	    				// Every fields descendant's text becomes one entry, in document order. For
	    				// example, fields elements holding Name, then Phone, give
	    				// ["Name","Phone"].
	    				NodeList clNodeList = nodeElement.getElementsByTagName("fields");
	    				List<String> clFieldNames = new ArrayList<String>();
	    				for (int i=0; i<clNodeList.getLength(); i++) {
	    					String clFieldName = clNodeList.item(i).getTextContent();
	    					clFieldNames.add(clFieldName);
	    				}
	    				compactLayoutFields.put(itemName, clFieldNames);
	    			}
	    		}
	    		else if (nodeName.equals("fields")) {
	    			NodeList nodeList = nodeElement.getElementsByTagName("fullName");
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				fieldNames.add(itemName);
	    				// A repeated fullName adds a second list entry, while the map keeps the
	    				// content of the later element.
	    				fieldContent.put(itemName, nodeToString(n));
	    			}
	    		}
	    		else if (nodeName.equals("recordTypes")) {
	    			NodeList nodeList = nodeElement.getElementsByTagName("fullName");
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				recordTypeNames.add(itemName);
	    			}
	    		}
	    		else if (nodeName.equals("validationRules")) {
	    			NodeList nodeList = nodeElement.getElementsByTagName("fullName");
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				validationRuleNames.add(itemName);
	    			}
	    		}
	    		else if (nodeName.equals("webLinks")) {
	    			NodeList nodeList = nodeElement.getElementsByTagName("fullName");
	    			if (nodeList.getLength() != 0) {
	    				String itemName = nodeList.item(0).getTextContent();
	    				webLinkNames.add(itemName);
	    			}
	    		}
	    		else if (nodeName.equals("searchLayouts")) {
	    			// A search layout has no name to key on, so only its serialized XML text is
	    			// kept.
	    			searchLayouts.add(nodeToString(n));
	    		}
	    	}
	    }
		// String natural order is case-sensitive: uppercase letters sort before lowercase, so
		// "Zeta__c" comes before "amount__c".
		Collections.sort(fieldNames);
		Collections.sort(fieldSetNames);
		Collections.sort(recordTypeNames);
		Collections.sort(validationRuleNames);
		Collections.sort(compactLayoutNames);
		Collections.sort(webLinkNames);
		Collections.sort(webLinkNames);
	}
	
	/**
	 * A new identity transformer is built on every call. With no indentation set, whitespace in
	 * the output matches the parsed document.
	 */
	private String nodeToString(Node node) throws TransformerFactoryConfigurationError, TransformerException { 
		StringWriter sw = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}
}
