/*
 * Reads and writes single key-value pairs in a Java properties file at a given path. Each set
 * builds a new Properties holding only the new pair and stores it over the file, so earlier keys
 * are not kept. Each get loads the whole file and looks up one key. All exceptions are printed
 * rather than thrown.
 */
package com.prirotor.hunter.push;

import com.prirotor.hunter.update.Api;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 操作Properties文件
 */
public class PropertiesUtil {
	

	/**
	 * 存储
	 * 
	 * @param key
	 * @param value
	 */
	public static void setProperties(String path, String key, String value) {
		Properties prop = new Properties();
		try {
			// Properties.setProperty throws NullPointerException for a null key or value. The
			// catch prints it before the file is opened.
			prop.setProperty(key, value);
			FileOutputStream fos = new FileOutputStream(path);
			prop.store(fos, null);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取
	 * 
	 * @param key
	 * @return
	 */
    public static String getProperties(String path, String key) {
        Properties prop = new Properties();   
        String value = "";
        try {
        	FileInputStream fis = new FileInputStream(path);
        	prop.load(fis);
            fis.close();
        	// A missing key returns "", and a missing or unreadable file also returns "".
        	value = prop.getProperty(key, "");
        } catch(Exception e) {   
            e.printStackTrace();   
        }   
        return value;   
    }
    
    
	/**
	 * 存储键值为Object类型
	 * 
	 * @param key
	 * @param value
	 */
	public static void setPropertiesObj(String path, Object key, Object value) {
		Api.Log("setPropertiesObj:"+value);
		Api.Log("setPropertiesObj-path:"+path);
		Api.Log("setPropertiesObj-key:"+key);
		Properties prop = new Properties();
		try {
			// Properties.store writes each entry as a string, so key and value must be Strings for
			// the store to succeed. Any failure is printed.
			prop.put(key, value);
			FileOutputStream fos = new FileOutputStream(path);
			prop.store(fos, null);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取键值为Object类型
	 * 
	 * @param key
	 * @return
	 */
    public static Object getPropertiesObj(String path, Object key) {
        Properties prop = new Properties();   
        Object value = "";
        try {
        	FileInputStream fis = new FileInputStream(path);
        	prop.load(fis);
            fis.close();
        	// Unlike getProperties, a missing key returns null here. A failed load leaves the
        	// default "".
        	value = prop.get(key);
        } catch(Exception e) {   
            e.printStackTrace();   
        }   
        return value;   
    }
}
