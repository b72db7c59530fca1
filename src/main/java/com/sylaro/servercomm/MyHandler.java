package com.sylaro.servercomm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a server reply string from a Message Bundle into T and routes it to exactly one of
 * doAction, onError or onNullReply.
 */
public abstract class MyHandler<T extends BasicServerReply> extends Handler {

	/** 
	 * Define message ids
	 */
	public enum MessageIds {
		receivedString, 
		fromSharedMemory;
	}
	
	/** 
	 * Log tag
	 */
	public static String TAG = "MyHandler";
	/**
	 * Contains text received from server
	 */
	String received = "";
	/**
	 * Whether or not text received from server in this call or shared memory
	 */
	private boolean fromMemory = false;
	
	public boolean isFromMemory() {
		return fromMemory;
	}

	/**
	 * Objet that implements this interface can be added to MyHandler to be recovered when server call fails 
	 */
	public interface Reenviable extends Parcelable {
	}
	
	/**
	 * To recover the call after fail
	 */
	protected Reenviable sentArguments;
	
	/** 
	 * Name of the enclosing JSON object of the reply (empty if there is none)
	 */
	protected String nameReply;

	/**
	 * Returns this so the call can be chained right after the constructor.
	 */
	public MyHandler<T> addArgument(Reenviable arguments) {
		
		sentArguments = arguments;
		return this;
		
	}
	
	/**
	 * Return text received from server
	 */
	public String getReceivedText() {
		return received;
	}
	
	
	/**
	 * Class of expected reply
	 */
	private Class<T> replyClass;

	/**
	 * Constructor: reply class and the name and JSON object
	 * @param replyClass Class of reply
	 * @param nameReplyClass Name of JSON object (if there is enclosing object)
	 */
	public  MyHandler(Class<T> replyClass, String nameReplyClass) {
		
		this.replyClass = replyClass;
		// A null name becomes empty, so handleMessage can call length() on nameReply without a
		// null check.
		nameReply = nameReplyClass == null? "" : nameReplyClass;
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

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData(); 
		
		String recibido = b.getString(MessageIds.receivedString.toString());

		// A missing flag means the text came from the server in this call, not from shared memory.
		fromMemory = b.containsKey(MessageIds.fromSharedMemory.toString()) ? b.getBoolean(MessageIds.fromSharedMemory.toString()) : false;

		NicePrinting.truncateLog(TAG, "receivedString (fromMemory: " + fromMemory + ") : " + recibido);
		
		// The raw value is kept, null included, before it is turned into an empty string for the
		// checks below.
		received = recibido; 
		
		if (recibido == null) recibido = "";
		
		// Empty text, or text starting with "Error ", is treated as a failed receive and never
		// reaches the JSON parser.
		if (recibido.length() == 0 || recibido.startsWith("Error ")) { // Control de error antes de pasar a JSON
			
			Log.e(TAG, "Problema recibiendo: " + recibido);
			onNullReply();
			
		} else { 
			 try {
				 
				MyJSONParser.setPrivacyLevel(0);
				MyJSONParser.DEBUG = false;
				
				JSONObject json = new JSONObject(recibido);
				JSONObject object;
				
				// An empty nameReply means the reply fields are at the top level. Otherwise
				// getJSONObject throws JSONException when the key is absent, which ends in
				// onNullReply.
				if (nameReply.length() == 0) object = json;
				else object = json.getJSONObject(nameReply);
				
				
				T reply = MyJSONParser.populateObjectFromJSON(replyClass, object);
				
				if(reply != null) {
			    	
					// A null or empty cod counts as success, as does "OK" in any letter case. Any
					// other value goes to onError.
					if (reply.cod != null && reply.cod.length() != 0 && ! reply.cod.equalsIgnoreCase("OK")) {
			    			
			    		Log.e(TAG, "Handler Error " + reply.cod);
			    		
			    		onError(reply);
			    		
			    	} else {
			    		Log.e(TAG, "Todo ok: doAction");
			    		
			    		// If doAction throws JSONException, IllegalStateException or
			    		// NullPointerException, the catches below also call onNullReply after it.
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
	
	public static class VoidReply extends BasicServerReply {
		
	}
	
	public static class VoidHandler extends MyHandler<VoidReply> {
		
		String tagName;
		
		public VoidHandler(Class<VoidReply> replyClass, String nameReplyClass) {
			super(replyClass, nameReplyClass);
		}

		/**
		 * The argument is used only as a log label. The reply is always read from the top level.
		 */
		public VoidHandler(String nameReplyClass) {
			this(VoidReply.class, "");
			tagName = nameReplyClass;
		}
		
		/**
		 * Checks a plain string reply for the OK value
		 * @param msg Text received from server
		 */
		public void handleMessage(String msg) {

			NicePrinting.truncateLog("VoidHanlder " + tagName + " ", " receivedString: " + msg);

			if (msg != null && msg.contains("<string>OK</string>")) {
				System.out.println("VoidHanlder enviado correctamente al servidor: " + tagName);
			} else {
				System.out.println("VoidHanlder error envio: " + tagName);
			}
		}

		public void doAction(VoidReply reply) throws IllegalStateException, JSONException, NullPointerException {
			System.out.println("VoidHanlder action ok " + tagName);

		}

		public void onError(VoidReply reply) {

			System.out.println("VoidHanlder error reply " + tagName);
		}
		
		public void onNullReply() {

			System.out.println("VoidHanlder null reply " + tagName);
		}


	}
	
}
