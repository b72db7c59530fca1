/*
 * User account data exchanged with the server as JSON, with defaults so an unpopulated instance
 * has empty fields, ID "0" and COMISION "0". populateFromJSONServer unwraps the GETUSERDATAREPLY
 * object and hands it to populateFromJSON, which fills the fields through MyJSONParser; getJSON
 * and encapsuleParamsForServer turn an instance back into text.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.server.serverObjects.BasicServerReply;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BasicServerReply {

    private static final long serialVersionUID = -7883823402995933101L;

    public String USER, PASS;

    public String ID = "0", NOM = "", AP1 = "", AP2 = "", DNI = "", TEL = "",
            FAX = "", DIR = "", EMA = "", TIP = "", CDD = "", CDP = "",
            PRV = "", PAI = "", OLDPASS = "", COMISION = "0";

    /**
     * Trims the profile fields; USER, PASS, OLDPASS and COMISION are left as they are, and each
     * trimmed field must be non-null.
     */
    public void doTrim() {
        TIP = TIP.trim();
        PRV = PRV.trim();

        PAI = PAI.trim();
        AP1 = AP1.trim();
        NOM = NOM.trim();
        AP2 = AP2.trim();
        DIR = DIR.trim();
        DNI = DNI.trim();
        CDP = CDP.trim();
        TEL = TEL.trim();
        EMA = EMA.trim();
        ID = ID.trim();
        CDD = CDD.trim();
        FAX = FAX.trim();

    }

    public String getName() {
        return NOM;
    }

    public String getUserID() {
        return ID;
    }

    public static User populateFromJSONServer(String jsonServer) throws JSONException {

        JSONObject jo = (new JSONObject(jsonServer)).getJSONObject("GETUSERDATAREPLY");

        return populateFromJSON(jo);
    }

    public static User populateFromJSON(String jsonStr) throws JSONException {
         return populateFromJSON(new JSONObject(jsonStr));
    }

    public static User populateFromJSON(JSONObject jo) throws JSONException {

        if(jo!=null) {
            User u = MyJSONParser.populateObjectFromJSON(User.class, jo);
            Log.i("VentaMovil", "Usuario recibido: " + u);
            return u;
        }
        else
            return null;
    }

    public String getJSON() {
        return MyJSONParser.parseObjectToJSONClass(this).toString();
    }

    public String encapsuleParamsForServer() {

        try {
            MyJSONParser.setPrivacyLevel(0);

            // Each "KEY":"value" pair followed by a comma or closing brace becomes KEY='value',
            // then COMISION is appended and substring(1) drops the leading brace. Example:
            // {"NOM":"A","ID":"7"} becomes NOM='A',ID='7',COMISION='0'. Pairs whose value is not a
            // quoted string stay in JSON form.
            String jsonStr = MyJSONParser.parseObjectToJSONClass(this)
                    .toString()
                    // Transformamos el JSON a parámetros clave='valor'...
                    .replaceAll("\"([^\"]+)\":\"([^\"]*)\"[,\\}]", "$1='$2',")
                            // ...añadimos el parámetro de comisión
                    .concat("COMISION='" + COMISION + "'")
                            // Y eliminamos la llave inicial
                    .substring(1);
            return jsonStr;

        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("User", "ArrayIndexOutOfBoundsException creating JSON from user: " + e.getMessage());
            NicePrinting.printStackTraceToLog("User", e);
        } catch (IllegalArgumentException e) {
            Log.e("User", "IllegalArgumentException creating JSON from user: " + e.getMessage());
        }
        return "";
    }

    @Override
    public String toString() {
        return "Nombre: " + getName() + "\t User ID: " + getUserID();
    }
}
