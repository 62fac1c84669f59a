/*
 * Checks DeviceConfiguration against values set on Robolectric shadows: telephony fields, the
 * build model and the "ro.semc.version.cust" and "ro.semc.version.cust_revision" system
 * properties. setUp grants the phone-state permission and sets the CDF before each test. The
 * config-dependent tests rely on BackendTestBase leaving the "config" object absent unless a test
 * writes it.
 */
package com.velnenor.xperiabeta.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest extends BackendTestBase {
    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // TelephonyManager's device-ID read needs READ_PHONE_STATE, so the grant comes before any
        // DeviceConfiguration is built.
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This is the same CDF that the last test lists in blacklisted_cdfs, so a config that
        // loaded would flag this device.
        ShadowSystemProperties.override("ro.semc.version.cust", "1111-2222");
    }

    @Test
    public void readsTheDeviceValues() {
        ShadowTelephonyManager telephony = shadowOf(mApplication.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("490154203237518");
        telephony.setSimCountryIso("se");
        telephony.setSimOperatorName("Operator");
        ShadowBuild.setModel("Phone X");
        ShadowSystemProperties.override("ro.semc.version.cust_revision", "R3");

        DeviceConfiguration deviceConfiguration = new DeviceConfiguration(mApplication);
        assertEquals("490154203237518", deviceConfiguration.getDeviceImei());
        assertEquals("Phone X", deviceConfiguration.getDeviceModel());
        assertEquals("1111-2222", deviceConfiguration.getDeviceCdf());
        assertEquals("R3", deviceConfiguration.getDeviceCdfRevision());
        assertEquals("se", deviceConfiguration.getSimCountryISO());
        assertEquals("Operator", deviceConfiguration.getSimOperatorName());
        // The software version is compared with Build.ID itself, so the test holds for whatever ID
        // the runtime reports.
        assertEquals(Build.ID, deviceConfiguration.getSWVersion());
    }

    @Test
    public void withoutConfigEveryDevicePasses() {
        DeviceConfiguration deviceConfiguration = new DeviceConfiguration(mApplication);
        assertFalse(deviceConfiguration.isCdfBlackListed());
        assertTrue(deviceConfiguration.isDeviceSupported());
    }

    @Test
    public void unreadableConfigLoadsNoList() {
        // The JSON stops after "[3," and cannot be parsed. Its blacklisted_cdfs names this
        // device's CDF, yet the result matches having no config at all, so a parse failure loads
        // none of the lists, including ones that come before the broken part.
        sStandIn.put(BuildConfig.BUCKET_NAME, "config",
                "{\"blacklisted_cdfs\":[\"1111-2222\"],\"blacklisted_models\":[],\"supported_cdfs\":[],"
                        + "\"supported_models\":[3,");
        DeviceConfiguration deviceConfiguration = new DeviceConfiguration(mApplication);
        assertFalse(deviceConfiguration.isCdfBlackListed());
        assertTrue(deviceConfiguration.isDeviceSupported());
    }
}
