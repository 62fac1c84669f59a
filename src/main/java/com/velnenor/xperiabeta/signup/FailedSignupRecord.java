package com.velnenor.xperiabeta.signup;

/**
 * Signup record used for signup attempts that failed.
 */
public class FailedSignupRecord extends SignupRecord {

    /**
     * Holds "1" when the CDF blacklist caused the failure and "0" when the model check did, as set
     * in SignupActivity.
     */
    public static final String KEY_BLACKLIST_CDF = "blacklist_cdf";

    @Override
    public String getDataAsJson() {
        // Writes exactly these five keys in this fixed order, each with "NULL" as its fallback.
        // Other keys in mData are not written.
        StringBuffer tempBuffer = new StringBuffer();
        tempBuffer.append("{");
        appendJsonDataPart(tempBuffer, "imei", mData.get("imei"), "NULL");
        tempBuffer.append(",");
        appendJsonDataPart(tempBuffer, "cdf", mData.get("cdf"), "NULL");
        tempBuffer.append(",");
        appendJsonDataPart(tempBuffer, KEY_BLACKLIST_CDF, mData.get(KEY_BLACKLIST_CDF), "NULL");
        tempBuffer.append(",");
        appendJsonDataPart(tempBuffer, "model", mData.get("model"), "NULL");
        tempBuffer.append(",");
        appendJsonDataPart(tempBuffer, "sim_country", mData.get("sim_country"), "NULL");
        tempBuffer.append("}");
        return tempBuffer.toString();
    }
}
