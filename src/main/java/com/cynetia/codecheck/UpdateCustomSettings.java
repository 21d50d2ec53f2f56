/*
 * Reads every entry of a directory as a CSV file and pushes its rows to Salesforce. Each file's
 * name without its extension is used as the object name, and its first row lists the field names.
 * For each file the code logs in with SoapRest and queries the existing records. Rows whose first
 * cell matches an existing record's Name become PATCH entries. All other rows become insert
 * entries, and the two sets are sent by separate calls.
 */
package com.cynetia.codecheck;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UpdateCustomSettings {

	private static final Logger LOGGER = LogManager.getLogger(UpdateCustomSettings.class);
	/**
	 * Returns 0 when there is no path or the directory can't be listed. Returns 1 at once if a
	 * login fails, leaving later files unprocessed. Returns 1 at the end if any file could not be
	 * queried or threw.
	 */
	public static int updateCustomSettings(String userName, String password, String filePath){
		JSONArray insertJSONArray = new JSONArray();
		JSONArray updateJSONArray = new JSONArray();
		int returncode = 0;
		if(filePath == null ){
			LOGGER.info("Custom Settings file Path is Empty!!");
			return 0;
		}
		File fileDirectory = new File(filePath);
		// listFiles gives null when the path is not a readable directory; every listed entry,
		// subdirectories included, is read as CSV.
		File[] csvFiles = fileDirectory.listFiles();
		if(csvFiles == null ){
			LOGGER.info("There are no files to process");
			return 0;
		}
		LOGGER.info("Logging into Salesforce...");
		for(File csvFile : csvFiles){
			try{
			// A fresh login is made for each file.
			SoapRest sr = new SoapRest(userName,password);
			if (!sr.loggedIn) {
				LOGGER.fatal("Error logging in - quitting");
				return 1;
			}
			LOGGER.info("Salesforce Login Success");
			// For example, "Rates.csv" becomes the object name "Rates", used in the query and in
			// the REST URLs.
			String csvFileName=FilenameUtils.removeExtension(csvFile.getName());
			LOGGER.info("Processing Custom setting "+csvFileName);
			List<String[]> items;
			try (CSVReader reader = new CSVReader(new FileReader(csvFile))) {
				items = reader.readAll();
			}
			// An empty file throws here, and the outer catch sets the result to 1.
			String[] header = items.get(0);
			String headerString =StringUtils.join(header,',');
			LOGGER.info("Header Fields "+headerString);
			// A header of Name,Value gives "Select Id,Name,Value from Rates".
			String query="Select Id,"+headerString+" from "+csvFileName;
			LOGGER.info("query:::"+query);
			JSONObject json = null;
			try {
				 json= sr.restQuery(query);
			} catch (Exception e1) {
				
				e1.printStackTrace();
			}
			System.out.println("json::"+json);
			// Without the org's records, every row would be inserted again
			if(json==null){
				returncode = 1;
				continue;
			}
			// Reset for each file so rows from the previous file are not sent again.
			insertJSONArray = new JSONArray();
			updateJSONArray = new JSONArray();
			Map<String,String> nameMap = new HashMap<String,String>();
			if(json!=null){
				JSONArray jsonArr = (JSONArray)json.get("records");
				Iterator<JSONObject> jsonIterator = jsonArr.iterator();
				while(jsonIterator.hasNext()){
					JSONObject obj = jsonIterator.next();
					// Maps Name to Id; if two records share a Name, the last one wins.
					nameMap.put(obj.get("Name").toString(), obj.get("Id").toString());
				}
			}
			Map<String,String> dataMap = new HashMap<String,String>();
			// Skips the header row. Cells are paired with header fields by position.
			for(String[] item : items.subList(1, items.size())){
				JSONObject jsonObj = new JSONObject();
				for(int k=0;k<item.length;k++){
					System.out.println("item::"+item[k]+":::"+header[k]);
					jsonObj.put(header[k], item[k]);
                }
				// Existing records (matched by Name) are patched, the rest inserted
				if(nameMap.keySet().contains(item[0])){
					JSONObject obj = new JSONObject();
					obj.put("method", "PATCH");
					obj.put("url", "v37.0/sobjects/"+csvFileName+"/"+nameMap.get(item[0]));
					obj.put("richInput", jsonObj);
					updateJSONArray.add(obj);
				}else{
					JSONObject obj = new JSONObject();
					obj.put("type", csvFileName);
					// The row's Name value serves as the reference id of the inserted record.
					obj.put("referenceId",jsonObj.get("Name"));
					jsonObj.put("attributes", obj);
					insertJSONArray.add(jsonObj);
				}
			}
			LOGGER.info("insert JSON::"+insertJSONArray);
			LOGGER.info("update JSON:::"+updateJSONArray);
			sr.restInsertRecords(csvFileName,insertJSONArray);
			// Only the update result is inspected; 0 is logged as success.
			int value = sr.restUpdateRecords(csvFileName,updateJSONArray);
			if(value == 0){
				LOGGER.info("Updated Successfully");
			}
			
		}catch(Exception e){
			e.printStackTrace();
			returncode = 1;
		}
	}
		return returncode;
		
	}
	
	/**
	 * Runs the sync against a directory named "test", resolved from the working directory.
	 */
	public static void main(String[] args){
		UpdateCustomSettings ucs = new UpdateCustomSettings();
		ucs.updateCustomSettings("user@company.example", "PASSWORD", "test");
	}
	
	
}
