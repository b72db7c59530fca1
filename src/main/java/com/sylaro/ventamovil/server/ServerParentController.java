package com.sylaro.ventamovil.server;

import android.os.Handler;
import android.util.Log;

import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.MyDate;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class ServerParentController
{
	public static final boolean SEND_UID = true;

	protected String ERROR_NO_INTERNET = "Conexión a internet no disponible, por favor inténtelo de nuevo cuando tenga conexión a internet";
	protected String ERROR_IN_SERVER_RESPONSE = "Información recibida del servidor errónea, por favor inténtelo de nuevo más tarde";

	public static String uid = null;

	public static String asociateParameteres(String[] names, String[] values) throws InconsistentNumberException
	{
		// por si acaso alguien la lía
		if(names == null || values == null || names.length != values.length)
			throw new InconsistentNumberException("Names y values tienen que tener el mismo tamaño");

		String paramsList = names[0] + "='" + values[0] + "'";
		for (int i = 1; i < names.length; i++)
		{
			paramsList += "," + names[i] + "='" + values[i] + "'";
		}
		return paramsList;
	}

	public void downloadParameters(String[] parameters, Handler handler)
	{
		// instanceamos la clase que se encarga de hacer la request
		SoapUrlRequest soapClient = new SoapUrlRequest(handler);

		// necesitamos el ID del usuario
		String userIdParam = "IDUSUARIO " + LogedUser.getUser().getUserID();
		// sumamos uno o dos más por ese parámetro (y el UID si lo hay)
		String[] paramsToConfigure = new String[uid != null ? parameters.length + 2 : parameters.length + 1];

		String parameterName = "s";

		if (SEND_UID && uid != null)
		{
			// Necesitamos el delimitador 'UID'
			paramsToConfigure[0] = uid;
			// y lo añadimos como primer parámetro
			paramsToConfigure[1] = userIdParam;
			// los demás parámetro van a continuación
			System.arraycopy(parameters, 0, paramsToConfigure, 2, parameters.length);
		}
		else
		{
			// lo añadimos como primer parámetro
			paramsToConfigure[0] = userIdParam;
			// los demás parámetro van a continuación
			System.arraycopy(parameters, 0, paramsToConfigure, 1, parameters.length);
		}

		soapClient.sendAsynchronousSoapRequest(parameterName, paramsToConfigure);
	}

	public String getEtapas(String origenCode, String destinoCode, MyDate dateIda, MyDate dateVuelta, int nBilletes, String tipoVuelta, String tipoDescuento, String nBicisIda, String nBicisVuelta, String billetesConsecutivos)
	{
		return "GETETAPAS "
				.concat(String.format("ORIGEN='%s',", origenCode))
				.concat(String.format("DESTINO='%s',", destinoCode))
				.concat(String.format("FECHAIDA='%s',", dateIda.stringThatServerUnderstands()))
				.concat(String.format("FECHAVUELTA='%s',", dateVuelta.stringThatServerUnderstands()))
				.concat(String.format("NBILLETES='%d',", nBilletes))
				.concat(String.format("TIPOVUELTA='%s',", tipoVuelta))
				.concat(String.format("TIPODESCUENTO='%s',", tipoDescuento))
				.concat(String.format("NBICISIDA='%s',", nBicisIda))
				.concat(String.format("NBICISVUELTA='%s',", nBicisVuelta))
				.concat(String.format("BIL='%s',", billetesConsecutivos))
				.concat("SUG='1'");
	}

	public String getDescuentosString(String codeExpediciones)
	{
		String getDtoString = "GETDESCUENTOSEXPEDICION";

		if(codeExpediciones != null && !codeExpediciones.isEmpty())
		{
			String paramsList = " IDU='" + LogedUser.getUser().getUserID() + "',";			// el identificador de la tienda donde deben aplicarse los descuentos
			paramsList += String.format("EXPCODES='%s'", codeExpediciones);
			getDtoString = getDtoString.concat(paramsList);
		}
		// puede ser el getDescuentoString sin los parametros (para la carga inicial) o con los parametros (para los reintentos)
		return getDtoString;
	}

	private String getBusStruct(String idRet, String expedicionCode)
	{
		String getBusStructString = "GETBUSSTRUCT ";

		String paramsList = "IDRET='" + idRet  + "'";
		paramsList += String.format(", EXPEDICIONCODE='%s'", expedicionCode);
		getBusStructString = getBusStructString.concat(paramsList);

		return getBusStructString;
	}

	public String[] getBusStructOcupacion(String originCode, String destinationCode, int nBilletes, String expedicionCodeIda, String idRet)
	{
		Log.i("VentaMovil", originCode + "-	-" + destinationCode + "-	-" + expedicionCodeIda);

		// esta es la primera parte de la llamada
		String getBusStructString = "GETBUSSTRUCT ";
		// esta es la segunda
		String getBusOccupString = "GETBUSOCUPACION ";

		// la primera stringa
		String paramsList = "IDRET='" + idRet + "',";
		paramsList += String.format("EXPEDICIONCODE='%s'", expedicionCodeIda);
		getBusStructString = getBusStructString.concat(paramsList);
		// y la segunda
		paramsList = "IDRET='" + idRet + "',";
		paramsList += String.format("NBILLETES='%d',", nBilletes);
		paramsList += String.format("EXPEDICIONCODE='%s',", expedicionCodeIda);
		// el code del punto de origen
		paramsList += String.format("ORIGENCODE='%s',", originCode);
		// el code del punto de destino
		paramsList += String.format("DESTINOCODE='%s'", destinationCode);
		getBusOccupString = getBusOccupString.concat(paramsList);

		// mandamos las dos
		return new String[] {getBusStructString, getBusOccupString};
	}

	public String[] getBusStructOcupacion(String originCode, String destinationCode, boolean ida, int nBilletes, String expedicionCodeIda, String expedicionCodeVuelta)
	{
		Log.i("VentaMovil", originCode + "-	-" + destinationCode + "-	-" + ida + "-	-" + expedicionCodeIda	+ "-	-" + expedicionCodeVuelta);

		if(!ida)
		{
			// pone IDRET = 1
			return getBusStructOcupacion(originCode, destinationCode, nBilletes, expedicionCodeIda, "1");
		}
		else
		{
			// pone IDRET = 3, con origen y destino invertidos
			return getBusStructOcupacion(destinationCode, originCode, nBilletes, expedicionCodeVuelta, "3");
		}
	}

	public String checkRef(boolean isUserInfo, String originCode, String destinationCode, boolean ida, boolean soloIda, String tipoVuelta, Servicio servicioIda, Servicio servicioVuelta, Asiento[] seatsIda, Asiento[] seatsVuelta, Asiento[] seatsEnlaceIda, Asiento[] seatsEnlaceVuelta, AdaptadorListaTarifas.InfoTarifas[] tarifas, boolean modifying, boolean pedirSeguro)
	{
		String toRet = (isUserInfo) ? "" : "CHECKREF ";

		// ahora ponemos los parámetros

		// EXPEDICION IDA
		String expedicionIda = servicioIda.getETAPAS()[0].getExpedicionCode();
		// EXPEDICION ENLACE IDA
		String enlaceIda = servicioIda.hasEnlace() ? servicioIda.getETAPAS()[1].getExpedicionCode() : "";
		// EXPEDICION VUELTA
		String expedicionVuelta = (ida && !soloIda) ? servicioVuelta.getETAPAS()[0].getExpedicionCode() : "";
		// EXPEDICION ENLACE VUELTA
		String enlaceVuelta = (ida && !soloIda && servicioVuelta.hasEnlace()) ? servicioVuelta.getETAPAS()[1].getExpedicionCode() : "";
		// PLAZA IDA
		String seatsIdaString = Asiento.arrayToString(seatsIda);
		// PLAZA ENLACE IDA
		String enlaceIdaString = servicioIda.hasEnlace() ? Asiento.arrayToString(seatsEnlaceIda) : "";
		// PLAZA VUELTA
		String seatsVueltaString = (ida && !soloIda) ? Asiento.arrayToString(seatsVuelta) : "";
		// PLAZA ENLACE VUELTA
		String enlaceVueltatring = (ida && !soloIda && servicioVuelta.hasEnlace()) ? Asiento.arrayToString(seatsEnlaceVuelta) : "";
		// FECHA IDA
		String dateIda = new MyDate(servicioIda.getDateSalida()).stringThatServerUnderstands();
		// FECHA VUELTA (si no hay vuelta se usa la de ida)
		String dateVuelta = (ida && !soloIda)? new MyDate(servicioVuelta.getDateSalida()).stringThatServerUnderstands() : dateIda;
		// NUMERO DE BILLETES
		int nBilletes = seatsIda.length;
		// TIPO DE VUELTA
		toRet = toRet
				.concat(String.format("SMS='%d',", 0))
				.concat(String.format("TDESCUENTO='%d',", 0))
				.concat(String.format("TVUELTA='%s',", tipoVuelta));

		if (modifying)
		{
			toRet = toRet.concat(String.format("MODIFICANDO='%s',", "SI"));
		}

		toRet = toRet
				// numero de billetes
				.concat(String.format("NBILLETES='%d',", nBilletes))
				// ORIGIN IDA
				.concat(String.format("ORIGENCODE='%s',", originCode))
				// DESTINO IDA
				.concat(String.format("DESTINOCODE='%s',", destinationCode))
				// FECHA IDA
				.concat(String.format("FIDA='%s',", dateIda))
				// FECHA VUELTA (si es que hay)
				.concat(String.format("FVUELTA='%s',", dateVuelta))
				// CODIGO DE ENLACE IDA, si tiene enlace
				.concat(String.format("ENLACEIDA='%s',", servicioIda.ENLACECODE))
				// CODIGO DE ENLACE VUELTA, si tiene enlace
				.concat(String.format("ENLACEVUELTA='%s',", (servicioVuelta != null && servicioVuelta.ENLACECODE != null) ? servicioVuelta.ENLACECODE : ""))
				// EXPEDICION 3 VUELTA
				.concat(String.format("EXP3='%s',", expedicionVuelta))
				// EXPEDICION ENLACE VUELTA
				.concat(String.format("EXP4='%s',", enlaceVuelta))
				// EXPEDICION 1 IDA
				.concat(String.format("EXP1='%s',", expedicionIda))
				// EXPEDICION ENLACE IDA
				.concat(String.format("EXP2='%s',", enlaceIda))
				// PLAZA IDA
				.concat(String.format("PLZ1='%s',", seatsIdaString))
				// PLAZA ENLACE IDA
				.concat(String.format("PLZ2='%s',", enlaceIdaString))
				// PLAZA VUELTA
				.concat(String.format("PLZ3='%s',", seatsVueltaString))
				// PLAZA ENLACE VUELTA
				.concat(String.format("PLZ4='%s',", enlaceVueltatring))

				// TRUE CHECKS SEAT
				.concat(String.format("CHECKPLAZAS='%d',", 1))
				// DESCUENTOS
				.concat(String.format("DTOVIAJEROS='%s',", getDescuentosForServer(tarifas)));
				Log.i("Server", "Descuento length: " + tarifas.length);

		toRet = toRet
					.concat(String.format("DTODOC='%s',", getDocumentsForServer(tarifas)))
					.concat(String.format("DTOFECHA='%s',", getFechaForServer(tarifas)))
					.concat(String.format("BICISIDA='%s',", getBiciForServer(tarifas, true)))
					.concat(String.format("BICISVUELTA='%s',", getBiciForServer(tarifas, false)))
				// el flag de si queremos un seguro de cancelación
				.concat(String.format("USERINFO='%d',", isUserInfo ? 1 : 0))
				.concat(String.format("SEGURO='%s',", pedirSeguro ? 1 : 0));

		if (!isUserInfo)
		{
			toRet = toRet
					.concat(String.format("URLTPV='%d',", 0))
					.concat(String.format("MONEDA='%s'", "EURO"));
			Log.i("ServerParent", toRet);
		}

		return toRet;
	}

	public String setRef(String originCode, String destinationCode, boolean ida, boolean soloIda, String tipoVuelta, Servicio servicioIda, Servicio servicioVuelta, Asiento[] seatsIda, Asiento[] seatsVuelta, Asiento[] seatsEnlaceIda, Asiento[] seatsEnlaceVuelta, AdaptadorListaTarifas.InfoTarifas[] tarifas, User user, boolean modifying, boolean pedirSeguro)
	{
		String toRet = "SETREF ";

		String checkRefParams = checkRef(true, originCode, destinationCode, ida, soloIda, tipoVuelta, servicioIda, servicioVuelta, seatsIda, seatsVuelta, seatsEnlaceIda, seatsEnlaceVuelta, tarifas, modifying, pedirSeguro);

		// YA TENEMOS LA PRIMERA PARTE, pillo los usuarios
		toRet = toRet.concat(checkRefParams);

		toRet = toRet
				// ID
				.concat(String.format("ID='%s',", user.ID))
				// NAME
				.concat(String.format("NOM='%s',", user.NOM))
				// APE1
				.concat(String.format("AP1='%s',", user.AP1))
				// APE2
				.concat(String.format("AP2='%s',", user.AP2))
				// DNI
				.concat(String.format("DNI='%s',", user.DNI))
				// TEL
				.concat(String.format("TEL='%s',", user.TEL))
				// DIRECCION
				.concat(String.format("DIR='%s',", user.DIR))
				// email
				.concat(String.format("EMA='%s',", user.EMA))
				// CIUDAD
				.concat(String.format("CDD='%s',", user.CDD))
				// CP
				.concat(String.format("CDP='%s',", user.CDP))
				//PROVINCIA
				.concat(String.format("PRV='%s',", user.PRV))
				// PAIS
				.concat(String.format("PAI='%s',", user.PAI))
				// TIP
				.concat(String.format("TIP='%s',", user.TIP))
				// REF
				.concat(String.format("REF='%s',", ""));

		// IP del dispositivo, o la local si no se encuentra
		String ipAddress = getIPAddress(true);
		toRet = toRet.concat(String.format("IP='%s',", (ipAddress.isEmpty() ? "127.0.0.1" : ipAddress)))
				.concat(String.format("CONTROL='%s',", ""))
				.concat(String.format("XPD='%s',", ""));

		toRet = toRet
				.concat(String.format("URLTPV='%d',", 0))
				.concat(String.format("MONEDA='%s'", "EURO"));
		Log.i("ServerParent", "Params: " + toRet);

		return toRet;
	}

	public String checkRefByRef(String referenceNumber)
	{
		String toRet = "CHECKREFBYREF ";

		toRet = toRet
				// REF
				.concat(String.format("REF='%s',", referenceNumber))
				.concat(String.format("CONTROL='%s',", ""));

		return toRet;
	}

	public String serverbuyRef(String referenceNumber, String codeCompra, String importe, String date, String firma)
	{
		String toRet = "BUYREFTPV ";

		toRet = toRet
				// REF
				.concat(String.format("REF='%s',", referenceNumber))
				// COMPRA
				.concat(String.format("COMPRA='%s',", codeCompra))
				// IMPORTE
				.concat(String.format("IMPORTE='%s',", importe))
				// FECHA
				.concat(String.format("FECHA='%s',", date))
				// FIRMA
				.concat(String.format("FIRMA='%s'", firma));

		return toRet;
	}

	public String getAnulaRef(Billete billete)
	{
		return getAnulaRef(billete.NUMREF, billete.BIL);
	}

	public String getAnulaRef(String referenceNumber, String billetes)
	{
		String toRet = "GETANULBILREF ";

		toRet = toRet
				// NBIL, el número de billete
				.concat(String.format("NBIL='%s',", billetes))
				// NREF, el número de referencia
				.concat(String.format("NREF='%s'", referenceNumber));

		return toRet;
	}

	public String getImporteModif(String referenceNumber, String billetes)
	{
		String toRet = "GETIMPORTEMODIF ";

		toRet = toRet
				// NBIL, el número de billete
				.concat(String.format("NBIL='%s'", billetes));

		return toRet;
	}

	public String getModifRef(Billete billete)
	{
		return getModifRef(billete.NUMREF, billete.BIL);
	}

	public String getModifRef(String referenceNumber, String billetes)
	{
		String toRet = "GETBILREF ";

		toRet = toRet
				// REF, el número de billete
				.concat(String.format("NBIL='%s',", billetes))
				// NUMREF, el número de referencia del billete
				.concat(String.format("NREF='%s'", referenceNumber));

		return toRet;
	}

	public String getBilleteRef(String referenceNumber, String billetes)
	{
		String toRet = "GETBILLETES ";

		toRet = toRet
				// REF, el número de billete
				.concat(String.format("NBIL='%s',", billetes))
				// NUMREF, el número de referencia del billete
				.concat(String.format("NREF='%s'", referenceNumber));

		return toRet;
	}

	public String getNewPass(String email)
	{
		String toRet = "GETNEWPASS ";

		toRet = toRet
				// EMAIL
				.concat(String.format("EMAIL='%s'", email));

		return toRet;
	}

	public String getAnulaBilletes(Billete[] billetes, User user, String gastos)
	{
		// pares billete,importe de anulación separados por comas
		String billList = "";
		for (Billete billete : billetes)
		{
			billList = billList.concat(billete.BIL + "," + billete.IMPORTEANUL + ",");
		}

		String toRet = "ANULABILL "
				.concat(String.format("BILL='%s',", billList.length() > 2 ? billList.substring(0, billList.length() - 1) : billList))
				.concat(String.format("ID='%s'", user.ID));

		return (gastos != null && !gastos.isEmpty()) ? toRet.concat(String.format(",GASTOS='%s'", gastos)) : toRet;
	}

	private String getDescuentosForServer(AdaptadorListaTarifas.InfoTarifas[] tarifas)
	{
		String toRet = "";
		for(int i = 0, length = tarifas.length; i < length; ++i)
		{
			toRet = toRet.concat("," + tarifas[i].getTarifa());
		}
		return toRet.length() > 0 ? toRet.substring(1) : toRet;
	}

	private String getBiciForServer(AdaptadorListaTarifas.InfoTarifas[] tarifas, boolean ida)
	{
		String toRet = "";
		for(AdaptadorListaTarifas.InfoTarifas tarifaItem : tarifas)
		{
			toRet = toRet.concat("," + (ida ? tarifaItem.getBiciIdaForServer() : tarifaItem.getBiciVueltaForServer()));
		}
		return toRet.length() > 0 ? toRet.substring(1) : toRet;
	}

	private String getDocumentsForServer(AdaptadorListaTarifas.InfoTarifas[] tarifas)
	{
		String toRet = "";
		for(int i = 0, length = tarifas.length; i < length; ++i)
		{
			toRet = toRet.concat("," + tarifas[i].getDocumento());
		}
		return toRet.length() > 0 ? toRet.substring(1) : toRet;
	}

	private String getFechaForServer(AdaptadorListaTarifas.InfoTarifas[] tarifas)
	{
		String toRet = "";
		for(int i = 0, length = tarifas.length; i < length; ++i)
		{
			toRet = toRet.concat("," + tarifas[i].getFechaForServer());
		}
		return toRet.length() > 0 ? toRet.substring(1) : toRet;
	}

	public static String getIPAddress(boolean useIPv4)
	{
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{
					if (!addr.isLoopbackAddress())
					{
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = addr instanceof Inet4Address;
						if (useIPv4)
						{
							if (isIPv4)
								return sAddr;
						}
						else
						{
							if (!isIPv4)
							{
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix

								return delim >= 0 ? sAddr.substring(0, delim) : sAddr;
							}
						}
					}
				}
			}
		}
		catch (Exception ex) { }
		return "";
	}

	// sustituye las comillas simples, que delimitan los valores de los parámetros
	public static String reformatStringForServer(String str)
	{
		return str.replaceAll("'", "`");
	}

	public String[] getConfigInitParams()
	{
		return new String[] { "LOADCONFIG", "GETDEFAULTS", "GETESTACIONES", "GETDESCUENTOSEXPEDICION", "GETVUELTAS", "GETFLAG config" };
	}
}
