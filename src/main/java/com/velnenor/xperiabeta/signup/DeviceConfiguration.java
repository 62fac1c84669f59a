package com.velnenor.xperiabeta.signup;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Used for fetching device configuration such as IMEI, CDF etc.
 * This is used both locally in app, and transmitted to backend for analyzes.
 *
 */
public class DeviceConfiguration {
    /**
     * Holds the application context rather than the one passed in, so this object can outlive an
     * Activity.
     */
    private Context mContext;

    /**
     * Always true here, so every getter guarded by it reads the real device value. When false,
     * those getters return empty strings.
     */
    private static final boolean LOCAL_CONFIG = true;
    private static final boolean LOGS_ENABLED = BuildConfig.LOGS_ENABLED;
    private static final String TAG = "DeviceConfiguration";

    private ArrayList<String> mBlackListedCdfs;
    private ArrayList<String> mBlackListedModels;
    private ArrayList<String> mSupportedCdfs;
    private ArrayList<String> mSupportedModels;


    public DeviceConfiguration(Context context) {
        mContext = context.getApplicationContext();
        readBackendConfig();
    }

    /**
     * Fills the four lists from the backend config, a JSON object holding four arrays of strings
     * in the order the lists are declared. Without a readable config they all stay null.
     */
    private void readBackendConfig() {
        InputStream inputStream = new Amazon().getJsonConfigInputStream();
        if (inputStream == null) {
            return;
        }
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            jsonReader.beginObject();
            ArrayList<String> blackListedCdfs = getArray(jsonReader);
            ArrayList<String> blackListedModels = getArray(jsonReader);
            ArrayList<String> supportedCdfs = getArray(jsonReader);
            ArrayList<String> supportedModels = getArray(jsonReader);
            mBlackListedCdfs = blackListedCdfs;
            mBlackListedModels = blackListedModels;
            mSupportedCdfs = supportedCdfs;
            mSupportedModels = supportedModels;
            debugPrintArray(mBlackListedCdfs);
            debugPrintArray(mBlackListedModels);
            debugPrintArray(mSupportedCdfs);
            debugPrintArray(mSupportedModels);
        } catch (IOException | IllegalStateException e) {
            if (LOGS_ENABLED) {
                Log.e(TAG, "Failed to read the backend config", e);
            }
        } finally {
            try {
                jsonReader.close();
            } catch (IOException e) {
                // Ignore this exception
            }
        }
    }

    /**
     * @return The stored CDF. Empty string of irrelevant in current context.
     */
    public String getDeviceCdf() {
        String cdf = "";
        if (!LOCAL_CONFIG) {
            return cdf;
        }

        // Empty string when the property is unset or the reflective lookup fails.
        return getSystemProperty("ro.semc.version.cust");
    }

    /**
     *
     * @return The stored Customer Revision. Empty string of irrelevant in current context.
     */
    public String getDeviceCdfRevision() {
        if (!LOCAL_CONFIG) {
            return "";
        }

        return getSystemProperty("ro.semc.version.cust_revision");
    }

    /**
     * Gets the device model.
     *
     * @return The model of the device.
     */
    public String getDeviceModel() {
        String model = "";
        if (!LOCAL_CONFIG) {
            return model;
        }

        model = Build.MODEL;
        return model;
    }

    /**
     * Gets the device IMEI.
     * @return The IMEI for the device.
     */
    public String getDeviceImei() {
        String imei = "";
        if (!LOCAL_CONFIG) {
            return imei;
        }

        // Unlike the SIM getters below, nothing here catches exceptions, so a failure from the
        // telephony service reaches the caller.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        imei = tm.getDeviceId();
        return imei;
    }

    /**
     * Gets the blacklist status for CDF of the device
     * @return True if the CDF of the device is blacklist.
     */
    public boolean isCdfBlackListed() {
        String cdf = getDeviceCdf();
        // While no blacklist has been loaded, no CDF counts as blacklisted.
        if (mBlackListedCdfs != null) {
            return mBlackListedCdfs.contains(cdf);
        }
        return false;
    }

    /**
     * Check if the device is supported for BETA program.
     * @return True if the device is supported for BETA program or no supported models are known.
     * False otherwise.
     */
    public boolean isDeviceSupported() {
        String model = getDeviceModel();
        // While no supported-model list has been loaded, every device is accepted. With a list,
        // Build.MODEL must match an entry exactly, including case.
        if (mSupportedModels != null) {
            return mSupportedModels.contains(model);
        }
        return true;
    }

    /**
     * @return country settings for the carrier. Empty string if it can't be read.
     */
    public String getSimCountryISO() {
        String simCountryISO = "";
        // Any failure, such as a missing telephony service, leaves the empty string.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            simCountryISO = telephonyManager.getSimCountryIso();
        } catch (Exception e) {
        }
        return simCountryISO;
    }

    /**
     * Reads the local json file with configuration.
     *
     * @param context
     * @param resId Resource id of the raw resource
     * @return InputStreamReader for the content
     */
    private InputStreamReader getJsonConfigReader(Context context, int resId) {
        // The reader uses the platform default charset, and the caller is responsible for closing
        // it.
        InputStream inputStream = context.getResources().openRawResource(resId);
        if (inputStream != null) {
            return new InputStreamReader(inputStream);
        }
        return null;
    }

    /**
     * Expects the reader to be just before a name whose value is an array of strings. Consumes the
     * name, the whole array and its end. A non-string element makes nextString throw.
     */
    private ArrayList<String> getArray(JsonReader jsonReader) throws IOException {
        ArrayList<String> array = new ArrayList<String>();
        jsonReader.nextName();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            array.add(jsonReader.nextString());
        }
        jsonReader.endArray();
        return array;
    }

    private void debugPrintArray(ArrayList<String> array) {
        for (String string : array) {
            if (LOGS_ENABLED) {
                Log.d(TAG, "-> " + string );
            }
        }
    }

    /**
     * Gets a system property. Used for fetching values from the Android system properties
     *
     * @param propertyName
     * @return the value of the property. Empty string if not found
     */
    private String getSystemProperty(String propertyName) {
        String propertyValue = "";
        try{
            // SystemProperties is not part of the public SDK, so it is reached by reflection. Any
            // reflection failure keeps the empty default.
            Class  systemPropertyClass = Class.forName("android.os.SystemProperties");
            Class[] paramTypes= { String.class };
            Method getMethod = systemPropertyClass.getMethod("get", paramTypes);
            Object[] params = {propertyName};
            // get is static, so the receiver passed to invoke is ignored. An unset property comes
            // back as an empty string.
            propertyValue = (String)getMethod.invoke(systemPropertyClass,params);
        } catch (ClassNotFoundException e) {
            //Ignore this exception
        } catch (NoSuchMethodException e) {
            // Ignore this exception
        } catch (IllegalAccessException e) {
            // Ignore this exception
        } catch (InvocationTargetException e) {
            // Ignore this exception
        }
        return propertyValue;
    }

    /**
     * return name of the operator
     */
    public String getSimOperatorName() {
        String operatorName = "";
        // Any failure leaves the empty string, the same as getSimCountryISO.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getSimOperatorName();
        } catch (Exception e) {
        }
        return operatorName;
    }

    /**
     * @return the SW version installed on device
     */
    public String getSWVersion() {
        return getSystemProperty("ro.build.id");
    }
}
