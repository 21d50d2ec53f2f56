/*
 * Scans package.xml in the source directory for members written as the * wildcard and returns one
 * message for each one found. It parses the file once and walks the type entries under the root.
 * For each type it checks every members value, and each * adds a warning that names the type.
 * Other members are ignored, and no patterns or exceptions are consulted.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReviewPackageForWildCardChars {

    private final static Logger LOGGER = LogManager.getLogger(ReviewPackage.class);

    /**
     * Only srcDir is read; the returned list is empty when no type in package.xml uses a * member.
     */
    public static List<String> process(String prefix, String srcDir,
                                       String ccDir, String targOrg, String namespacePrefix)
            throws ParserConfigurationException, SAXException, IOException {

        List<String> errorMessages = new ArrayList<String>();

        /* Parse the XML and find package items */
        File pfile = new File(srcDir
                + "/package.xml");
        DocumentBuilderFactory dbfp = DocumentBuilderFactory.newInstance();
        /* Do not resolve external entities or DTDs */
        dbfp.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbfp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder pdb = dbfp.newDocumentBuilder();
        Document pdoc = pdb.parse(pfile);
        Element proot = pdoc.getDocumentElement();
        for (Node n = proot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element nodeElement = (Element) n;
                // The first name found anywhere inside the entry is taken as the type, and entries
                // without one, such as a version element, are skipped.
                NodeList nodeList = nodeElement.getElementsByTagName("name");
                if (nodeList.getLength() == 0) {
                    continue;
                }
                String typeName = nodeList.item(0).getTextContent();
                NodeList members = nodeElement
                        .getElementsByTagName("members");
                for (int i = 0; i < members.getLength(); i++) {
                    Node memberNode = members.item(i);
                    // Only a member whose whole text is exactly * counts, so a name that merely
                    // contains an asterisk is not reported.
                    if (memberNode.getTextContent().equals("*")) {
                        //Log the error messages
                        LOGGER.warn("Wildcard characters are not allowed in member section for "+typeName);
                        errorMessages.add("Wildcard characters are not allowed in member section for "+typeName);
                    }
                }
            }
        }

        // A type that lists * more than once yields one message for each occurrence.
        return errorMessages;
    }
}
