/*
 * Android Handler base class that turns the "receivedString" entry of a message's Bundle into a
 * typed reply object and sends it to exactly one of three abstract callbacks. Text starting with
 * "ERROR" or "connectionfail" becomes an empty reply with its ERROR field set, which goes to
 * onError. Any other text is parsed as JSON, optionally narrowed to the nameReply sub-object, and
 * filled in by MyJSONParser. A non-"0" ERROR then goes to onError, a parsed reply goes to
 * doAction, and a null result goes to onNullReply. The last raw text is kept in received for
 * getReceivedText.
 */
package com.sylaro.ventamovil.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.server.serverObjects.BasicServerReply;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyHandler<T extends BasicServerReply> extends Handler {
	/**
	 * Used both to parse replies and to create empty replies reflectively through newInstance. The
	 * class therefore needs an accessible no-argument constructor, otherwise the error paths log
	 * the failure and no callback is made.
	 */
	Class<T> replyClass;
	String received="", nameReply="";
	
	public MyHandler(Class<T> replyClass, String nameReply) {
		super();
		this.replyClass = replyClass;
		// A null name becomes "", which means the whole JSON object is the reply. It also keeps
		// the isEmpty check in handleMessage from failing.
		this.nameReply = (nameReply==null) ? "" : nameReply;
	}
	
	/**
    * Evita el truncado de los mensajes largos en el log, partiéndolos en trozos de 4000 caracteres.
    */
			public static void truncateLog (String tag, String msg) {
				// Example: a 9500-character message gives chunkCount 2 and logs [0,4000),
				// [4000,8000) and [8000,9500). For an exact multiple such as 8000, the last pass
				// logs an empty chunk. Messages of 4000 characters or fewer are written in a
				// single Log.i call.
				final int maxLogStringLength=4000;
		        if(msg.length() > maxLogStringLength){
		            Log.v (tag, "sb.length = " + msg.length ());
		            int chunkCount = msg.length() / maxLogStringLength;     // integer division 
		            for(int i = 0; i <= chunkCount; i++){
		                int max = maxLogStringLength * (i + 1);
		                if(max >= msg.length ()){
		                    Log.v (tag, "chunk " + i + " of " + chunkCount + ":" + msg.substring (maxLogStringLength * i));
		                } else{
		                    Log.v (tag, "chunk " + i + " of " + chunkCount + ":" + msg.substring (maxLogStringLength * i, max));
		                }
		            }

		        } else {
		            Log.i (tag, msg);
		        }
		    }

	
	/**
	 * Trimmed reply text, "ERROR" if the bundle had none, or empty before any message.
	 */
	public String getReceivedText () {
        return received;
    }
	
	@Override
	public void handleMessage(Message msg) {
		Bundle response = msg.getData();
		String receivedString = response.getString("receivedString");
		truncateLog("VentaMovil","MyHandler receivedString: "+receivedString);
		// A missing entry is turned into "ERROR", so it takes the error branch instead of reaching
		// the JSON parser.
		this.received=(receivedString!=null)?receivedString.trim():"ERROR";
		if (received.startsWith("ERROR")||received.startsWith("connectionfail")) {
			Log.w("VentaMovil","MyHandler.handlemessage ERROR: "+received);
			try {
				T reply = replyClass.newInstance();
				// Server text that starts with "ERROR" is passed on unchanged. A connection
				// failure is replaced with a generic message for the user.
				reply.ERROR = received.startsWith("ERROR")?received:"Error interno del servidor. Si el problema persiste, póngase en contacto con el servicio técnico.";
				onError(reply);
			} catch (InstantiationException e) {
				Log.e("VentaMovil","MyHandler.handlemessage error InstantiationException"+e.getMessage());
				NicePrinting.printStackTraceToLog("MyHandler", e);
			} catch (IllegalAccessException e) {
				Log.e("VentaMovil","MyHandler.handlemessage error IllegalAccessException"+e.getMessage());
				NicePrinting.printStackTraceToLog("MyHandler", e);
			} catch (Exception e) {
				Log.e("VentaMovil","MyHandler.handlemessage error general exception "+e.getMessage());
				NicePrinting.printStackTraceToLog("MyHandler", e);
			}
		} else {
			try {
				// parseamos la respuesta recibida como JSON
				JSONObject JsonData;
					
					// Sets MyJSONParser's static privacy level before every parse. Its effect lies
					// in that class.
					MyJSONParser.setPrivacyLevel(2);
					JsonData 				= new JSONObject(receivedString);

					// If the named key is missing, getJSONObject throws JSONException, which
					// reports a generic bad-response error through onError.
					JSONObject JObjReply 	= nameReply.isEmpty()?JsonData:JsonData.getJSONObject(nameReply);
	        
				T reply = MyJSONParser.populateObjectFromJSON(replyClass, JObjReply);
				
				if (reply!=null) {
					
					// Only a null ERROR or "0" counts as success. Any other value, including an
					// empty string, goes to onError with the populated reply.
					if (reply.ERROR != null && !reply.ERROR.equalsIgnoreCase("0")) {
                        Log.e("MyHandler","Error "+reply.ERROR);
                        onError(reply);
					} else doAction(reply);
				} else {
                    Log.e("MyHandler","Objeto parseado nulo! :(");
                    onNullReply();
                }

			} catch (JSONException e) {
				// doAction also declares JSONException, so a JSON failure inside the subclass's
				// success handling lands here too and becomes an onError call.
				Log.e("MyHandler","Error parseando JSON "+e.getMessage());
				try {
                        T reply = replyClass.newInstance();
                        reply.ERROR = "Error interno del servidor, respuesta incorrecta. Si el problema persiste, póngase en contacto con el servicio técnico.";
                        onError(reply);
                    } catch (InstantiationException e2) {
                        Log.e("VentaMovil","MyHandler.handlemessage error InstantiationException"+e.getMessage());
                        NicePrinting.printStackTraceToLog("MyHandler", e2);
                    } catch (IllegalAccessException e2) {
                        Log.e("VentaMovil","MyHandler.handlemessage error IllegalAccessException"+e.getMessage());
                        NicePrinting.printStackTraceToLog("MyHandler", e2);
                    } catch (Exception e2) {
                        Log.e("VentaMovil","MyHandler.handlemessage error general exception "+e.getMessage());
                        NicePrinting.printStackTraceToLog("MyHandler", e2);
                    }
			} catch (IllegalStateException e) {
                // IllegalStateException and NullPointerException, from parsing or from doAction,
                // are only logged. No callback runs, so the subclass gets no further notice.
                Log.w("MyHandler","Ventana movida IllegalStateException: "+e.getMessage());
            }

            catch (NullPointerException e) {
                Log.w("MyHandler","Ventana movida NullPointerException: "+e.getMessage());
                NicePrinting.printStackTraceToLog("MyHandler", e);

            }
		}
	}
	
	/**
	 * Runs on the handler's thread with a reply whose ERROR is null or "0". The declared
	 * exceptions are caught in handleMessage.
	 */
	public abstract void doAction(T reply) throws IllegalStateException, JSONException,NullPointerException ;
	public abstract void onError(T error);
	public abstract void onNullReply();
	
}
