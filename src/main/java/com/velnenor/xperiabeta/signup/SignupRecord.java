/*
 * Collects signup values as string key/value pairs and renders them as a flat JSON object whose
 * values are all strings. putData stores or overwrites one key, getData hands out a new map copied
 * from the stored entries, and getDataAsJson writes a fixed set of keys in a fixed order, putting
 * a default in place of a missing or blank value. Keys outside that set are stored but never
 * written to the JSON.
 */
package com.velnenor.xperiabeta.signup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

/**
 * Class that represents record with relevant values to upload to the application backend.
 */
public class SignupRecord {
    public static final String KEY_AGE = "age";
    public static final String KEY_CDF = "cdf";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_ENROLLED = "enrolled";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_MODEL = "model";
    public static final String KEY_SIM_COUNTRY = "sim_country";
    public static final String KEY_TECH_MATURITY = "tech_maturity";
    public static final String KEY_OPERATOR_NAME = "operator_name";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_SOFTWARE_VERSION = "software_version";

    /**
     * Never read from mData; getDataAsJson writes it with the fixed value true.
     */
    private static final String KEY_NOTIFY = "notify";

    /**
     * Protected, so subclasses can read and change it directly; a put with an existing key
     * replaces the old value.
     */
    protected HashMap<String, String> mData = new HashMap<>();

    public SignupRecord() {
    }

    /**
     * Store data in the record.
     * @param key one of KEY_* constants
     * @param data data that will be stored under given key
     */
    public void putData(@NonNull String key, @Nullable String data) {
        // A null value is stored as null and later written as that key's default.
        mData.put(key, data);
    }

    public HashMap getData() {
        // Changes to the returned map do not touch this record, though the value strings are the
        // same objects.
        return new HashMap(mData);
    }

    public String getDataAsJson() {
        StringBuffer jsonBuffer = new StringBuffer();

        jsonBuffer.append("{");
        // Every key is written even when absent: with no email stored the part reads
        // "email":"NULL", while enrolled falls back to "0".
        appendJsonDataPart(jsonBuffer, KEY_IMEI, mData.get(KEY_IMEI), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_EMAIL, mData.get(KEY_EMAIL), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_AGE, mData.get(KEY_AGE), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_CDF, mData.get(KEY_CDF), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_MODEL, mData.get(KEY_MODEL), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_GENDER, mData.get(KEY_GENDER), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_TECH_MATURITY, mData.get(KEY_TECH_MATURITY), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_ENROLLED, mData.get(KEY_ENROLLED), "0");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_SIM_COUNTRY, mData.get(KEY_SIM_COUNTRY), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_NOTIFY, "true", "true");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_OPERATOR_NAME, mData.get(KEY_OPERATOR_NAME), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_PHONE_NUMBER, mData.get(KEY_PHONE_NUMBER), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_SOFTWARE_VERSION, mData.get(KEY_SOFTWARE_VERSION), "NULL");
        jsonBuffer.append("}");

         return jsonBuffer.toString();
    }

    /**
     * Writes one "key":"value" pair with no separator; the caller adds the commas and braces. Keys
     * are not escaped, so they must be plain text like the KEY_* constants.
     */
    protected void appendJsonDataPart(StringBuffer buffer, String key, String value, String defaultValue) {
        // Blank covers null, empty and whitespace-only, so a value of two spaces is replaced by
        // the default.
        if (isBlank(value)) {
            value = defaultValue;
        }
        // Escape backslashes and quotes so values cannot break out of the JSON string
        if (value != null) {
            // Backslashes are doubled first so the ones added before quotes are not doubled again;
            // a value He said "hi" is written as He said \"hi\".
            value = value.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        buffer.append(
                new StringBuffer()
                        .append("\"")
                        .append(key)
                        .append("\"")
                        .append(":")
                        .append("\"")
                        .append(value)
                        .append("\"")
        );
    }

    protected boolean isBlank(String string) {
        // trim strips leading and trailing characters up to the space character, so tabs and
        // newlines alone also count as blank.
        return string == null || string.trim().length() == 0;
    }
}
