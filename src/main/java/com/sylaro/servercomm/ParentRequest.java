/*
 * Base for request objects: getJson serializes the subclass's fields through MyJSONParser,
 * returning the literal "error" if that throws, and getUrlMethod derives the endpoint name from
 * the class name.
 */
package com.sylaro.servercomm;

import android.util.Log;

import com.sylaro.utils.MyJSONParser;

import org.json.JSONObject;

public abstract class ParentRequest {

	public static String TAG = "ParentRequest";

	public String getJson() {
		
		
		Log.i(TAG, "ParentRequest.getJSON " + this.getClass().getSimpleName());
		
		JSONObject jsonObject;
		try {
			jsonObject = MyJSONParser.parseObjectToJSONClass(this);
			
			return jsonObject.toString();
		} catch (Exception e) {
			Log.e(TAG, "ParentRequest.getJSON " + this.getClass().getSimpleName() + " error " + e + ": " + e.getMessage());
			e.printStackTrace();
			return "error";
		}

	}

	public String getUrlMethod() {

		// Only the first letter is lower-cased, e.g. LoginRequest gives loginRequest; an anonymous
		// subclass has an empty simple name, so substring throws.
		String classname = this.getClass().getSimpleName();
		String firstLetter = classname.substring(0, 1);
		return firstLetter.toLowerCase() + classname.substring(1);
	}	
	



}
