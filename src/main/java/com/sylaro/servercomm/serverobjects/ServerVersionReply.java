package com.sylaro.servercomm.serverobjects;

/**
 * Version reply: the latest version code and the lowest one that may still run.
 */
public class ServerVersionReply extends BasicServerReply {

    private static final long serialVersionUID = 1L;

    public int LASTVERSION;
    public int CRITICALVERSION;
}
