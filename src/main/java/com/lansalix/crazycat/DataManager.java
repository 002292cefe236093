/*
 * Reads a JSON file from the app's private files directory and returns the value at a dotted key
 * path. It returns an empty string when the file is missing, can't be read, or isn't valid JSON.
 */
package com.lansalix.crazycat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	
	public static Object load(String filename,String key){
		// A name without the .dat suffix gets it added, so "save" and "save.dat" open the same
		// file.
		if(!filename.endsWith(".dat"))
		{
			filename = filename+".dat";
		}
		int len = 1024;
		byte[] buffer = new byte[len];
		String path = CrazyCat.s_instance.getFilesDir().getPath();
		try {
			File file = new File(path,filename);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads in 1024-byte chunks until end of stream, building the whole file in memory.
			int nrb = fis.read(buffer,0,len);
			while(nrb != -1 ){
				baos.write(buffer,0,nrb);
				nrb = fis.read(buffer,0,len);
			}
			buffer = baos.toByteArray();
			fis.close();
			// key 以 "." 分隔，逐层取值；空 key 返回整个对象
			String[] keys = key.split("\\.");
			int deeps = keys.length;
			// An empty key splits into one empty segment, and depth 0 returns the root JSONObject.
			if(keys[0].equals("")){
				deeps = 0;
			}
			String str = new String(buffer);
			Object value = new JSONObject(str);
			for (int i = 0; i < deeps; i++) {
				
				// For example, key "player.level" fetches "player" and then "level"; each segment
				// except the last must name a nested object for the cast to work.
				value = ((JSONObject)value).get(keys[i]);
			}
			System.out.println("data is "+str);
			return value;
			
		} catch (FileNotFoundException e) {
			System.out.println("[ERROR] file: "+filename+" not found under data^2 /files folder.");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception, including a missing key, which raises
		// JSONException.
		return "";
	}

}
