// Stand-in for the Tapjoy SDK, written for this project (not the vendor's code): does nothing.
package com.tapjoy;

public class TapjoyConnect {
    private static final TapjoyConnect instance = new TapjoyConnect();

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void appPause() {
    }

    public void appResume() {
    }
}
