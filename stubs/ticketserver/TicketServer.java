/*
 * Stand-in for the coach company's ticket server, which cannot be had: the SOAP method "Llamada"
 * (';'-joined commands answered as one JSON object, see shared/server-protocol.md), the KSoap
 * methods "version" and "login", and the payment gateway's page at the URLTPV it hands out. The
 * gateway is a billing service: its stand-in page always answers "not paid". State starts from
 * ticket-server-data.json beside this file; everything else is computed from the requests.
 */
package ticketserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketServer {

	static final String DATOS = "stubs/ticketserver/ticket-server-data.json";
	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter FECHAHORA = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm");
	private static final Pattern LLAMADA = Pattern.compile("<(?:[\\w.-]+:)?s>(.*)</(?:[\\w.-]+:)?s>", Pattern.DOTALL);
	private static final Pattern METODO = Pattern.compile("<(?:[\\w.-]+:)?(version|login)(\\s[^>]*)?>");
	private static final Pattern XMLNS = Pattern.compile("xmlns(?::[\\w.-]+)?=[\"']([^\"']*)");
	private static final String[] CAMPOS_USUARIO = { "USER", "NOM", "AP1", "AP2", "DNI", "TEL", "FAX", "DIR", "EMA", "TIP", "CDD", "CDP", "PRV", "PAI", "COMISION" };
	/** Commands whose reply the app reads under a key of its own; the others answer at the top level. */
	private static final Map<String, String> RESPUESTAS = Map.ofEntries(
			Map.entry("GETETAPAS", "GETETAPASREPLY"), Map.entry("GETPRECIOBICI", "SETDATOSBICI"),
			Map.entry("CHECKREF", "CHECKREFREPLY"), Map.entry("CHECKREFBYREF", "CHECKREFREPLY"),
			Map.entry("SETREF", "SETREFREPLY"), Map.entry("BUYREFTPV", "BUYREFREPLY"),
			Map.entry("MODIFREF", "BUYREFREPLY"), Map.entry("CERRARREF", "BUYREFREPLY"),
			Map.entry("GETESTADOREF", "BUYREFREPLY"), Map.entry("GETANULBILREF", "BUYREFREPLY"),
			Map.entry("ANULABILL", "ANULABILLREPLY"), Map.entry("GETUSERDATA", "GETUSERDATAREPLY"),
			Map.entry("SETUSERDATA", "SETUSERDATAREPLY"), Map.entry("GETNEWPASS", "GETNEWPASSREPLY"));

	/** REFs the payment gateway has charged. Its stand-in never charges: only tests add to this. */
	final Set<String> pagadas = ConcurrentHashMap.newKeySet();

	private final HttpServer http;
	final JSONObject datos;
	private final List<JSONObject> usuarios = new ArrayList<JSONObject>();
	private final List<JSONObject> billetes = new ArrayList<JSONObject>();
	private final Map<String, Reserva> reservas = new LinkedHashMap<String, Reserva>();
	private int contador = 100000;

	/** An error code of ErrorCodes for the command being answered. */
	private static class Fallo extends Exception {
		Fallo(String codigo) {
			super(codigo);
		}
	}

	/** One expedition on one day; its code (expedition + "-" + yyyyMMdd) names it to the app. */
	private final class Salida {
		final JSONObject exp;
		final LocalDate dia;

		Salida(JSONObject exp, LocalDate dia) {
			this.exp = exp;
			this.dia = dia;
		}

		String codigo() {
			return exp.optString("code") + "-" + dia.format(DIA);
		}

		int indice(String estacion) throws JSONException {
			JSONArray paradas = exp.getJSONArray("paradas");
			for (int i = 0; i < paradas.length(); i++)
				if (paradas.getJSONArray(i).getString(0).equals(estacion))
					return i;
			return -1;
		}

		boolean pasa(String desde, String hasta) throws JSONException {
			int i = indice(desde);
			return i >= 0 && indice(hasta) > i;
		}

		LocalDateTime hora(String estacion) throws JSONException {
			return dia.atTime(LocalTime.parse(exp.getJSONArray("paradas").getJSONArray(indice(estacion)).getString(1)));
		}
	}

	/** A leg of a trip: an expedition from one station to another, with the seats taken on it. */
	private static final class Tramo {
		final Salida salida;
		final String desde, hasta;
		final boolean ida;
		final List<String> plazas = new ArrayList<String>();

		Tramo(Salida salida, String desde, String hasta, boolean ida) {
			this.salida = salida;
			this.desde = desde;
			this.hasta = hasta;
			this.ida = ida;
		}
	}

	/** A booking (SETREF): its seats are held until it becomes tickets or the device books again. */
	private static final class Reserva {
		String ref, uid;
		Map<String, String> p;
		List<Tramo> tramos = new ArrayList<Tramo>();
		String[] dtos, docs, fechas, bicisIda, bicisVuelta;
		int importe;
		JSONObject modifica;
		List<JSONObject> billetes;

		boolean bici(int viajero, Tramo t) {
			return "1".equals((t.ida ? bicisIda : bicisVuelta)[viajero]);
		}
	}

	public TicketServer(int port) throws IOException {
		this(port, Paths.get(DATOS));
	}

	public TicketServer(int port, Path ficheroDatos) throws IOException {
		try {
			datos = new JSONObject(new String(Files.readAllBytes(ficheroDatos), UTF_8));
			JSONArray u = datos.getJSONArray("usuarios");
			for (int i = 0; i < u.length(); i++)
				usuarios.add(u.getJSONObject(i));
		} catch (JSONException e) {
			throw new IOException(ficheroDatos + ": " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::atiende);
		http.start();
	}

	public static TicketServer start(int port) {
		try {
			return new TicketServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The Llamada endpoint; any other path but /tpv answers SOAP as well. */
	public String getUrl() {
		return base() + "/service.asmx";
	}

	public void stop() {
		http.stop(0);
	}

	/** Arguments: port (0 or none = a free one), then optionally the data file. */
	public static void main(String[] args) throws IOException {
		TicketServer server = new TicketServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				Paths.get(args.length > 1 ? args[1] : DATOS));
		System.out.println(server.getUrl());
	}

	private String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	// ------------------------------------------------------------ HTTP and SOAP

	private synchronized void atiende(HttpExchange ex) throws IOException {
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		String tipo = "text/xml; charset=utf-8", respuesta;
		int estado = 200;
		try {
			if (ex.getRequestURI().getPath().startsWith("/tpv")) {
				tipo = "text/html; charset=utf-8";
				respuesta = pasarela(ex.getRequestURI().getRawQuery() + "&" + cuerpo);
			} else {
				respuesta = soap(cuerpo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			estado = 500;
			respuesta = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + xml(String.valueOf(e))
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		}
		byte[] bytes = respuesta.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String soap(String cuerpo) throws Exception {
		Matcher m = LLAMADA.matcher(cuerpo);
		if (m.find())
			return sobre("Llamada", "http://tempuri.org/", llamada(m.group(1).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")));
		m = METODO.matcher(cuerpo);
		if (!m.find())
			throw new IllegalArgumentException("Petición desconocida");
		Matcher ns = XMLNS.matcher(m.group(2) == null ? "" : m.group(2));
		return sobre(m.group(1), ns.find() ? ns.group(1) : "http://tempuri.org/", ksoap(m.group(1), cuerpo));
	}

	/** The answer: unprefixed method response whose first element holds the JSON, with no '*' in it. */
	private static String sobre(String metodo, String ns, String json) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ metodo + "Response xmlns=\"" + ns + "\"><" + metodo + "Result>" + xml(json.replace("*", "\\u002a"))
				+ "</" + metodo + "Result></" + metodo + "Response></soap:Body></soap:Envelope>";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** KSoap's "version" and "login": JSON whose cod is "OK" on success. */
	private String ksoap(String metodo, String cuerpo) throws Exception {
		if (metodo.equals("version"))
			return new JSONObject(datos.getJSONObject("version").toString()).put("cod", "OK").toString();
		String pass = campo(cuerpo, "password");
		JSONObject u = usuario("USER", campo(cuerpo, "username"));
		if (u == null || !(pass.equalsIgnoreCase(u.getString("PASS")) || sha256(pass).equals(u.getString("PASS"))))
			return o("cod", "1000", "desc", "Usuario o contraseña no válidos").toString();
		return o("cod", "OK", "desc", "", "ID", u.getString("ID"), "NOM", u.getString("NOM")).toString();
	}

	private static String campo(String cuerpo, String nombre) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + nombre + ">([^<]*)<").matcher(cuerpo);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	private static String sha256(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
	}

	/** The payment gateway's page: it never charges, it tells the app through its JS bridge. */
	private String pasarela(String datosPago) {
		String ref = "";
		for (String par : datosPago.split("&"))
			if (par.startsWith("Ds_Merchant_Order="))
				ref = par.substring(par.indexOf('=') + 1).replaceAll("[^\\w-]", "");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pasarela de pago</title></head><body>"
				+ "<p>Pasarela de pago de pruebas: la operación " + ref + " no se ha cobrado.</p>"
				+ "<script>if (window.Android) Android.pagoError('" + ref + "', 'Pago no realizado', '', '', '', '');</script>"
				+ "</body></html>";
	}

	// ------------------------------------------------------------ Llamada

	/** Runs each ';'-separated command of VALUE and merges the answers into one object. */
	private String llamada(String valor) throws Exception {
		JSONObject r = new JSONObject();
		String uid = "";
		List<String> ordenes = new ArrayList<String>();
		StringBuilder orden = new StringBuilder();
		boolean comillas = false;
		for (char c : valor.toCharArray()) {
			if (c == '\'')
				comillas = !comillas;
			if (c == ';' && !comillas) {
				ordenes.add(orden.toString().trim());
				orden.setLength(0);
			} else
				orden.append(c);
		}
		ordenes.add(orden.toString().trim());
		for (String o : ordenes) {
			int espacio = o.indexOf(' ');
			String nombre = (espacio < 0 ? o : o.substring(0, espacio)).toUpperCase();
			String resto = espacio < 0 ? "" : o.substring(espacio + 1).trim();
			if (nombre.equals("UNIQUEID"))
				uid = resto;
			String clave = RESPUESTAS.get(nombre);
			try {
				JSONObject respuesta = orden(nombre, resto, parametros(resto), uid);
				if (clave != null)
					r.put(clave, respuesta.has("ERROR") ? respuesta : respuesta.put("ERROR", "0"));
				else
					for (Iterator<String> k = respuesta.keys(); k.hasNext();) {
						String key = k.next();
						r.put(key, respuesta.get(key));
					}
			} catch (Fallo f) {
				if (clave != null)
					r.put(clave, o("ERROR", f.getMessage()));
				else
					r.put("ERROR", f.getMessage());
			}
		}
		if (!r.has("ERROR"))
			r.put("ERROR", "0");
		return r.toString();
	}

	/** KEY='value' or KEY=value pairs separated by commas; keys upper-cased. */
	private static Map<String, String> parametros(String s) {
		Map<String, String> p = new HashMap<String, String>();
		int i = 0;
		while (i < s.length()) {
			int igual = s.indexOf('=', i);
			if (igual < 0)
				break;
			String clave = s.substring(i, igual).trim().toUpperCase();
			int fin;
			if (igual + 1 < s.length() && s.charAt(igual + 1) == '\'') {
				fin = s.indexOf('\'', igual + 2);
				fin = fin < 0 ? s.length() : fin;
				p.put(clave, s.substring(igual + 2, fin));
				fin++;
			} else {
				fin = s.indexOf(',', igual);
				fin = fin < 0 ? s.length() : fin;
				p.put(clave, s.substring(igual + 1, fin).trim());
			}
			for (i = fin; i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i))); i++)
				;
		}
		return p;
	}

	private JSONObject orden(String nombre, String resto, Map<String, String> p, String uid) throws Exception {
		switch (nombre) {
		case "": case "UNIQUEID": case "IDUSUARIO": case "GETFLAG": case "GETFLAGREPLY":
			return new JSONObject();
		case "GETVERSION":
			return new JSONObject(datos.getJSONObject("version").toString());
		case "GETAVISOS":
			return o("GETAVISOSREPLY", datos.getString("avisos"));
		case "LOADCONFIG":
			return o("GETCONFIGREPLY", datos.getJSONObject("config"));
		case "GETDEFAULTS":
			return o("GETDEFAULTSREPLY", o("FECHALIMITE", LocalDate.now().plusDays(datos.getInt("diasVenta")).format(DIA)));
		case "GETESTACIONES":
			return o("GETESTACIONESREPLY", estaciones(null));
		case "SETORIGEN":
			return o("SETORIGENREPLY", estaciones(resto.replace("'", "")));
		case "GETVUELTAS":
			return o("GETVUELTASREPLY", new JSONArray());
		case "GETDESCUENTOSEXPEDICION": {
			JSONArray d = new JSONArray(datos.getJSONArray("descuentos").toString());
			for (int i = 0; i < d.length(); i++)
				d.getJSONObject(i).remove("porcentaje");
			return o("GETDESCUENTOSREPLY", d);
		}
		case "GETETAPAS":
			return etapas(p, uid);
		case "GETBUSSTRUCT": {
			salida(p.get("EXPEDICIONCODE"));
			return o("GETBUSSTRUCTREPLY", new JSONObject(datos.getJSONObject("autobus").toString()).put("ERROR", "0"));
		}
		case "GETBUSOCUPACION": {
			Set<String> ocupadas = ocupadas(salida(p.get("EXPEDICIONCODE")), uid);
			List<String> especiales = lista(datos.getJSONArray("plazasEspeciales"));
			JSONArray a = new JSONArray();
			for (String plaza : plazas())
				a.put(o("NAME", plaza, "STATE", ocupadas.contains(plaza) ? "1" : especiales.contains(plaza) ? "-1" : "0"));
			return o("GETBUSOCUPACIONREPLY", o("ERROR", "0", "A", a, "IDRET", p.get("IDRET"),
					"RATIO", String.valueOf(100 * ocupadas.size() / plazas().size())));
		}
		case "GETPRECIOBICI": {
			int libres = Integer.MAX_VALUE, tramos = 0;
			for (String codigo : p.get("IDEXP").split(",")) {
				libres = Math.min(libres, bicisLibres(salida(codigo), uid));
				tramos++;
			}
			return o("PRECIO", String.valueOf(tramos * datos.getInt("precioBici")), "IDEXP", p.get("IDEXP"), "DISPONIBLES", String.valueOf(libres));
		}
		case "CHECKREF":
			reserva(p, uid);
			return new JSONObject();
		case "SETREF": {
			Reserva r = reserva(p, uid);
			if (!uid.isEmpty())
				reservas.values().removeIf(x -> x.uid.equals(uid) && x.billetes == null && !pagadas.contains(x.ref));
			r.ref = String.valueOf(++contador);
			reservas.put(r.ref, r);
			return o("REF", r.ref, "IMPORTE", String.valueOf(r.importe), "INCLUIRGATOS", "0");
		}
		case "CHECKREFBYREF": {
			Reserva r = reservaPorRef(p);
			return o("URLTPV", urlPago(r.ref, r.importe));
		}
		case "BUYREFTPV": {
			Reserva r = reservaPorRef(p);
			if (r.billetes == null && !pagadas.contains(r.ref))
				throw new Fallo("4002");
			return comprada(r);
		}
		case "MODIFREF": case "CERRARREF": {
			Reserva r = reservaPorRef(p);
			JSONObject viejo = billete(p.get("NBILLETEORIGINAL"), null);
			if (!"1".equals(vista(viejo).getString("ALLOWMODIF")) && r.billetes == null)
				throw new Fallo("4001");
			r.modifica = viejo;
			int credito = credito(viejo);
			if (r.billetes == null && r.importe > credito && !pagadas.contains(r.ref))
				return o("URLTPV", urlPago(r.ref, r.importe - credito));
			return comprada(r);
		}
		case "GETESTADOREF": {
			Reserva r = reservaPorRef(p);
			if (r.billetes == null)
				throw new Fallo("4002");
			return comprada(r);
		}
		case "GETBILLETES": {
			JSONArray lista = new JSONArray();
			if (p.containsKey("USER")) {
				for (JSONObject b : billetes)
					if (b.getString("IDU").equals(p.get("USER")))
						lista.put(vista(b));
			} else
				lista.put(vista(billete(p.get("NBIL"), p.get("NREF"))));
			return o("GETBILLETESREPLY", lista);
		}
		case "GETBILREF": {
			JSONObject b = vista(billete(p.get("NBIL"), p.get("NREF")));
			return o("BUYREFREPLY", o("ERROR", "0", "ALLOWANUL", b.getString("ALLOWANUL"), "ALLOWMODIF", b.getString("ALLOWMODIF"),
					"BILLETES", new JSONArray().put(b)));
		}
		case "GETIMPORTEMODIF":
			return o("GETIMPORTEMODIFREPLY", String.valueOf(credito(billete(p.get("NBIL"), null))));
		case "GETANULBILREF": {
			JSONObject b = billete(p.get("NBIL"), p.get("NREF"));
			JSONArray lista = new JSONArray();
			for (JSONObject otro : billetes)
				if (otro.getString("NUMREF").equals(b.getString("NUMREF")))
					lista.put(vista(otro));
			return o("ALLOWANUL", vista(b).getString("ALLOWANUL"), "BILLETES", lista);
		}
		case "ANULABILL": {
			String[] partes = p.get("BILL").split(",");
			List<JSONObject> anular = new ArrayList<JSONObject>();
			int total = 0;
			for (int i = 0; i < partes.length; i += 2) {
				JSONObject b = billete(partes[i].trim(), null);
				if (!"1".equals(vista(b).getString("ALLOWANUL")))
					throw new Fallo("4001");
				anular.add(b);
				total += Integer.parseInt(b.getString("IMPORTEANUL"));
			}
			for (JSONObject b : anular)
				b.put("ALLOWANUL", "2").put("ALLOWMODIF", "2");
			return o("TotalAnulado", String.format("-%03d", total), "TipoReembolso", "1");
		}
		case "ASIGNABILLETE": {
			JSONObject b = buscaBillete(p.get("NBIL"), p.get("NREF"));
			boolean asignable = b != null && !"2".equals(b.getString("ALLOWANUL"))
					&& ("0".equals(b.getString("IDU")) || b.getString("IDU").equals(p.get("IDU")));
			if (asignable)
				b.put("IDU", p.get("IDU"));
			return o("RES_ASIGNABILLETE", asignable ? "1" : "0");
		}
		case "GETUSERDATA": {
			JSONObject u = usuario("USER", p.get("USER"));
			if (u == null || !u.getString("PASS").equalsIgnoreCase(p.get("PASS")))
				throw new Fallo("1000");
			JSONObject copia = new JSONObject(u.toString());
			copia.remove("PASS");
			return copia;
		}
		case "SETUSERDATA":
			return setUserData(p);
		case "GETNEWPASS":
			if (usuario("EMA", p.get("EMAIL")) == null)
				throw new Fallo("1001");
			return new JSONObject();
		default:
			throw new Fallo("4000");
		}
	}

	// ------------------------------------------------------------ stations and timetables

	/** All origins (desde null) or the destinations of desde, as {code,name}. */
	private JSONArray estaciones(String desde) throws JSONException {
		JSONArray todas = datos.getJSONArray("estaciones"), r = new JSONArray();
		JSONObject origen = desde == null ? null : estacion(desde);
		for (int i = 0; i < todas.length(); i++) {
			JSONObject e = todas.getJSONObject(i);
			if (desde == null ? e.getJSONArray("destinos").length() > 0
					: origen != null && lista(origen.getJSONArray("destinos")).contains(e.getString("code")))
				r.put(o("code", e.getString("code"), "name", e.getString("name")));
		}
		return r;
	}

	private JSONObject estacion(String codigo) throws JSONException {
		JSONArray todas = datos.getJSONArray("estaciones");
		for (int i = 0; i < todas.length(); i++)
			if (todas.getJSONObject(i).getString("code").equals(codigo))
				return todas.getJSONObject(i);
		return null;
	}

	private String nombre(String codigo) throws JSONException {
		return estacion(codigo).getString("name");
	}

	/** The expeditions of that day; none outside today .. today + diasVenta. */
	private List<Salida> salidas(LocalDate dia) throws JSONException {
		List<Salida> r = new ArrayList<Salida>();
		if (dia.isBefore(LocalDate.now()) || dia.isAfter(LocalDate.now().plusDays(datos.getInt("diasVenta"))))
			return r;
		JSONArray exps = datos.getJSONArray("expediciones");
		for (int i = 0; i < exps.length(); i++)
			r.add(new Salida(exps.getJSONObject(i), dia));
		return r;
	}

	/** The expedition run an EXPEDICIONCODE names, or 3001. */
	private Salida salida(String codigo) throws Exception {
		int guion = codigo == null ? -1 : codigo.lastIndexOf('-');
		if (guion > 0 && codigo.substring(guion + 1).matches("\\d{8}"))
			for (Salida s : salidas(LocalDate.parse(codigo.substring(guion + 1), DIA)))
				if (s.codigo().equals(codigo))
					return s;
		throw new Fallo("3001");
	}

	private JSONObject etapas(Map<String, String> p, String uid) throws Exception {
		String o = p.get("ORIGEN"), d = p.get("DESTINO"), bil = p.getOrDefault("BIL", "0");
		int n = Integer.parseInt(p.getOrDefault("NBILLETES", "1"));
		// modificando un billete: su descuento, y sólo el trayecto de ese billete
		String dto = bil.equals("0") ? p.getOrDefault("TIPODESCUENTO", "0") : billete(bil, null).getString("DTOVIAJEROS");
		boolean conVuelta = bil.equals("0") && "CON".equals(p.get("TIPOVUELTA"));
		JSONArray ida = servicios(o, d, LocalDate.parse(p.get("FECHAIDA"), DIA), n, dto, p.getOrDefault("NBICISIDA", "0"), uid);
		JSONArray vuelta = conVuelta ? servicios(d, o, LocalDate.parse(p.get("FECHAVUELTA"), DIA), n, dto, p.getOrDefault("NBICISVUELTA", "0"), uid)
				: new JSONArray();
		if (ida.length() == 0)
			throw new Fallo(conVuelta && vuelta.length() == 0 ? "2003" : "2000");
		if (conVuelta && vuelta.length() == 0)
			throw new Fallo("2001");
		return o("DATOSIDA", o("SERVICIOS", ida), "DATOSVUELTA", o("SERVICIOS", vuelta),
				"IMPORTEVUELTAABIERTA", String.valueOf(n * descontado(tarifa(d, o), dto)));
	}

	/** The services o -> d of that day not yet departed: direct ones, and the transfers the data declares. */
	private JSONArray servicios(String o, String d, LocalDate dia, int n, String dto, String nBicis, String uid) throws Exception {
		List<Salida> salidas = salidas(dia);
		List<Tramo[]> encontrados = new ArrayList<Tramo[]>();
		for (Salida s : salidas)
			if (s.pasa(o, d) && s.hora(o).isAfter(LocalDateTime.now()))
				encontrados.add(new Tramo[] { new Tramo(s, o, d, true) });
		JSONArray transbordos = datos.getJSONArray("transbordos");
		for (int i = 0; i < transbordos.length(); i++) {
			JSONObject t = transbordos.getJSONObject(i);
			String via = t.getString("via");
			if (!lista(t.getJSONArray("estaciones")).containsAll(Arrays.asList(o, d)))
				continue;
			for (Salida primera : salidas) {
				if (!primera.pasa(o, via) || !primera.hora(o).isAfter(LocalDateTime.now()))
					continue;
				Salida segunda = null;
				for (Salida s : salidas)
					if (s.pasa(via, d) && !s.hora(via).isBefore(primera.hora(via)) && (segunda == null || s.hora(via).isBefore(segunda.hora(via))))
						segunda = s;
				if (segunda != null)
					encontrados.add(new Tramo[] { new Tramo(primera, o, via, true), new Tramo(segunda, via, d, true) });
			}
		}
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (Tramo[] tramos : encontrados) {
			JSONArray etapas = new JSONArray();
			int precio = 0, libres = Integer.MAX_VALUE;
			for (Tramo t : tramos) {
				JSONObject exp = t.salida.exp;
				int ocupadas = ocupadas(t.salida, uid).size(), precioTramo = descontado(tarifa(t.desde, t.hasta), dto);
				precio += precioTramo;
				libres = Math.min(libres, plazas().size() - ocupadas);
				StringBuilder paradas = new StringBuilder();
				JSONArray ps = exp.getJSONArray("paradas");
				for (int i = 0; i < ps.length(); i++)
					paradas.append(i > 0 ? " - " : "").append(nombre(ps.getJSONArray(i).getString(0))).append(' ').append(ps.getJSONArray(i).getString(1));
				etapas.put(o("HSALIDA", t.salida.hora(t.desde).format(FECHAHORA), "HLLEGADA", t.salida.hora(t.hasta).format(FECHAHORA),
						"EXPEDICIONCODE", t.salida.codigo(), "ORIGEN", nombre(t.desde), "DESTINO", nombre(t.hasta),
						"TIPO", exp.getString("tipo"), "PLAZASLIBRES", String.valueOf(plazas().size() - ocupadas),
						"SINNUMERAR", exp.getString("sinnumerar"), "AMASK", exp.getString("amask"), "REFUERZO", "0", "PLAZO", "30",
						"PRECIOE", String.valueOf(precioTramo), "NCOCHE", "1", "PARADAS", paradas.toString(),
						"EMPRESA", exp.getString("empresa"), "OCUPACION", String.valueOf(100 * ocupadas / plazas().size())));
			}
			Tramo ultimo = tramos[tramos.length - 1];
			r.add(o("HSALIDA", tramos[0].salida.hora(o).format(FECHAHORA), "HLLEGADA", ultimo.salida.hora(d).format(FECHAHORA),
					"TOTALE", String.valueOf(n * precio + Integer.parseInt(nBicis) * tramos.length * datos.getInt("precioBici")),
					"PRECIOE", String.valueOf(precio), "PLAZASLIBRES", String.valueOf(libres),
					"ENLACE", tramos.length > 1 ? nombre(ultimo.desde) : "", "ENLACECODE", tramos.length > 1 ? ultimo.desde : "",
					"ETAPAS", etapas));
		}
		r.sort((a, b) -> a.optString("HSALIDA").compareTo(b.optString("HSALIDA")));
		return new JSONArray(r);
	}

	/** Fare a -> b in cents: the data's fare for the pair, or the sum of the legs of a declared transfer. */
	private int tarifa(String a, String b) throws JSONException {
		JSONObject tarifas = datos.getJSONObject("tarifas");
		if (tarifas.has(a + "-" + b) || tarifas.has(b + "-" + a))
			return tarifas.optInt(a + "-" + b, tarifas.optInt(b + "-" + a));
		JSONArray transbordos = datos.getJSONArray("transbordos");
		for (int i = 0; i < transbordos.length(); i++) {
			JSONObject t = transbordos.getJSONObject(i);
			if (lista(t.getJSONArray("estaciones")).containsAll(Arrays.asList(a, b)))
				return tarifa(a, t.getString("via")) + tarifa(t.getString("via"), b);
		}
		return 0;
	}

	private int descontado(int importe, String dto) throws Exception {
		JSONObject d = descuento(dto);
		return importe * (100 - (d == null ? 0 : d.getInt("porcentaje"))) / 100;
	}

	private JSONObject descuento(String codigo) throws JSONException {
		JSONArray d = datos.getJSONArray("descuentos");
		for (int i = 0; i < d.length(); i++)
			if (d.getJSONObject(i).getString("code").equals(codigo))
				return d.getJSONObject(i);
		return null;
	}

	// ------------------------------------------------------------ seats, bikes and bookings

	/** The seat names of the bus plan (TYPE "AS"). */
	private List<String> plazas() throws JSONException {
		List<String> r = new ArrayList<String>();
		JSONArray struct = datos.getJSONObject("autobus").getJSONArray("STRUCT");
		for (int i = 0; i < struct.length(); i++)
			if (struct.getJSONObject(i).getString("TYPE").equals("AS"))
				r.add(struct.getJSONObject(i).getString("NAME"));
		return r;
	}

	/** Sold seats of the run, and those held by bookings, save the bookings of this device. */
	private Set<String> ocupadas(Salida s, String uid) throws JSONException {
		Set<String> r = new HashSet<String>();
		for (JSONObject b : billetes)
			if (b.getString("EXP").equals(s.codigo()) && !"2".equals(b.getString("ALLOWANUL")))
				r.add(b.getString("PLZ"));
		for (Reserva reserva : reservas.values())
			if (reserva.billetes == null && (uid.isEmpty() || !uid.equals(reserva.uid)))
				for (Tramo t : reserva.tramos)
					if (t.salida.codigo().equals(s.codigo()))
						r.addAll(t.plazas);
		return r;
	}

	private int bicisLibres(Salida s, String uid) throws JSONException {
		int usadas = 0;
		for (JSONObject b : billetes)
			if (b.getString("EXP").equals(s.codigo()) && !"2".equals(b.getString("ALLOWANUL")) && "1".equals(b.getString("BICIS")))
				usadas++;
		for (Reserva reserva : reservas.values())
			if (reserva.billetes == null && (uid.isEmpty() || !uid.equals(reserva.uid)))
				for (Tramo t : reserva.tramos)
					if (t.salida.codigo().equals(s.codigo()))
						for (int i = 0; i < reserva.dtos.length; i++)
							usadas += reserva.bici(i, t) ? 1 : 0;
		return s.exp.getInt("bicis") - usadas;
	}

	/** Checks the CHECKREF/SETREF request against the state and prices it; nothing is held yet. */
	private Reserva reserva(Map<String, String> p, String uid) throws Exception {
		Reserva r = new Reserva();
		r.p = p;
		r.uid = uid;
		int n = Integer.parseInt(p.getOrDefault("NBILLETES", "1"));
		String o = p.get("ORIGENCODE"), d = p.get("DESTINOCODE"), ei = enlace(p.get("ENLACEIDA")), ev = enlace(p.get("ENLACEVUELTA"));
		if (!p.getOrDefault("EXP3", "").isEmpty() && ei.isEmpty() != ev.isEmpty())
			throw new Fallo("3008");
		tramo(r, "1", o, ei.isEmpty() ? d : ei, true, n);
		tramo(r, "2", ei, d, true, n);
		tramo(r, "3", d, ev.isEmpty() ? o : ev, false, n);
		tramo(r, "4", ev, o, false, n);
		if (r.tramos.isEmpty())
			throw new Fallo("3001");
		r.dtos = valores(p.get("DTOVIAJEROS"), n, "0");
		r.docs = valores(p.get("DTODOC"), n, "");
		r.fechas = valores(p.get("DTOFECHA"), n, "");
		r.bicisIda = valores(p.get("BICISIDA"), n, "0");
		r.bicisVuelta = valores(p.get("BICISVUELTA"), n, "0");
		LocalDate viaje = r.tramos.get(0).salida.dia;
		for (int i = 0; i < n; i++) {
			JSONObject dto = descuento(r.dtos[i]);
			if (dto == null)
				throw new Fallo("3202");
			if (dto.getString("txtfecha").isEmpty())
				continue;
			if (!r.fechas[i].matches("\\d{8}"))
				throw new Fallo("3201");
			LocalDate fecha = LocalDate.parse(r.fechas[i], DIA), limite = viaje.minusYears(dto.getInt("anos"));
			boolean valido = dto.getString("comprobacion").equals("1") ? !fecha.isBefore(viaje)
					: dto.getString("comprobacion").equals("2") ? !fecha.isAfter(limite)
					: !dto.getString("comprobacion").equals("3") || fecha.isAfter(limite);
			if (!valido)
				throw new Fallo("3202");
		}
		for (Tramo t : r.tramos) {
			int bicis = 0;
			for (int i = 0; i < n; i++) {
				bicis += r.bici(i, t) ? 1 : 0;
				r.importe += descontado(tarifa(t.desde, t.hasta), r.dtos[i]) + (r.bici(i, t) ? datos.getInt("precioBici") : 0);
			}
			if (bicis > bicisLibres(t.salida, uid))
				throw new Fallo("4004");
		}
		return r;
	}

	/** Leg EXPk from desde to hasta, if the request names one: it must run there, sell here and have the seats. */
	private void tramo(Reserva r, String k, String desde, String hasta, boolean ida, int n) throws Exception {
		String codigo = r.p.getOrDefault("EXP" + k, "");
		if (codigo.isEmpty())
			return;
		Salida s = salida(codigo);
		if (!s.pasa(desde, hasta) || !s.hora(desde).isAfter(LocalDateTime.now()))
			throw new Fallo("3001");
		String amask = s.exp.getString("amask");
		if (!amask.isEmpty() && (Integer.parseInt(amask) & 4) == 0)
			throw new Fallo("3002");
		Tramo t = new Tramo(s, desde, hasta, ida);
		Set<String> ocupadas = ocupadas(s, r.uid);
		for (String plaza : r.p.getOrDefault("PLZ" + k, "").split(","))
			if (!plaza.trim().isEmpty())
				t.plazas.add(plaza.trim());
		if (plazas().size() - ocupadas.size() < n)
			throw new Fallo("3004");
		// sin numerar: el servidor elige las plazas que falten
		for (String plaza : plazas())
			if (s.exp.getString("sinnumerar").equals("1") && t.plazas.size() < n && !ocupadas.contains(plaza) && !t.plazas.contains(plaza))
				t.plazas.add(plaza);
		for (String plaza : t.plazas) {
			if (!plazas().contains(plaza))
				throw new Fallo("3003");
			if (ocupadas.contains(plaza))
				throw new Fallo("3005");
		}
		if (t.plazas.size() != n)
			throw new Fallo("3003");
		r.tramos.add(t);
	}

	private static String enlace(String codigo) {
		return codigo == null || codigo.equals("0") || codigo.equals("null") ? "" : codigo;
	}

	/** n comma-separated values, the missing ones given por defecto. */
	private static String[] valores(String s, int n, String porDefecto) {
		String[] partes = s == null ? new String[0] : s.split(",", -1), r = new String[n];
		for (int i = 0; i < n; i++)
			r[i] = i < partes.length && !partes[i].trim().isEmpty() ? partes[i].trim() : porDefecto;
		return r;
	}

	private Reserva reservaPorRef(Map<String, String> p) throws Fallo {
		Reserva r = reservas.get(p.get("REF"));
		if (r == null)
			throw new Fallo("3009");
		return r;
	}

	private String urlPago(String ref, int importe) {
		return base() + "/tpv?Ds_Merchant_Order=" + ref + "&Ds_Merchant_Amount=" + importe;
	}

	/** The tickets of the booking, made now if they are not yet: one per traveller and leg. */
	private JSONObject comprada(Reserva r) throws Exception {
		if (r.billetes == null) {
			Map<String, String> p = r.p;
			JSONObject viejo = r.modifica;
			JSONObject config = datos.getJSONObject("config");
			r.billetes = new ArrayList<JSONObject>();
			for (int i = 0; i < r.dtos.length; i++)
				for (Tramo t : r.tramos) {
					boolean bici = r.bici(i, t);
					int importe = descontado(tarifa(t.desde, t.hasta), r.dtos[i]) + (bici ? datos.getInt("precioBici") : 0);
					String bil = String.valueOf(++contador), numref = viejo == null ? r.ref : viejo.getString("NUMREF");
					JSONObject b = o("NUMREF", numref, "BIL", bil, "IDU", viejo == null ? p.getOrDefault("ID", "0") : viejo.getString("IDU"),
							"ALLOWANUL", "1", "ALLOWMODIF", "1", "FIDA", t.salida.dia.format(DIA), "PLZ", t.plazas.get(i),
							"EXP", t.salida.codigo(), "SALIDA", t.salida.hora(t.desde).format(FECHAHORA),
							"LLEGADA", t.salida.hora(t.hasta).format(FECHAHORA), "PLAZO", "",
							"ORIGENDESC", nombre(t.desde), "DESTINODESC", nombre(t.hasta), "ORIGENCODE", t.desde, "DESTINOCODE", t.hasta,
							"TIPO", t.salida.exp.getString("tipo"), "IMPORTE", String.valueOf(importe),
							"DTOVIAJEROS", r.dtos[i], "DTODOC", r.docs[i], "DTOFECHA", r.fechas[i],
							"NOM", p.getOrDefault("NOM", ""), "AP1", p.getOrDefault("AP1", ""), "AP2", p.getOrDefault("AP2", ""),
							"NIF", p.getOrDefault("DNI", ""), "BICIS", bici ? "1" : "0",
							"DATOSBICIS", bici ? String.format("Bicicleta %d.%02d", datos.getInt("precioBici") / 100, datos.getInt("precioBici") % 100) : "",
							"SEGURO", p.getOrDefault("SEGURO", "0"), "TVUELTA", p.getOrDefault("TVUELTA", "SIN"), "COCHE", "1",
							"NUMMODIF", viejo == null ? "" : String.valueOf(viejo.optInt("NUMMODIF", 0) + 1),
							"NUMCOMPRAPASARELA", r.ref, "REFUERZO", "0", "OBSERVACIONES", "", "CODIGOQR", numref + "-" + bil,
							"IMPORTEANUL", String.valueOf(Math.max(0, importe - config.getInt("GASTOSANUL"))),
							"IMPORTEMODIF", String.valueOf(Math.max(0, importe - config.getInt("GASTOSMODIF"))),
							"EMP", t.salida.exp.getString("empresa"), "FECHA", LocalDate.now().format(DIA));
					billetes.add(b);
					r.billetes.add(b);
				}
			if (viejo != null)
				viejo.put("ALLOWANUL", "2").put("ALLOWMODIF", "2");
		}
		JSONArray lista = new JSONArray();
		for (JSONObject b : r.billetes)
			lista.put(vista(b));
		return o("REASIGN", "0", "BILLETES", lista);
	}

	/** What a ticket is worth toward its change, under the fees in force when asked. */
	private int credito(JSONObject billete) throws JSONException {
		return Math.max(0, Integer.parseInt(billete.getString("IMPORTE")) - datos.getJSONObject("config").getInt("GASTOSMODIF"));
	}

	/** The ticket NBIL (of NREF when given), or 5000. */
	private JSONObject billete(String bil, String ref) throws Exception {
		JSONObject b = buscaBillete(bil, ref);
		if (b == null)
			throw new Fallo("5000");
		return b;
	}

	private JSONObject buscaBillete(String bil, String ref) throws JSONException {
		for (JSONObject b : billetes)
			if (b.getString("BIL").equals(bil) && (ref == null || b.getString("NUMREF").equals(ref)))
				return b;
		return null;
	}

	/** The ticket as the app gets it: a departed one can be neither cancelled nor changed ("0"). */
	private JSONObject vista(JSONObject b) throws JSONException {
		JSONObject v = new JSONObject(b.toString());
		if (!"2".equals(b.getString("ALLOWANUL")) && LocalDateTime.parse(b.getString("SALIDA"), FECHAHORA).isBefore(LocalDateTime.now()))
			v.put("ALLOWANUL", "0").put("ALLOWMODIF", "0");
		return v;
	}

	// ------------------------------------------------------------ users

	private JSONObject usuario(String campo, String valor) throws JSONException {
		for (JSONObject u : usuarios)
			if (valor != null && !valor.isEmpty() && u.getString(campo).equalsIgnoreCase(valor))
				return u;
		return null;
	}

	/** ID '0' registers; any other ID updates that user, the password only after OLDPASS matches. */
	private JSONObject setUserData(Map<String, String> p) throws Exception {
		for (Map.Entry<String, String> e : p.entrySet())
			e.setValue(e.getValue().replace("\\/", "/"));
		String id = p.getOrDefault("ID", "0");
		JSONObject u = id.equals("0") ? null : usuario("ID", id);
		if (!id.equals("0") && u == null)
			throw new Fallo("3104");
		JSONObject otro = usuario("USER", p.get("USER"));
		if (otro != null && otro != u)
			throw new Fallo("3100");
		otro = usuario("EMA", p.get("EMA"));
		if (otro != null && otro != u)
			throw new Fallo("3105");
		if (u == null) {
			int mayor = 0;
			for (JSONObject x : usuarios)
				mayor = Math.max(mayor, Integer.parseInt(x.getString("ID")));
			u = o("ID", String.valueOf(mayor + 1), "PASS", p.getOrDefault("PASS", ""));
			for (String campo : CAMPOS_USUARIO)
				u.put(campo, "");
			usuarios.add(u);
		} else if (!p.getOrDefault("OLDPASS", "").isEmpty()) {
			if (!p.get("OLDPASS").equalsIgnoreCase(u.getString("PASS")))
				throw new Fallo("1000");
			if (!p.getOrDefault("PASS", "").isEmpty())
				u.put("PASS", p.get("PASS"));
		}
		for (String campo : CAMPOS_USUARIO)
			if (p.containsKey(campo))
				u.put(campo, p.get(campo));
		return new JSONObject();
	}

	// ------------------------------------------------------------ JSON

	private static JSONObject o(Object... claveValor) throws JSONException {
		JSONObject r = new JSONObject();
		for (int i = 0; i < claveValor.length; i += 2)
			r.put((String) claveValor[i], claveValor[i + 1]);
		return r;
	}

	private static List<String> lista(JSONArray a) throws JSONException {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++)
			r.add(a.getString(i));
		return r;
	}
}
