/*
 * Station record holding a code and a display name; arrayToNames maps a station array to their
 * normalized names, index for index.
 */
package com.sylaro.ventamovil.model;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Estacion implements Serializable {
    private static final long serialVersionUID = -688180695531267425L;

    private String code;
    private String name;

    public String getName() {
        // Collapses each run of whitespace to one space, so "A  B\t C" becomes "A B C".
        return name.replaceAll("\\s+", " ");
    }

    public void setName(String name) {
        this.name = name;
    }

    public static String[] arrayToNames(Estacion[] v) {
        int i = 0;
        String[] s = new String[v.length];
        for (Estacion n : v) {
            s[i++] = n.getName();
        }
        return s;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
