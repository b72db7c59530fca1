/*
 * Checks how MyJSONParser.populateObjectFromJSON maps server JSON onto reply classes, and that
 * User and BilletesGuardados come back whole after a write and a read. Keys missing from the JSON
 * leave nulls or the class's own defaults. Each test sets the privacy level it needs, because the
 * level is set through a static call. Two reflection helpers fill every public String field and
 * then compare the copies field by field.
 */
package com.sylaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.serverObjects.AutobusReply;
import com.sylaro.ventamovil.server.serverObjects.ServerDestinos;
import com.sylaro.ventamovil.server.serverObjects.ServerEtapasReply;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.server.serverObjects.VersionReply;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing rules the server replies and the stored user and tickets rely on. */
@RunWith(RobolectricTestRunner.class)
public class MyJSONParserTest {

    /** Nested objects and arrays, the inherited ERROR, numbers read as text or int, defaults kept. */
    @Test
    public void respuestasAnidadas() throws Exception {
        MyJSONParser.setPrivacyLevel(2);
        JSONObject etapas = new JSONObject("{\"GETETAPASREPLY\":{\"ERROR\":\"0\",\"IMPORTEVUELTAABIERTA\":\"900\","
                + "\"DATOSIDA\":{\"SERVICIOS\":[{\"HSALIDA\":\"20300101 8:0\",\"TOTALE\":1250,"
                + "\"ETAPAS\":[{\"EXPEDICIONCODE\":\"E1\"},{\"EXPEDICIONCODE\":\"E2\"}]}]}}}");
        ServerEtapasReply r = MyJSONParser.populateObjectFromJSON(ServerEtapasReply.class,
                etapas.getJSONObject("GETETAPASREPLY"));
        assertEquals("0", r.ERROR);
        assertEquals("900", r.IMPORTEVUELTAABIERTA);
        // TOTALE is a JSON number, 1250, yet it comes back as the text "1250".
        assertEquals("1250", r.DATOSIDA.SERVICIOS[0].TOTALE);
        assertEquals("E2", r.DATOSIDA.SERVICIOS[0].ETAPAS[1].EXPEDICIONCODE);
        // There is no DATOSVUELTA key in the JSON, so the field stays null rather than becoming an
        // empty object.
        assertNull(r.DATOSVUELTA);

        AutobusReply bus = MyJSONParser.populateObjectFromJSON(AutobusReply.class, new JSONObject(
                "{\"GETBUSSTRUCTREPLY\":{\"H\":\"300\",\"W\":\"100\",\"SEATH\":\"20\",\"SEATW\":\"18\","
                + "\"STRUCT\":[{\"X\":\"10\",\"Y\":\"5\",\"NAME\":\"1\",\"TYPE\":\"AS\"}]},"
                + "\"GETBUSOCUPACIONREPLY\":{\"A\":[{\"NAME\":\"1\",\"STATE\":\"1\"}]}}"));
        // H, W, SEATH, SEATW and X arrive as text, such as "300", and the getters give ints.
        assertEquals(300, bus.GETBUSSTRUCTREPLY.getH());
        assertEquals(100, bus.GETBUSSTRUCTREPLY.getW());
        assertEquals(20, bus.GETBUSSTRUCTREPLY.getSeatH());
        assertEquals(18, bus.GETBUSSTRUCTREPLY.getSeatW());
        assertEquals(10, bus.GETBUSSTRUCTREPLY.STRUCT[0].getX());
        // Seat "1" has STATE "1", which isOcupado reports as taken.
        assertTrue(bus.GETBUSOCUPACIONREPLY.isOcupado("1"));

        ServerInitConfigReply ini = MyJSONParser.populateObjectFromJSON(ServerInitConfigReply.class, new JSONObject(
                "{\"GETCONFIGREPLY\":{\"TIPOTASA\":\"3\",\"GASTOSCOMPRA\":\"0\"},\"GETDEFAULTSREPLY\":{\"FECHALIMITE\":\"20301231\"}}"));
        // TIPOTASA "3" is compared with the int 3, while GASTOSCOMPRA stays the text "0". The
        // absent GASTOSMODIF and the absent top-level ERROR stay null.
        assertEquals(3, ini.GETCONFIGREPLY.TIPOTASA);
        assertEquals("0", ini.GETCONFIGREPLY.GASTOSCOMPRA);
        assertNull(ini.GETCONFIGREPLY.GASTOSMODIF);
        assertEquals("20301231", ini.GETDEFAULTSREPLY.FECHALIMITE);
        assertNull(ini.ERROR);

        VersionReply v = MyJSONParser.populateObjectFromJSON(VersionReply.class, new JSONObject("{\"LASTVERSION\":7}"));
        // LASTVERSION comes as a number. CRITICALVERSION is not in the JSON, so its "0" is the
        // value the class holds before parsing.
        assertEquals(7, v.getLastVersion());
        assertEquals("0", v.CRITICALVERSION);
    }

    /** Estacion has only private fields: level 0 leaves them, level 2 fills them. */
    @Test
    public void nivelesDePrivacidad() throws Exception {
        // The name has two spaces between its words, and the check below expects one.
        JSONObject json = new JSONObject("{\"SETORIGENREPLY\":[{\"code\":\"A\",\"name\":\"Alfa  Norte\"}]}");
        MyJSONParser.setPrivacyLevel(0);
        assertNull(MyJSONParser.populateObjectFromJSON(ServerDestinos.class, json).SETORIGENREPLY[0].getCode());
        MyJSONParser.setPrivacyLevel(2);
        ServerDestinos d = MyJSONParser.populateObjectFromJSON(ServerDestinos.class, json);
        assertEquals("A", d.SETORIGENREPLY[0].getCode());
        assertEquals("Alfa Norte", d.SETORIGENREPLY[0].getName());
    }

    /** The user stored in SharedPreferences comes back whole; null fields stay out of the server params. */
    @Test
    public void usuario() throws Exception {
        MyJSONParser.setPrivacyLevel(2);
        User u = rellenar(new User());
        // Writing with getJSON and reading with populateFromJSON must give back every text field,
        // escaped characters included.
        User leido = User.populateFromJSON(u.getJSON());
        for (Field f : camposTexto(User.class))
            assertEquals(f.getName(), f.get(u), f.get(leido));

        User nuevo = new User();
        nuevo.USER = "pepe";
        nuevo.NOM = "Ana";
        nuevo.ID = "7";
        // EMA was never set, yet it goes out as '', and COMISION goes out as '0'. PASS and ERROR
        // must be absent. The regex matches PASS only at the start or right after a comma, so a
        // key such as OLDPASS would not trip it.
        String params = nuevo.encapsuleParamsForServer();
        assertTrue(params, params.startsWith("USER='pepe',"));
        assertTrue(params, params.contains(",NOM='Ana',") && params.contains(",ID='7',") && params.contains(",EMA='',"));
        assertTrue(params, params.endsWith(",COMISION='0'"));
        assertFalse(params, params.contains("null") || params.matches("(^|.*,)PASS=.*") || params.contains("ERROR"));
    }

    /** Stored tickets come back with every text field. */
    @Test
    public void billetesGuardados() throws Exception {
        // The test starts with no logged user before the tickets are stored.
        LogedUser.closeSession();
        Billete b = rellenar(new Billete());
        // Two fields that rellenar filled with text are overwritten: the IDU becomes "0" and the
        // arrival becomes a yyyyMMdd HH:mm time far in the future.
        b.IDU = "0";
        b.LLEGADA = "20991231 10:00";
        BilletesGuardados guardados = new BilletesGuardados();
        guardados.updateServerBilletes(new Billete[] { b });
        guardados.storeBilletesToMemory(RuntimeEnvironment.getApplication());

        // The level is set only before reading back. Storing came first, at whatever level earlier
        // tests left.
        MyJSONParser.setPrivacyLevel(2);
        BilletesGuardados leidos = BilletesGuardados.retrieveBilletesFromMemory(RuntimeEnvironment.getApplication());
        assertEquals(1, leidos.billetes.length);
        for (Field f : camposTexto(Billete.class))
            assertEquals(f.getName(), f.get(b), f.get(leidos.billetes[0]));
        // The single stored ticket also comes back in billetesPendientes.
        assertEquals(1, leidos.billetesPendientes.length);
    }

    /**
     * getFields gives public fields, inherited ones included. Static and non-String fields are
     * dropped.
     */
    private static Field[] camposTexto(Class<?> clase) {
        return java.util.Arrays.stream(clase.getFields())
                .filter(f -> f.getType() == String.class && !Modifier.isStatic(f.getModifiers()))
                .toArray(Field[]::new);
    }

    /** Gives every public String field its own value, with characters JSON escapes. */
    private static <T> T rellenar(T objeto) throws Exception {
        // Each value starts with the field name, so a value that lands in the wrong field fails
        // the test. Each also adds '/', '"' and 'ñ', which JSON writing may escape.
        for (Field f : camposTexto(objeto.getClass()))
            f.set(objeto, f.getName() + " a/b \"ñ\"");
        return objeto;
    }
}
