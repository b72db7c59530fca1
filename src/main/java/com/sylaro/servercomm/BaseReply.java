package com.sylaro.servercomm;

import java.io.Serializable;

/**
 * Reply read by MyHandlerG: error 0 means OK, any other value goes to onError with errorDesc.
 */
public class BaseReply implements Serializable {
    private static final long serialVersionUID = 1L;

    public int error;
    public String errorDesc;
}
