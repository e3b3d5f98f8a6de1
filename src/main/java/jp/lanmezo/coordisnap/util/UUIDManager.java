/*
 * Hands out one device identifier, kept in the "preferences" store under the key "uuid".
 * initialize() must run first: it creates the single instance and, when no identifier is stored
 * yet, starts a background thread that stores a stretched form of the advertising ID. uuid()
 * returns the stored value. If nothing is stored, it builds one from the local IP address, the
 * Wi-Fi MAC address, the current time and Application.market, stretches it and stores it. Both
 * writers check and write while holding the lock on UUIDManager.class, so whichever stores first
 * wins and the other keeps that value.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import jp.lanmezo.coordisnap.Application;

import org.apache.commons.lang3.StringUtils;

public class UUIDManager {
    private final Context context;
    /**
     * Set only by initialize(); until then getInstance() throws.
     */
    private static UUIDManager mInstance;

    private UUIDManager(final Context context) {
        this.context = context;
    }

    /**
     * Throws RuntimeException when initialize() has not run, so it must be called before any
     * uuid() call.
     */
    public static UUIDManager getInstance() {
        if (mInstance == null) {
            GLog.e("UUIDManager", "getInstance - Null");
            throw new RuntimeException("Call initialized");
        }
        return mInstance;
    }

    public String uuid() {
        final SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        final String uuidString;
        // Same lock as the background writer in initialize(), so the contains check and the write
        // happen together and the two writers cannot both store a value.
        synchronized (UUIDManager.class) {
        if (sp.contains(KEY_UUID)) {
            uuidString = sp.getString(KEY_UUID, "");
        } else {
            final String ipAddress = getLocalIpAddress();

            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            final String macAddress = wifiInfo.getMacAddress();

            final long    mstime      = System.currentTimeMillis();

            // Plain concatenation; an IP lookup that found nothing adds an empty part, and the
            // millisecond time makes two builds on the same device differ.
            String salt = ipAddress + macAddress + String.valueOf(mstime) + Application.market;

            salt = HashManager.getStretchedPassword(salt);

            // commit() writes before returning, and the value is read back so both branches return
            // exactly what the store holds.
            sp.edit().putString(KEY_UUID, salt).commit();

            uuidString = sp.getString(KEY_UUID, "");
        }
        }

        return uuidString;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Internal

    private static String getLocalIpAddress() {
        // Walks interfaces in enumeration order and returns the host address of the first
        // non-loopback address found; returns an empty string when there is none or when any
        // exception is thrown, after logging it.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();

                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    return inetAddress.getHostAddress().toString();
                }
            }
        } catch (Exception ex) {
            GLog.e("UUIDManager", "getLocalIpAddress", ex);
        }

        return "";
    }

    //------------------------------------------------------------------------------------------
    // Constant

    private static final String KEY_UUID = "uuid";

    /**
     * Replaces any earlier instance; the background lookup is started only when no identifier is
     * stored yet.
     */
    public static synchronized void initialize(final Context context) {
        mInstance = new UUIDManager(context);

        final SharedPreferences sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        if(!sp.contains(KEY_UUID)){

            // getAdvertisingIdInfo blocks and may not be called on the main thread, so the lookup
            // runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                        String uid = adInfo.getId();
                        GLog.d("DEBUG", "AndroidAdID : " + uid);

                        // An empty advertising ID leaves the store unchanged, so uuid() builds its
                        // own value. A value already stored by uuid() is kept.
                        if (StringUtils.isNotEmpty(uid)) {
                            uid = HashManager.getStretchedPassword(uid);
                            synchronized (UUIDManager.class) {
                                // Checked again under the lock because uuid() may have stored its
                                // own value while the lookup ran.
                                if (!sp.contains(KEY_UUID)) {
                                    sp.edit().putString(KEY_UUID, uid).commit();
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        GLog.e("UUIDManager", "initialize", ex);
                    }
                }
            }).start();
        }
    }
}
