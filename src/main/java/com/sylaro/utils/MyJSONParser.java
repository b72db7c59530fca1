/*
 * Copies JSON into objects and objects into JSON. Reading, populateObjectFromJSON takes each field
 * from getFields and converts its JSON value with fromJSON, which calls back into
 * populateObjectFromJSON for nested objects. Writing, parseObjectToJSONClass converts each field
 * value with toJSON, which calls back into parseObjectToJSONClass for nested objects. Both
 * directions share the static privacyLevel, so one setting applies to every caller from then on.
 */
package com.sylaro.utils;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills objects from JSON and writes them back by reflection: the JSON key is the field name,
 * superclass fields included and static fields skipped. Privacy level 0 reads and writes public
 * fields only; level 1 adds protected ones and level 2 private ones too.
 */
public class MyJSONParser {

    public static boolean DEBUG = false;

    /**
     * Negative values act like 0, and values above 2 act like 2.
     */
    private static int privacyLevel = 0;

    public static void setPrivacyLevel(int level) {
        privacyLevel = level;
    }

    /**
     * A key missing from the JSON leaves the field's initial value.
     */
    public static <T> T populateObjectFromJSON(Class<T> clazz, JSONObject json) throws JSONException {
        if (json == null)
            return null;
        try {
            // The class needs a constructor without arguments, which may be private; without one
            // the failure comes out as the JSONException below.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : getFields(clazz)) {
                // A JSON null is skipped like a missing key, so the field keeps its initial value.
                if (!json.has(field.getName()) || json.isNull(field.getName()))
                    continue;
                // fromJSON gives null for types it does not handle, such as a List field, and the
                // field is then left as it was.
                Object value = fromJSON(field.getType(), json.get(field.getName()));
                if (value != null) {
                    field.setAccessible(true);
                    field.set(object, value);
                }
            }
            return object;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            if (DEBUG)
                Log.e("MyJSONParser", "populateObjectFromJSON " + clazz.getSimpleName() + ": " + e);
            throw new JSONException("No se puede crear " + clazz.getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Fields that are null are left out of the JSON.
     */
    public static JSONObject parseObjectToJSONClass(Object object) {
        JSONObject json = new JSONObject();
        // A null object gives an empty JSON object, unlike populateObjectFromJSON, which gives
        // null for null.
        if (object == null)
            return json;
        for (Field field : getFields(object.getClass())) {
            try {
                field.setAccessible(true);
                Object value = toJSON(field.get(object));
                if (value != null)
                    json.put(field.getName(), value);
            } catch (Exception e) {
                if (DEBUG)
                    Log.e("MyJSONParser", "parseObjectToJSONClass " + field.getName() + ": " + e);
            }
        }
        return json;
    }

    private static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        // Subclass fields come first. If a field name is declared again in a superclass, the
        // superclass value is put last and replaces the other when writing.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Skipping static fields keeps serialVersionUID out of the JSON.
                if (Modifier.isStatic(mod) || field.isSynthetic())
                    continue;
                // Level 2 also takes package-private fields, because any modifier passes once
                // level 2 is reached.
                if (Modifier.isPublic(mod) || (privacyLevel >= 1 && Modifier.isProtected(mod)) || privacyLevel >= 2)
                    fields.add(field);
            }
        }
        return fields;
    }

    private static Object fromJSON(Class<?> type, Object value) throws JSONException {
        if (type == String.class)
            return value.toString();
        // Numbers are truncated, so 3.9 gives 3. Text is trimmed first, so " 7 " gives 7.
        if (type == int.class || type == Integer.class)
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        if (type == long.class || type == Long.class)
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        if (type == double.class || type == Double.class)
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        // Any text other than "true" in any case gives false, so "1" gives false.
        if (type == boolean.class || type == Boolean.class)
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
        // An array field only accepts a JSONArray. JSON nulls inside it leave the array's default
        // for that slot, null or 0.
        if (type.isArray() && value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            Object array = Array.newInstance(type.getComponentType(), jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                if (!jsonArray.isNull(i))
                    Array.set(array, i, fromJSON(type.getComponentType(), jsonArray.get(i)));
            }
            return array;
        }
        // Only classes outside the java. packages are filled recursively.
        if (value instanceof JSONObject && !type.isPrimitive() && !type.getName().startsWith("java."))
            return populateObjectFromJSON(type, (JSONObject) value);
        return null;
    }

    private static Object toJSON(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        if (value.getClass().isArray()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = toJSON(Array.get(value, i));
                // Null items are written as JSON null, so the other items keep their positions.
                jsonArray.put(item == null ? JSONObject.NULL : item);
            }
            return jsonArray;
        }
        // Other JDK objects, such as lists or dates, are left out.
        if (value.getClass().getName().startsWith("java."))
            return null;
        return parseObjectToJSONClass(value);
    }
}
