/*
 * Initializes a payment SDK and keeps its process-wide settings in static fields. initSdk records
 * the context, checks the manifest meta-data version, turns the two secret strings into an RSA
 * private key and then calls CharkhonePaymentF.init. An Application subclass gets this through
 * onCreate and getSecrets; otherwise initSdk must be called directly. The overloads apply an
 * optional setting after base initialization, and the getters lazily cache the version code,
 * typeface and application size from the stored context.
 */
package net.melsafen.jhub;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.util.MarketIntentFactorySDK;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import net.melsafen.jhub.listener.StepListener;
import net.melsafen.jhub.util.AppInfoUtil;

public abstract class CharkhoneSdkApp extends Application {
    public static String TAG = "CharkhoneSdkApp";
    public static RSAPrivateKey privateKey;
    public static Typeface typeface;
    private static Context context;
    private static Integer versionCode;
    private static Long applicationSize;
    private static StepListener stepListener;
    private static Boolean fullscreen;
    private static Integer contentIconId;

@Deprecated
@Keep
public static void initSdk(Context context, String[] secrets, boolean forceToUse, Integer iconId) {
    initSdk(context, secrets, forceToUse);
    setContentIconId(iconId);
}

@Keep
public static void initSdk(Context context, String[] secrets, StepListener stepListener) {
    // Base initialization runs first; if it throws, the listener is never stored.
    initSdk(context, secrets);
    setStepListener(stepListener);
}

@Keep
public static void initSdk(Context context, String[] secrets) {
    // Stored before validation, so the context stays set even when the checks below throw.
    setContext(context);
    // The SDK version declared in the manifest meta-data must match this library's version.
    Integer majorVersion = AppInfoUtil.getMetaDataInt(context, "net.melsafen.jhub.charkhune.sdk.VERSION");
    // Null, -1 and any value other than 502 all take this branch.
    if (majorVersion == null || majorVersion == -1 || !majorVersion.equals(502)) {
        throw new IllegalArgumentException("SDK version must be set in AndroidManifest.xml correctly!");
    } else if (secrets == null || secrets.length != 2) {
        throw new IllegalArgumentException("secrets parameter must be an numeric array of length 2.");
    } else {
        privateKey = buildPrivateKey(secrets[0], secrets[1]);
        CharkhonePaymentF.init();
    }
}

private static RSAPrivateKey buildPrivateKey(String modulus, String privateExponent) {
    try {
        // Reads decimal text with surrounding whitespace trimmed, so secrets {" 3233 ", "2753"}
        // give modulus 3233 and exponent 2753. A null item, non-digit text or a rejected key spec
        // ends in the catch and is rethrown as a RuntimeException.
        BigInteger modulusValue = new BigInteger(modulus.trim());
        BigInteger exponentValue = new BigInteger(privateExponent.trim());
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulusValue, exponentValue);
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
    } catch (Exception e) {
        throw new RuntimeException("Could not parse secret keys. Secret key items should contain numeric characters only.", e);
    }
}

@Deprecated
@Keep
public static void initSdk(Context context, String[] secrets, boolean forceToUse) {
    initSdk(context, secrets);
    // The flag is forwarded only after initSdk succeeds.
    MarketIntentFactorySDK.setForceToUseSDK(forceToUse);
}

@Deprecated
@Keep
public static void initSdk(Context context, String[] secrets, Integer iconId) {
    initSdk(context, secrets);
    setContentIconId(iconId);
}

@Keep
public static void setStepListener(StepListener listener) {
    stepListener = listener;
}

@Override
public void onCreate() {
    super.onCreate();
    // Runs at application start with secrets supplied by the concrete subclass.
    initSdk(this, getSecrets());
}

@Keep
public static void setPlatform(String platform) {
}

public static Boolean isFullscreen() {
    return fullscreen;
}

@Keep
public static void setFullscreen(Boolean value) {
    fullscreen = value;
}

@Keep
public abstract String[] getSecrets();

private static void setContext(Context appContext) {
    context = appContext;
}

public static Context getContext() {
    // Only logs; null is still returned, and callers such as getTypeface dereference it directly,
    // so initSdk must have run first.
    if (context == null) {
        String str = TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("You must initialize CharkhoneSdkApp first. Make sure your Application class extends CharkhoneSdkApp or call initSdk directly.");
        Log.e(str, sb.toString());
    }
    return context;
}

public static Integer getVersionCode() {
    // Cached after the first success; on failure the field stays null, so the lookup is retried on
    // the next call.
    if (versionCode == null) {
        try {
            versionCode = Integer.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 128).versionCode);
        } catch (Exception e) {
            Log.e(TAG, "unable to get application size", e);
        }
    }
    return versionCode;
}

public static Typeface getTypeface() {
    if (typeface == null) {
        typeface = Typeface.createFromAsset(getContext().getAssets(), "font/IRANSans_Light.ttf");
    }
    return typeface;
}

public static Long getApplicationSize() {
    if (applicationSize == null) {
        applicationSize = AppInfoUtil.getApplicationSize(getContext());
    }
    return applicationSize;
}

public static StepListener getStepListener() {
    return stepListener;
}

public static int getSdkVersion() {
    return 1000502;
}

public static Integer getContentIconId() {
    return contentIconId;
}

@Keep
public static void setContentIconId(Integer iconId) {
    contentIconId = iconId;
}

public static boolean hasPermission(String permission) {
    // Zero is PackageManager.PERMISSION_GRANTED, so this returns true only when the caller or this
    // process holds the permission.
    return getContext().checkCallingOrSelfPermission(permission) == 0;
}
}
