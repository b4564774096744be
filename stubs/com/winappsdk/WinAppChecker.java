// Stand-in for the WinApp SDK, written for this project (not the vendor's code): the check does nothing.
package com.winappsdk;

import android.app.Activity;

public class WinAppChecker {
    public static void startChecking(Activity activity) {
    }
}
