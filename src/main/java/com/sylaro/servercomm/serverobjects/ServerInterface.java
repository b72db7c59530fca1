/*
 * Server contract: getVersion takes an Android Handler, which SplashActivity supplies as its
 * version-reply handler.
 */
package com.sylaro.servercomm.serverobjects;

import android.os.Handler;

public interface ServerInterface {
    void getVersion(Handler handler);
}
