package com.sylaro.ventamovil.server;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.sylaro.security.AESCrypt;
import com.sylaro.ventamovil.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapUrlRequest
{
	// si la configuración lo pide, los parámetros y las respuestas van cifrados con AES
	private final boolean CIFRA = SplashActivity.getCONFIGURACION().getCifrado();
	private final String server = SplashActivity.getCONFIGURACION().getServer();
	private static final AESCrypt aes = AESCrypt.getAes("AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");

	private ArrayList<Pair<String, String>> parameters;

	private Handler handlerSoapRequest;

	private final String methodName;
	private final String xmlNameSpace;

	public SoapUrlRequest(Handler handler)
	{
		this.methodName = "Llamada";
		this.xmlNameSpace = "http://tempuri.org/";

		this.handlerSoapRequest = handler;
	}

	private ArrayList<Pair<String, String>> getParameters()
	{
		if (parameters == null)
			parameters = new ArrayList<Pair<String, String>>();

		return parameters;
	}

	private String soapAction()
	{
		return xmlNameSpace.concat(methodName);     // This builds the complete action for requesting an XML Web Service
	}

	private String soapMessage()
	{
		String message = "";

		message = message.concat("<?xml version='1.0'?>\r\n" +
									"<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\r\n" +
									"<SOAP-ENV:Body>\r\n " +
									"<Llamada xmlns=\"http://tempuri.org/\">\r\n");

		String parameterName, parameterValue;
		for (Pair<String, String> parameter : parameters)
		{
			parameterName = parameter.first;
			parameterValue = parameter.second;

			if( CIFRA )
			{
				try
				{
					// AQUÍ SOLO CIFRAR EL PARAMETRO
					Log.i("VentaMovil", parameterValue );
					parameterValue = aes.getIvString() + "*" + aes.encrypt( parameterValue );
				}
				catch(Exception e)
				{
					Log.i("VentaMovil", "Error cifrando llamada: " + e.getMessage() );
				}
			}

			message = message.concat(
					"<" + parameterName + ">" +
							getSoapCompatible(parameterValue) +
							"</" + parameterName + ">\r\n");
		}

		message = message.concat("</Llamada>\r\n" + "</SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n");

		Log.i("VentaMovil", message);

		return message;
	}

	private void addParameterWithName(String name, String[] listOfValues)
	{
		// si se añaden varios códigos de estación los separamos con punto y coma
		int length = listOfValues.length;
		String value = "";
		for (int i = 0; i < length; i++)
		{
			value += listOfValues[i] + ";";
		}

		getParameters().add(Pair.create(name, value));
	}

	private void errorOcurred(Exception e)
	{
		Log.e("VentaMovil", "HORROR SoapUrlRequest.errorOcurred() " + e.getClass().getSimpleName() + ": " + e.getMessage());

		enableButtons();

		if(handlerSoapRequest != null)
		{
			handlerSoapRequest("ERROR: El servidor está experimentando problemas. Inténtelo de nuevo más tarde");
		}
	}

	private void handlerSoapRequest(String message)
	{
		Bundle bundle = new Bundle();
		if(message == null || message.isEmpty())
			message = "";
		if(!message.startsWith("ERROR") && CIFRA)
		{
			try
			{
				// Cuimar d'extreure el 'IV' de la resposta del sever
				if( message.contains("*") )
					message = message.substring( message.indexOf("*") + 1 );

				message = aes.decrypt(message);
			}
			catch (Exception e)
			{
				Log.e("VentaMovil", "Error descifrando respuesta: " + e.getMessage() );
			}
		}

		bundle.putString("receivedString", message);

		Message msg = new Message();
		msg.setData(bundle);

		handlerSoapRequest.sendMessage(msg);
	}

	protected void sendAsynchronousSoapRequest(String parameterName, String[] parameterValues)
	{
		addParameterWithName(parameterName, parameterValues);

		Log.i("VentaMovil", "send asyn");
		new AsyncTask<String, Object, Object>()
		{
			@Override
			protected Object doInBackground(String... params)
			{
				Log.i("VentaMovil", "do in background");

				// un fallo ya se ha comunicado con errorOcurred: no se envía nada más
				String reply = sendSoapRequest();
				if (reply != null)
					handlerSoapRequest(reply);
				return null;
			}

			private String sendSoapRequest()
			{
				InputStream inputStream = null;
				ArrayList<Byte> data = null;

				try
				{
					URL url = new URL(server);

					Log.i("VentaMovil", "conectando a " + server);
					Log.i("VentaMovil", "IP Server: " + InetAddress.getByName ( new URL ( server ).getHost() ).getHostAddress() );

					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					// Indicamos que queremos enviar datos de salida al servicio web
					connection.setDoOutput(true);

					// Indicamos que queremos recibir o leer datos del servicio web
					connection.setDoInput(true);

					// Establecemos el metodo a ser utilizado para enviar datos al servicio web
					connection.setRequestMethod("POST");

					// le decimos que le paso texto xml y la codificacion utf8
					connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

					// con esto le decimos al servidor que hacer con la entrada
					// para este caso le decimos que es una entrada de soap
					connection.setRequestProperty("SoapAction", soapAction());

					// tiempo maximo de espera
					connection.setConnectTimeout(10000);

					// conectamos
					connection.connect();

					PrintWriter pw = new PrintWriter(connection.getOutputStream());
					pw.write(soapMessage());

					pw.flush();
					pw.close();

					inputStream = connection.getInputStream();

					data = new ArrayList<Byte>();
					int next;
					while ((next = inputStream.read()) != -1)
						data.add((byte) next);

					inputStream.close();
					// esta es la respuesta desde el servidor
				}
				catch (MalformedURLException e)
				{
					errorOcurred(e);
				}
				catch (SocketTimeoutException e)
				{
					errorOcurred(e);
				}
				catch (IOException e)
				{
					errorOcurred(e);
				}

				// si la data es null es porque hubo algún error
				if (data != null)
				{
					byte[] bytes = new byte[data.size()];
					int i = 0;
					for (Byte aByte : data)
						bytes[i++] = aByte;

					return parsea(new String(bytes, Charset.forName("UTF8")));
				}
				else
				{
					return null;
				}
			}

			private String parsea(String message)
			{
				String toret = "";
				XmlPullParser parser = Xml.newPullParser();

				try
				{
					parser.setInput(new StringReader(message));

					while (parser.next() != XmlPullParser.END_TAG)
					{
						if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("LlamadaResult"))
						{
							// este es un control por si no viene nada del servidor
							int type = parser.next();

							if (type == XmlPullParser.TEXT)
							{
								toret = parser.getText();
								parser.nextTag();
								parser.require(XmlPullParser.END_TAG, null, "LlamadaResult");
							}

							return toret;
						}
					}
				}
				catch (XmlPullParserException e)
				{
					errorOcurred(e);
					return null;
				}
				catch (IOException e)
				{
					errorOcurred(e);
					return null;
				}

				// Si hemos llegado hasta aquí sin haber retornado antes...
				errorOcurred(new Exception("Error indeterminado parseando"));

				return null;
			}

		}.execute();
	}

	private String getSoapCompatible(String old)
	{
		return old;
	}

	private void enableButtons()
	{}
}
