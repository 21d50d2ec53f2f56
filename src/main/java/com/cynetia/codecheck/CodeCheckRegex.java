package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * CodeCheckRegex: reads file name patterns from regex.xml
 */

public class CodeCheckRegex {
	/**
	 * parseRegex: extract regex from file
	 *
	 * @param    prefix:  comma separated app prefixes, each replacing "PREFIX" in the pattern
	 * @param    ccDir:   the CodeCheck directory (not used)
	 * @param    module:  the type of pattern to look for (the XML node name)
	 *
	 */
     
    public static ArrayList<String> parseRegex(String prefix, String ccDir, String module) throws ParserConfigurationException, SAXException, IOException {

        // regex.xml is read from the directory in the dci_project_files_path environment variable
        ArrayList<String> patterns = new ArrayList<String>();

        File rfile = null;
        String projectFilesPath = System.getenv("dci_project_files_path");
        rfile = new File(projectFilesPath + "/" + "regex.xml");

        DocumentBuilderFactory rdbf = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        rdbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        rdbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        rdbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        rdbf.setExpandEntityReferences(false);
        DocumentBuilder rdb = rdbf.newDocumentBuilder();
        Element rroot  = rdb.parse(rfile).getDocumentElement();
        for (Node n = rroot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element nodeElement = (Element) n;
                if (nodeElement.getNodeName().equals(module)) {
                    NodeList nodeList = nodeElement.getElementsByTagName("pattern");
                    if (nodeList.getLength() != 0) {
                        String pattern = nodeList.item(0).getTextContent();
                        String[] prefixList = prefix.split(",");
                        for (String s : prefixList) {
                            patterns.add(pattern.replace("PREFIX", s));
                        }
                    }
                } // node
            }
        }

        Collections.sort(patterns);

        return patterns;

    }
}
