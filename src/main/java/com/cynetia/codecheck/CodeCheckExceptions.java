/*
 * Reads approved scan exceptions from an Exceptions.xml file in a work directory and offers them
 * in three ways. A static parser collects cxResults entries for one app prefix into a sorted map
 * keyed by query name, file and line. The constructor collects generics entries for that prefix
 * into the exMap field, keyed by type and item. A static printer writes every generics entry, for
 * all apps, to standard output as CSV. Each one reparses the file with external entities and
 * external DTD loading turned off, looks only at the root's direct children, and drops any entry
 * that lacks a required field.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An instance holds only the generics exceptions loaded by its constructor; the two static methods
 * need no instance.
 */
public class CodeCheckExceptions {

    private static final Logger LOGGER = LogManager.getLogger(CodeCheckExceptions.class);

	/* Maps generic exceptions of this app from Exceptions.xml to their approval details:
	 * Key = "type___item"
	 * Value = Map
	 *     key = "justification", "approvedBy" or "expiresYyyyMmDd"
	 *     value = "text"
	 * Only entries with all parameters present are stored. If a key already exists, the new one takes precedence
	 */
    public Map<String, Map<String, String>> exMap = new TreeMap<String, Map<String, String>>();

    /**
     * parseCxExceptions: extract CX exceptions from Exceptions.xml
     *
     * @param    prefix:  App prefix of current project
     * @param    ccDir:  Work directory
     *
     *  Throws exception if can't find/read Exceptions.xml
     *
     */
    public static Map<String, Map<String, String>> parseCxExceptions(String prefix, String ccDir) throws ParserConfigurationException, SAXException, IOException {

        // The file name is fixed. If the file is missing or unreadable, parse throws IOException,
        // and malformed XML throws SAXException; both go to the caller.
        File fileex = new File(ccDir + "/" + "Exceptions.xml");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // setFeature throws ParserConfigurationException if the parser implementation does not
        // recognise a feature, so such a parser fails here instead of parsing with the feature
        // left on.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Element root  = db.parse(fileex).getDocumentElement();

        // A TreeMap keeps keys sorted, and a later cxResults element with the same key replaces
        // the earlier one.
        Map<String, Map<String, String>> exmap = new TreeMap<String, Map<String, String>>();

        // Only direct children of the root are visited, so a cxResults element nested deeper is
        // never matched.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element nodeElement = (Element) n;
                if (nodeElement.getNodeName().equals("cxResults")) {

                    // getElementsByTagName searches all descendants, so item(0) is the first app
                    // element anywhere inside this cxResults, in document order; every field below
                    // is read the same way.
                    NodeList nodeList = nodeElement.getElementsByTagName("app");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    // getTextContent joins the text of all descendants without trimming, so
                    // whitespace around the app name makes the comparison with the prefix fail.
                    String appName = nodeList.item(0).getTextContent();
                    if (!appName.equals(prefix)) { continue; } // ignore this one

                    nodeList = nodeElement.getElementsByTagName("cxQueryName");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String cxQueryName = nodeList.item(0).getTextContent();

                    nodeList = nodeElement.getElementsByTagName("file");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String file = nodeList.item(0).getTextContent();

                    nodeList = nodeElement.getElementsByTagName("line");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String line = nodeList.item(0).getTextContent();

                    // An entry with no column element is skipped without any log message, even
                    // though the key below is built only from query name, file and line.
                    nodeList = nodeElement.getElementsByTagName("column");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String column = nodeList.item(0).getTextContent();

                    // Example: query "Q", file "src/A.cls" and line "12" give the key
                    // "Q___src/A.cls___12".
                    String key = cxQueryName + "___" + file + "___" + line;

                    Map<String, String> thismap = new HashMap<String, String>();

                    nodeList = nodeElement.getElementsByTagName("justification");
                    // When a missing approval field is found, its name and the key are logged at
                    // info level. The partly filled thismap is then thrown away, so only entries
                    // with all three fields reach exmap.
                    if (nodeList.getLength() == 0) {
                        LOGGER.info("Exclusion for " + key + " missing justification");
                        continue;
                    } // ignore this one
                    String justification = nodeList.item(0).getTextContent();
                    thismap.put("justification", justification);

                    nodeList = nodeElement.getElementsByTagName("approvedBy");
                    if (nodeList.getLength() == 0) {
                        LOGGER.info("Exclusion for " + key + " missing approvedBy");
                        continue;
                    } // ignore this one
                    String approvedBy = nodeList.item(0).getTextContent();
                    thismap.put("approvedBy", approvedBy);

                    nodeList = nodeElement.getElementsByTagName("expiresYyyyMmDd");
                    if (nodeList.getLength() == 0) {
                        LOGGER.info("Exclusion for " + key + " missing expiresYyyyMmDd");
                        continue;
                    } // ignore this one
                    String expiresYyyyMmDd = nodeList.item(0).getTextContent();
                    thismap.put("expiresYyyyMmDd", expiresYyyyMmDd);

                    exmap.put(key, thismap);
                } //cxResults
            }
        }

        // If no cxResults element matches the prefix, or none is complete, an empty map is
        // returned rather than null.
        return exmap;
    }

    /**
     * Loads the generics entries for the given prefix into exMap. It uses the same parser settings
     * and skipping rules as parseCxExceptions, but matches generics elements, builds the key from
     * type and item, and also rejects empty values.
     */
    public CodeCheckExceptions(String prefix, String ccDir, String targOrg) throws ParserConfigurationException, SAXException, IOException {

        File fileex = new File(ccDir + "/" + "Exceptions.xml");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Element root  = db.parse(fileex).getDocumentElement();

        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element nodeElement = (Element) n;
                if (nodeElement.getNodeName().equals("generics")) {

                    NodeList nodeList = nodeElement.getElementsByTagName("app");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String app = nodeList.item(0).getTextContent();
                    // Entries for other apps are skipped without logging.
                    if (!app.equals(prefix)) { continue; } // ignore this one

                    nodeList = nodeElement.getElementsByTagName("type");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String type = nodeList.item(0).getTextContent(); 

                    nodeList = nodeElement.getElementsByTagName("item");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String item = nodeList.item(0).getTextContent(); 

                    // Elements that are present but empty are rejected here; without this check a
                    // blank type or item would give a key such as "___item".
                    if (type.isEmpty() || item.isEmpty()) { continue; } // ignore this one

                    // Example: type "ApexClass" and item "MyHandler" give the key
                    // "ApexClass___MyHandler".
                    String key = type + "___" + item;

                    Map<String, String> thismap = new HashMap<String, String>();

                    nodeList = nodeElement.getElementsByTagName("justification");
                    if (nodeList.getLength() == 0) { 
                        LOGGER.info("Exclusion for " + key + " missing justification"); 
                        continue; 
                    } // ignore this one
                    String justification = nodeList.item(0).getTextContent(); 
                    thismap.put("justification", justification);


                    nodeList = nodeElement.getElementsByTagName("approvedBy");
                    if (nodeList.getLength() == 0) {
                        LOGGER.info("Exclusion for " + key + " missing approvedBy");
                        continue;
                    } // ignore this one
                    String approvedBy = nodeList.item(0).getTextContent();
                    thismap.put("approvedBy", approvedBy);

                    nodeList = nodeElement.getElementsByTagName("expiresYyyyMmDd");
                    if (nodeList.getLength() == 0) {
                        LOGGER.info("Exclusion for " + key + " missing expiresYyyyMmDd");
                        continue;
                    } // ignore this one
                    String expiresYyyyMmDd = nodeList.item(0).getTextContent();
                    thismap.put("expiresYyyyMmDd", expiresYyyyMmDd);

                    // Because entries go straight into the field, when a type and item pair
                    // repeats, the values from the last matching element are kept.
                    exMap.put(key, thismap);


                } // generics
            }
        }

        return;
    }

    /**
     * Prints the complete generics entries of every app as quoted CSV on standard output. Parsing
     * failures are thrown just as in the constructor, but entries with missing fields are skipped
     * without logging.
     */
    public static void printGenerics(String ccDir) throws ParserConfigurationException, SAXException, IOException {
        File fileex = new File(ccDir + "/" + "Exceptions.xml");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Element root  = db.parse(fileex).getDocumentElement();
        // The header is printed before the loop, so a file with no complete generics entries still
        // prints this one line.
        System.out.println("App,Type,Item,Justification,ApprovedBy,Expires");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element nodeElement = (Element) n;
                if (nodeElement.getNodeName().equals("generics")) {
                    // line collects the fields in the header's column order: app, type, item,
                    // justification, approvedBy, expiresYyyyMmDd.
                    List<String> line = new ArrayList<String>();
                            
                    NodeList nodeList = nodeElement.getElementsByTagName("app");
                    // There is no prefix filter here, so every app's entries are listed.
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String app = nodeList.item(0).getTextContent();

                    nodeList = nodeElement.getElementsByTagName("type");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String type = nodeList.item(0).getTextContent(); 

                    nodeList = nodeElement.getElementsByTagName("item");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String item = nodeList.item(0).getTextContent(); 

                    // This check matches the constructor, so only entries the constructor could
                    // load are printed.
                    if (type.isEmpty() || item.isEmpty()) { continue; } // ignore this one

                    // App,Type,Item,Justification,ApprovedBy,Expires
                    line.add(app);
                    line.add(type);
                    line.add(item);

                    nodeList = nodeElement.getElementsByTagName("justification");
                    // A missing justification, approvedBy or expiresYyyyMmDd drops the whole row;
                    // the fields already added to line are simply discarded.
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String justification = nodeList.item(0).getTextContent(); 
                    line.add(justification);

                    nodeList = nodeElement.getElementsByTagName("approvedBy");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String approvedBy = nodeList.item(0).getTextContent(); 
                    line.add(approvedBy);

                    nodeList = nodeElement.getElementsByTagName("expiresYyyyMmDd");
                    if (nodeList.getLength() == 0) { continue; } // ignore this one
                    String expiresYyyyMmDd = nodeList.item(0).getTextContent(); 
                    line.add(expiresYyyyMmDd);

                    // CSV escaping: double up quotes inside data
                    // and add quotes around all data elements
                    ArrayList<String> updatedLine = new ArrayList<String>();
                    // Every field is quoted, including empty ones, so each printed row has exactly
                    // six quoted columns.
                    for (String lItem : line) {
                        // Example: the text He said "ok" becomes "He said ""ok""" once the quotes
                        // are doubled and the value is wrapped in quotes.
                        String qq = "\"" + lItem.replace("\"","\"\"") + "\"";
                        updatedLine.add(qq);
                    }
                    // Commas and line breaks inside a field stay within its quotes, so CSV readers
                    // keep the field whole.
                    String lineItem = StringUtils.join(updatedLine, ",");
                    System.out.println(lineItem);

                    } // generics
                } // element
            } // node
        return;
        }
    
}
