/*
 * Drives the license request calls of LstDrmv2Module through ModuleTestBase.resolve and checks the
 * result code and the additionalParams that each promise resolves to. Failure cases reuse the
 * shared key-value arrays with one entry replaced. One case adds a second display so that the
 * module's screen check applies.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

public class LicenseRequestTest extends ModuleTestBase {
    /**
     * Keys and values alternate: even indexes hold keys and odd indexes hold values.
     */
    private static final Object[] TOKEN_INPUTS = {"schoolId", 3, "studentId", 4, "courseId", 5, "lessonId", 6,
            "questionId", 7, "deviceType", 1, "appVersion", "2.1", "apkSignature", "ab:cd"};
    private static final Object[] LICENSE_REQUEST_INPUTS = {"schoolId", 3, "studentId", 4, "courseId", 5,
            "lessonId", 6, "mockTestId", 0, "questionId", 7, "contentId", "content-9", "shouldEncryptLic", 0,
            "isPaid", 1, "messageType", "x", "lrToken", "lr", "qrToken", "qr", "appType", "a", "encMode", "cenc",
            "licId", 2, "token", "t", "isPersistentLicense", 1};

    @Test
    public void signedUrlToken() throws Exception {
        Object drmResult = resolve(module::getSignedUrlTokenRequest, TOKEN_INPUTS);
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(drmResult));
        assertNotEquals("", additionalParam(drmResult, "token"));

        // clone leaves the shared array intact for the other tests; index 13 is the value of
        // appVersion.
        Object[] noAppVersion = TOKEN_INPUTS.clone();
        noAppVersion[13] = "";
        assertEquals(LstDrmv2Module.ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, result(resolve(module::getSignedUrlTokenRequest, noAppVersion)));
    }

    @Test
    public void licenseRequestCarriesItsInputs() throws Exception {
        Object drmResult = resolve(module::getDRMLicenseRequest, LICENSE_REQUEST_INPUTS);
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(drmResult));
        JSONObject request = new JSONObject(additionalParam(drmResult, "licenseRequest"));
        assertEquals("content-9", request.getString("contentId"));
        // The request is expected to carry messageType license-request, even though the input
        // passes "x".
        assertEquals("license-request", request.getString("messageType"));
    }

    @Test
    public void licenseRequestFailsOnMissingInputOrSecondScreen() throws Exception {
        Object[] noContentId = LICENSE_REQUEST_INPUTS.clone();
        // Index 12 is the contentId key itself, so renaming it leaves the map with no contentId
        // while the value stays under another key.
        noContentId[12] = "missing";
        assertEquals(LstDrmv2Module.ERR_GEN_LIC_REQUEST_FAILED, result(resolve(module::getDRMLicenseRequest, noContentId)));

        // Robolectric adds a second display. After that, the inputs that succeeded above are
        // refused with ERR_MULTIPLE_SCREENS.
        int displayId = ShadowDisplayManager.addDisplay("w800dp-h600dp");
        shadowOf(((DisplayManager) reactContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId)).setName("HDMI screen");
        assertEquals(LstDrmv2Module.ERR_MULTIPLE_SCREENS, result(resolve(module::getDRMLicenseRequest, LICENSE_REQUEST_INPUTS)));
    }

    @Test
    public void encryptThenDecryptGivesTheLicenseBack() throws Exception {
        // The encrypted text from licenseRequest goes unchanged into decryptLicenseRequest, so the
        // round trip must give back the original JSON.
        String encrypted = additionalParam(resolve(module::encryptLicenseRequest, "licenseStr", "{\"lic\":1}"), "licenseRequest");
        Object decrypted = resolve(module::decryptLicenseRequest, "licenseStr", encrypted);
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(decrypted));
        assertEquals("{\"lic\":1}", additionalParam(decrypted, "licenseRequest"));

        assertEquals(LstDrmv2Module.ERR_DEC_LIC_REQUEST_FAILED, result(resolve(module::decryptLicenseRequest, "licenseStr", "not a license")));
    }

    @Test
    public void setCurrentLicenseIsRefused() throws Exception {
        // This call is expected to fail even with every input present.
        Object drmResult = resolve(module::setCurrentDRMLicense, "schoolId", 3, "studentId", 4, "lessonOrQuestionId", 6,
                "lstLicenseEncryptedBase64", "AAAA", "contentPathPrefix", "1/2/3/4");
        assertEquals(LstDrmv2Module.ERR_SET_LICENSE_FAILED, result(drmResult));
    }
}
