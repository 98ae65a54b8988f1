/*
 * Java-serialization helpers that store push message ids in a file as a map whose single key "Id"
 * holds a list of Integer. The write helpers build that map and pass it to writeExtraObject, which
 * replaces the file's contents. readExtraObject returns the deserialized object, or null when
 * reading fails, and the caller must cast it.
 */
package com.prirotor.hunter.push;

import com.prirotor.hunter.update.Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectSerializable implements Serializable  {
	private static final long serialVersionUID = 1L;

	// 保存对象到扩展缓存
    public static void writeExtraObject(File file,Object obj) {
        // Opening the FileOutputStream truncates the file, so each write replaces what was stored.
        // Errors are printed, and the file may then be left empty.
        try (FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从扩展缓存读取对象
    public static Object readExtraObject(File file) {
    	// Stays null if the file is missing or unreadable, or if a stored class cannot be loaded.
    	Object readObj = null;
        try (FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis)) {
            readObj = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readObj;
    }
    
    /**
     *  把推送的单个消息id序列化写入文件。
     * @param id
     * @param file
     */
    public static void writeExtraIdObject(final Integer id,File file){
    	// The file ends up holding only this one id, and any ids stored earlier are lost.
    	List<Integer> idlist = new ArrayList<Integer>();
        idlist.add(id);
        Api.Log("showMsg-idlist:"+idlist.toString());
        Map<String, List<Integer>> idMap = new HashMap<String, List<Integer>>(); 
        idMap.put("Id", idlist);
       ObjectSerializable.writeExtraObject(file, idMap);
    }
    
    /**
     * 把id追加到已有的id列表中，再序列化写入文件
     * @param value
     * @param id
     * @param file
     */
    public static void writeExtraIdObjectWithValue(List<Integer> value,Integer id, File file){
    	// A null list starts a new one-element list. Otherwise id is appended to the caller's own
    	// list, so the caller sees the change. Example: value [3, 7] and id 9 store {"Id": [3, 7,
    	// 9]}.
    	if (value == null || value.equals("")) {
    		List<Integer> idlist = new ArrayList<Integer>();
            idlist.add(id);
            Api.Log("showMsg-idlist2:"+idlist.toString());
            Map<String, List<Integer>> idMap = new HashMap<String, List<Integer>>(); 
            idMap.put("Id", idlist);
            ObjectSerializable.writeExtraObject(file, idMap);
    	}else {
        	value.add(id);	
        	Api.Log("showMsg-value:"+value.toString());
        	Map<String, List<Integer>> idMap = new HashMap<String, List<Integer>>(); 
	    	idMap.put("Id", value);
	       ObjectSerializable.writeExtraObject(file, idMap);
    	}
    }

}
