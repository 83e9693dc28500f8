package com.ellaza.android.activity.recognition;

import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Controls active wifi scan from within an app.
 */
public final class WifiScanner {


    /**
     * Gets (and initializes) the singleton instance of the class
     */
    public static synchronized WifiScanner getInstance(WifiManager wifiManager) {
        if (instance == null) {
            instance = new WifiScanner(wifiManager);
        }
        
        return instance;
    }

    
    /**
     * Constructor. Looks up, via reflection, an internal service object of the wifi manager
     * and its scan method taking a boolean.
     */
    private WifiScanner(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        
        try {
            final Class<?> wifiManagerClass = Class.forName(S[1]);
            final Field wifiService = wifiManagerClass.getDeclaredField(S[0]);
            if (wifiService == null) {
                return;
            }
            wifiService.setAccessible(true);
            
            scanService = wifiService.get(wifiManager);
            final Class<?> iScanner = scanService.getClass();
            String name = S[2];
            Class<?>[] theClasses = new Class<?>[] { boolean.class };
            name = MethodSignatureCache.resolveName(name, iScanner, theClasses);
            scanMethod = iScanner.getDeclaredMethod(name, theClasses);
            if (scanMethod == null) {
                return;
            }
            scanMethod.setAccessible(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /** Fires the wifi manager's scan mechanisms and returns true if at least one scan method worked.
     *  Only scans if WiFi is on. */
    public final synchronized boolean scan() {
        boolean didWork = false;
        try {
            if (wifiManager.isWifiEnabled()) {
                if ((scanService != null) && (scanMethod != null)) {
                    try {
                        scanMethod.invoke(scanService, true);
                        
                        didWork = true;
                    }
                    catch (Exception e) {
                        didWork = wifiManager.startScan();
                        
                        if (TimeSync.debug) {
                            didWork = wifiManager.startScan();
                        }
                    }
                }
                else {
                    didWork = wifiManager.startScan();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return didWork;
    }
    
    
    private WifiManager wifiManager = null; // wifi manager to use for everything
    private Object scanService      = null; // if we try the private API -> the corresponding object for actively scanning
    private Method scanMethod       = null; // if we try the private API -> the method to scan
    
    /** Singleton instance of WifiScanner */
    private static WifiScanner instance = null;

    
    private static final String S[] = new String[] {
            "",
            "",
            "",
    };
}
