/*
 * Process-wide holder of the current user, kept in static fields and restorable from
 * SharedPreferences. getUser lazily creates a default User, whose ID "0" makes isLogedIn report
 * false, and records the time of that creation; closeSession clears both so the next getUser
 * starts over.
 */
package com.sylaro.ventamovil.model;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;

public class LogedUser implements Serializable {

    public static final String SHARED_USR_ID_KEY = "shared_preference_usr_ID__key";
    public static final String SHARED_USR_JSON_KEY = "shared_preference_usr_JSON_key";

    private static final long serialVersionUID = -8942044365555221420L;

    static User staticUser;

    private static Date lastActionTime;

    private LogedUser() {

    }

    public static User getUser() {
        if (staticUser == null) {
            staticUser = new User();
            // The timestamp is set only when a fresh default user is created, not on each call.
            setLastAction(new Date());
        }
        return staticUser;

    }

    public static void setUser(User user) {
        staticUser = user;
    }

    public static boolean isLogedIn() {
        return !getUser().ID.equals("0");
    }

    private static void setLastAction(Date lastActionTime) {
        LogedUser.lastActionTime = lastActionTime;
    }

    public static void getUserFromSharedMemory(SharedPreferences shared) {

        // "null" is the string sentinel for a missing value; if the ID key is absent or holds
        // "null", no user is loaded.
        String userID = "null";
        String userJSON = "null";

        if (shared.contains(SHARED_USR_ID_KEY))
            userID = shared.getString(SHARED_USR_ID_KEY, "null");

        if (!userID.equals("null")) {

            if (shared.contains(SHARED_USR_JSON_KEY))
                userJSON = shared.getString(SHARED_USR_JSON_KEY, "null");

            try {
                // If the JSON key is missing, the sentinel "null" is parsed; any JSONException is
                // logged and the current user is left as it was.
                LogedUser.setUser(User.populateFromJSON(userJSON));
                Log.d("LogedUser", "Usuario cargado de shared: " + LogedUser.getUser().NOM + " - " + LogedUser.getUser().AP1 + " - " + LogedUser.getUser().AP2 + " Dni: " + LogedUser.getUser().DNI + "Mail: "
                        + LogedUser.getUser().EMA);
            } catch (JSONException e) {
                Log.e("LogedUser", "Error convirtiendo user de shared JSON  " + e.getMessage());
            }
        }
    }

    public static Date getLastActionTime() {
        return lastActionTime;
    }

    public static void closeSession() {
        setLastAction(null);
        staticUser = null;
    }

}
