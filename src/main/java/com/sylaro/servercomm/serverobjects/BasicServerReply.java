/*
 * Serializable base for server replies: cod and desc start as empty strings, while the three error
 * fields start null.
 */
package com.sylaro.servercomm.serverobjects;

import java.io.Serializable;

public abstract class BasicServerReply implements Serializable {
    private static final long serialVersionUID = 2565723100259158086L;
    
    public String cod = "";
    public String desc = "";
    
    public String error;
    public String errorDesc;
    public String ERROR;
}
