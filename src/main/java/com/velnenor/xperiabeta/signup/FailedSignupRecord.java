/*
 * Builds the JSON text for a signup attempt that failed the device checks. SignupActivity fills
 * all five keys and sends the result to the failure bucket through Amazon.putFailingRecord.
 */
package com.velnenor.xperiabeta.signup;

/**
 * Signup record used for signup attempts that failed.
 */
public class FailedSignupRecord extends SignupRecord {

    public static final String KEY_BLACKLIST_CDF = "blacklist_cdf";

    @Override
    public String getDataAsJson() {
        // Five parts are written in a fixed order inside braces, with a comma only between parts
        // and none after the last. Each part gets "NULL" as its last argument.
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{");
        appendJsonDataPart(jsonBuffer, KEY_IMEI, mData.get(KEY_IMEI), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_CDF, mData.get(KEY_CDF), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_BLACKLIST_CDF, mData.get(KEY_BLACKLIST_CDF), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_MODEL, mData.get(KEY_MODEL), "NULL");
        jsonBuffer.append(",");
        appendJsonDataPart(jsonBuffer, KEY_SIM_COUNTRY, mData.get(KEY_SIM_COUNTRY), "NULL");
        jsonBuffer.append("}");
        return jsonBuffer.toString();
    }
}
