package ticketserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users and paid tickets made on the stand-in with the app's own protocol requests (SETUSERDATA,
 * GETUSERDATA, GETBUSOCUPACION, SETREF, BUYREFTPV); the payment is marked here, as the gateway never charges.
 */
public final class BilletesPrueba {

	private BilletesPrueba() {
	}

	/** One Llamada with these commands; the reply's JSON. */
	public static JSONObject llamada(TicketServer server, String... ordenes) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("SoapAction", "http://tempuri.org/Llamada");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ "<Llamada xmlns=\"http://tempuri.org/\"><s>UNIQUEID billetes-prueba;IDUSUARIO 0;" + String.join(";", ordenes)
					+ ";</s></Llamada></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(UTF_8));
		}
		String r = new String(c.getInputStream().readAllBytes(), UTF_8);
		return new JSONObject(r.substring(r.indexOf("<LlamadaResult>") + 15, r.indexOf("</LlamadaResult>"))
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
	}

	/** Registers the user and returns the reply of its login, as GETUSERDATA gives it. */
	public static String usuario(TicketServer server, String login) throws Exception {
		llamada(server, "SETUSERDATA USER='" + login + "',PASS='x',ID='0',NOM='Ana',AP1='Prueba',AP2='Billetes',DNI='12345678Z',EMA='"
				+ login + "@example.com'");
		return llamada(server, "GETUSERDATA user='" + login + "',pass='x'").toString();
	}

	/** A paid ticket of user idu on expedition exp (e.g. "101") from o to d, days from today; its BUYREFREPLY ticket. */
	public static JSONObject billete(TicketServer server, String idu, String exp, String o, String d, int dias) throws Exception {
		String codigo = exp + "-" + LocalDate.now().plusDays(dias).format(DateTimeFormatter.BASIC_ISO_DATE), plaza = "";
		JSONArray a = llamada(server, "GETBUSOCUPACION IDRET='1',NBILLETES='1',EXPEDICIONCODE='" + codigo + "',ORIGENCODE='" + o
				+ "',DESTINOCODE='" + d + "'").getJSONObject("GETBUSOCUPACIONREPLY").getJSONArray("A");
		for (int i = a.length() - 1; i >= 0; i--)
			if (a.getJSONObject(i).getString("STATE").equals("0"))
				plaza = a.getJSONObject(i).getString("NAME");
		String ref = llamada(server, "SETREF NBILLETES='1',ORIGENCODE='" + o + "',DESTINOCODE='" + d + "',EXP1='" + codigo + "',PLZ1='" + plaza
				+ "',DTOVIAJEROS='0',TVUELTA='SIN',ID='" + idu + "',NOM='Ana',AP1='Prueba',AP2='Billetes',DNI='12345678Z'")
				.getJSONObject("SETREFREPLY").getString("REF");
		ServerControl.pagar(server, ref);
		return llamada(server, "BUYREFTPV REF='" + ref + "'").getJSONObject("BUYREFREPLY").getJSONArray("BILLETES").getJSONObject(0);
	}
}
