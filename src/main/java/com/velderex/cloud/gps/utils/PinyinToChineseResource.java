/*
 * Singleton created at class initialisation that loads a properties table from the classpath and
 * maps a key string to one char whose code is stored as hex text.
 */
package com.velderex.cloud.gps.utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PinyinToChineseResource {
	private static final PinyinToChineseResource theInstance = new PinyinToChineseResource();
	
	private Properties prop = null;
	
	private static final String resourceName = "/pinyin_hanyu.txt";
	
	private PinyinToChineseResource() {
		initializeResource();
	}
	
	private void initializeResource() {
		try {
			prop = new Properties();
			BufferedInputStream is = new BufferedInputStream(PinyinToChineseResource.class.getResourceAsStream(resourceName));
			try {
				// On IOException the trace is printed and prop stays usable with whatever entries
				// were read, so lookups miss rather than fail.
				prop.load(is);
			} finally {
				is.close();
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	static public PinyinToChineseResource getInstance() {
		return theInstance;
	}
	
	public char getHanyu(String pinyinStr) {
		String hex = prop.getProperty(pinyinStr);
		if (hex != null) {
			// A stored value "41" becomes char 0x41; a missing key gives char 0, which marks a
			// miss.
			return (char) Integer.parseInt(hex, 16);
		} else {
			return (char) 0;
		}
	}
}
