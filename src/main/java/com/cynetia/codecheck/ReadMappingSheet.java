package com.cynetia.codecheck;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * ReadMappingSheet: reads TestClassMapping.csv beside srcDir (in the folder that holds src), a header row, then per row an Apex class
 * or trigger name and, in the second column, the comma separated names of its test classes.
 */
public class ReadMappingSheet {

	private static final Logger LOGGER = LogManager.getLogger(ReadMappingSheet.class);

	public static Map<String,String> setMapData(String srcDir) throws IOException {
		Map<String,String> mapData = new HashMap<String,String>();
		File sheet = new File(new File(srcDir).getAbsoluteFile().getParentFile(), "TestClassMapping.csv");
		if (!sheet.exists()) {
			LOGGER.info("No test class mapping sheet TestClassMapping.csv beside source");
			return mapData;
		}
		try (CSVReader reader = new CSVReader(new FileReader(sheet))) {
			List<String[]> items = reader.readAll();
			for (int i = 1; i < items.size(); i++) {
				String[] item = items.get(i);
				if (item.length > 1) {
					mapData.put(item[0].trim(), item[1]);
				}
			}
		} catch (CsvException e) {
			throw new IOException(e);
		}
		return mapData;
	}
}
