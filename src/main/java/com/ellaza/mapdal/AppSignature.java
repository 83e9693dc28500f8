/*
 * Builds an identity string for the running app from its signing certificate and package name.
 * getAmMd5 asks getCertificateSHA1 for the SHA-1 of the signing certificate, which reads the raw
 * certificate bytes through getSignature. It joins that hex with the package name as
 * "<sha1>;<package>" and returns the uppercase hex MD5 of those bytes. Lookup failures are printed
 * and turn into null returns. All helpers are static.
 */
package com.ellaza.mapdal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AppSignature {
    private final static String TAG = "[" + AppSignature.class.getSimpleName() + "]";
    
    public AppSignature(Context context) {
	}

    /**
     * The result is 32 uppercase hex characters because MD5 yields 16 bytes. It is null only if
     * MD5 is unavailable, and the joined string is encoded with the platform default charset.
     */
    public static String getAmMd5(Context context) {
        String am = null;
        String amString = getCertificateSHA1(context) + ";" + context.getPackageName();
        byte[] ambyte = amString.getBytes();
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(ambyte);
            byte[] t = messageDigest.digest();
            am = byte2HexFormatted(t);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return am;
    }

    private static byte[] getSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is used, so an app signed with several certificates is
            // identified by that one alone.
            byte[] signature = packageInfo.signatures[0].toByteArray();// 获取当前应用签名
            return signature;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static String getCertificateSHA1(Context context) {
        String digestString = null;
        byte[] mCertificateDigest = getSignature(context);
        if (mCertificateDigest != null) {
            InputStream certStream = new ByteArrayInputStream(mCertificateDigest);
            X509Certificate x509 = null;
            try {
                x509 = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(certStream);
                // The digest covers the full DER-encoded certificate, not only its key, giving 20
                // bytes and 40 hex characters.
                byte[] publicKey = MessageDigest.getInstance("SHA1").digest(x509.getEncoded());
                digestString = byte2HexFormatted(publicKey);
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return digestString;
    }
    
    @SuppressLint("DefaultLocale")
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so only the last two digits are
            // kept: 0x80 gives "ffffff80", then "80". Small values are zero-padded: 0x05 gives
            // "5", then "05".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1)
                h = "0" + h;
            if (l > 2)
                h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
        }
        return str.toString();
    }
    
}
