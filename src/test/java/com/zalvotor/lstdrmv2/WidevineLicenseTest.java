package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import stubs.widevine.LicenseServer;

public class WidevineLicenseTest extends ModuleTestBase {
    @Test
    public void licenseServerRefusalEndsTheDownload() throws Exception {
        LicenseServer server = new LicenseServer(0);
        try {
            Object drmResult = resolve(module::getWidevineLicense, "lstLicRequest", "req-1", "wvLicenseServerUrl", server.getUrl(),
                    "contentId", "content-42", "isCtr", true, "lrtoken", "lr-7");
            assertEquals(LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION, result(drmResult));
            assertTrue(new String(server.lastRequestBody, StandardCharsets.ISO_8859_1).contains("content-42"));
            assertEquals("req-1", server.lastRequestHeaders.getFirst("lstLicRequest"));
            assertEquals("lr-7", server.lastRequestHeaders.getFirst("lrtoken"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void licenseCheckNeedsAKeySetIdTheDeviceHolds() throws Exception {
        assertEquals(LstDrmv2Module.ERR_INVALID_OFFLINE_LIC_KEYSET_ID,
                result(resolve(module::isWidevineLicenseValid, "offlineKeySetIdStr", "%%not base64%%")));
        assertEquals(LstDrmv2Module.ERR_PERSIST_LIC_NOT_PRESENT,
                result(resolve(module::isWidevineLicenseValid, "offlineKeySetIdStr", "a2V5c2V0LTE=")));
    }

    @Test
    public void purgeLicensesSucceeds() throws Exception {
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::purgeLicenses)));
    }
}
