/*
 * Turns a server reply string delivered in a Message into a typed reply object and routes it to
 * one of three subclass callbacks. handleMessage reads the text from the Bundle key named by
 * MyHandler.MessageIds.receivedString and rejects empty or "Error "-prefixed text. It parses the
 * rest as JSON and fills replyClass through MyJSONParser. It then calls doAction when the reply's
 * error field is 0, onError otherwise, and onNullReply for every failure.
 */
package com.sylaro.servercomm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyHandlerG<T extends BaseReply> extends Handler {
	/**
	 * getTag runs during field initialization, before any subclass constructor body, so an
	 * override must not depend on subclass fields.
	 */
	String TAG = getTag();
	
	private String nameReply;
	/**
	 * Raw text of the last message, stored before the null-to-empty replacement, so
	 * getReceivedText can return null.
	 */
	private String received;
	/**
	 * If loaded from cache, just passes directly as if it was a json result
	 */
	private boolean loadingFromMemory = false;
	
	private boolean isJSON = false;
	
	final Class<T> replyClass;
	
	public MyHandlerG(Class<T> replyClass) {
		this.replyClass = replyClass;
	}
	
	public String getReceivedText() {
		return received;
	}

	public void handleMessage(Message msg) {
		Bundle b = msg.getData(); 
		
		String recibido = b.getString(MyHandler.MessageIds.receivedString.toString());

		
		NicePrinting.truncateLog(TAG, "receivedString: " + recibido);
		
		received = recibido; 
		
		if (recibido == null) recibido = "";
		
		if (recibido.length() == 0 || recibido.startsWith("Error ")) { // Control de error antes de pasar a JSON
			
			Log.e(TAG, "Problema recibiendo: " + recibido);
			onNullReply();
			
		} else { 
			 // IllegalStateException and NullPointerException thrown by doAction or onError are
			 // caught below too, so onNullReply can run after one of those callbacks has already
			 // partly run.
			 try {
				 
				MyJSONParser.setPrivacyLevel(0);
				MyJSONParser.DEBUG = false;
				
				JSONObject json = new JSONObject(recibido);
				JSONObject object;
				
				// With no nameReply the top-level object is the reply; otherwise getJSONObject
				// pulls the nested object and throws JSONException if that key is missing, which
				// ends in onNullReply.
				if (nameReply == null || nameReply.length() == 0) object = json;
				else object = json.getJSONObject(nameReply);
				
				
				T reply = MyJSONParser.populateObjectFromJSON(replyClass, object);
				
				if(reply != null) {
			    	
					// Any nonzero code, positive or negative, counts as a server-reported failure.
					if(reply.error != 0) {
			    			
			    		Log.e(TAG, "Handler Error " + reply.error + ": " + reply.errorDesc);
			    		
			    		onError(reply);
			    		
			    	} else {
			    		Log.e(TAG, "Todo ok: doAction");
			    		
			    		doAction(reply);
			    		
			    	}
			    	
			    } else {
			    	Log.e(TAG, "Objeto parseado nulo! :(");
			    	onNullReply();
			    }
			     
			} catch (JSONException e) {
				 Log.e(TAG, "Error convertiendo a JSON. " + e.getMessage());
				 onNullReply();
			} catch (IllegalStateException e) {
				 Log.w(TAG, "Ventana movida IllegalStateException: " + e.getMessage());
				 onNullReply();
			} catch (NullPointerException e) {
				Log.w(TAG, "Ventana movida NullPointerException: " + e.getMessage());
				e.printStackTrace();
				onNullReply();
			}
		}
	}
	
	/**
	 * Reply action
	 * @param reply Object with reply
	 * @throws IllegalStateException
	 * @throws JSONException
	 * @throws NullPointerException
	 */
	public abstract void doAction(T reply) throws IllegalStateException, JSONException, NullPointerException; 
	/**
	 * Reply error action 
	 * @param reply Object with reply (error codes inside)
	 */
	public abstract void onError(T reply); 
	/**
	 * Null reply or error on receive
	 * 
	 */
	public abstract void onNullReply(); 
	
	/** 
	 * 
	 * @param b Whether or not is loading from memory
	 */
	public void setLoadingFromMemory(boolean b) {
		loadingFromMemory = b;
		
		// Loading from memory also marks the text as JSON; a later setIsJSON call can still change
		// isJSON on its own.
		setIsJSON(b);
	}
	

	/**
	 * @param b Whether or not the received text is JSON
	 */
	public void setIsJSON(boolean b) {
		isJSON = b;
	}
	
	public boolean getLoadingFromMemory() {
		return loadingFromMemory;
	}
	public static class VoidHandlerG extends MyHandlerG<BaseReply> {
		
		public VoidHandlerG() {
			// The default reply type is the base class, so the reply is parsed only as a
			// BaseReply.
			this(BaseReply.class);
		}
		
		public VoidHandlerG(Class replyClass) {
			super(replyClass);
		}
 
		public void doAction(BaseReply reply) throws IllegalStateException, JSONException, NullPointerException
		{
			Log.i(getTag(), "doAction VoidHandlerG" + (reply == null ? "ini null" : reply));
		}

		public void onError(BaseReply reply)
		{
		}

		public void onNullReply()
		{
			Log.e(getTag(), "Error null reply VoidHandlerG.");
		}
	}
	public String getTag() {
		return "MyHandlerG";
	}

	public void addOneTimeHandler(Handler oneTimeHandler) {
		
	}

}
