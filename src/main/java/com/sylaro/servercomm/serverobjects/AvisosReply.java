/*
 * Server reply holding a notice text in GETAVISOSREPLY; toString prints "null" when that field is
 * unset.
 */
package com.sylaro.servercomm.serverobjects;

public class AvisosReply extends BasicServerReply {
	
    private static final long serialVersionUID = -8818178318393287124L;

    public String GETAVISOSREPLY;

    @Override
    public String toString() {
        return "AvisosReply: " + (GETAVISOSREPLY != null ? GETAVISOSREPLY : "null");
    }
}
