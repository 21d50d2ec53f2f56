/*
 * Reads a JUnit.xml file from a results folder and returns the classname attribute of each
 * top-level testcase element that holds a failure. The parser is set not to load external entities
 * or DTDs. A missing file or a parse error gives an empty list rather than an exception, so
 * callers cannot tell those cases apart from a run with no failures.
 */
package com.cynetia.codecheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReadProvarTestResults {

  private static final Logger LOGGER = LogManager.getLogger(CodeCheckExceptions.class);

  // Map containing exclusion data from external file
  public Map<String, Map<String, String>> exMap =  new TreeMap<String, Map<String, String>>();

  /**
   * provarPath names the folder, not the file; the file name JUnit.xml is appended to it.
   */
  public static List<String> parseProvarExceptions(String provarPath) {

    // Read the JUnit.xml results file in the given folder
    File fileex = new File(provarPath+"/JUnit.xml");
    List<String> testCaseList = new ArrayList<String>();

    if(!fileex.exists()){
      // No results file - return an empty list
      LOGGER.info("Profile Junit file is not found");
      return testCaseList;
    }
    DocumentBuilder db = null;
    Element root = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      db = dbf.newDocumentBuilder();
      root = db.parse(fileex).getDocumentElement();
    } catch (ParserConfigurationException | SAXException | IOException e) {
      e.printStackTrace();
    }
    // root is still null here only when parsing threw, since the catch above just prints the stack
    // trace and carries on.
    if (root == null) {
      return testCaseList;
    }
    // Collect the class names of test cases that have a failure element
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {

      // Only direct children of the root are walked, so testcase elements nested deeper, for
      // example inside a testsuite child, are not seen.
      if (n instanceof Element) {
        Element nodeElement = (Element) n;
        if(nodeElement.getNodeName().equals("testcase")) {
          NodeList nodeList = nodeElement.getElementsByTagName("failure");
          // getElementsByTagName searches all descendants, so a failure at any depth counts. Only
          // the first one is looked at, so each failing testcase adds its classname once however
          // many failures it has. Two failing testcases with the same classname add it twice.
          if(nodeList.getLength()!= 0) {
            Node failureNode = nodeList.item(0);
            if(failureNode.getNodeType()== Node.ELEMENT_NODE) {
              testCaseList.add(nodeElement.getAttribute("classname"));        
            }
          }       
        }
      }
    }
    System.out.println("Test Case Name "+ testCaseList);    
    return testCaseList;
  }
  public static void main(String[] args) {
    ReadProvarTestResults rp=new ReadProvarTestResults();
    List<String> test = rp.parseProvarExceptions("C:\\Users\\testuser\\Desktop");
  }  
}
