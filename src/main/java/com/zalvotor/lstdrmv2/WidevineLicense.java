/*
 * Fetches and checks offline DRM licenses through Android's MediaDrm. downloadWidevineLicense
 * builds a PSSH box from the content id when no init data is given, then asks MediaDrm for an
 * offline key request. It posts that request to the license server with OkHttp, feeds the answer
 * back to MediaDrm and returns the key set id as Base64. isWidevineLicenseValid restores that id
 * into a new session and checks the remaining durations. Each of these methods opens its own
 * MediaDrm and session and closes them in finally; failures come back as an error code and trace
 * in the result object.
 */
package com.zalvotor.lstdrmv2;

import android.media.MediaDrm;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WidevineLicense {
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    /**
     * One client is shared by every instance; only the read timeout is set, so a silent license
     * server fails the download after 30 seconds.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static class WidevineLicenseValidationData {
        public int errorCode;
        public String exceptionTrace;
    }

    public static class WidevineLicenseData extends WidevineLicenseValidationData {
        public String offlineKeySetIdStr;
    }

    public WidevineLicenseData downloadWidevineLicense(String licenseServerUrl, String lstLicRequest, String lrToken,
                                                       byte[] initData, String contentId, String mimeType, boolean isCtr) {
        WidevineLicenseData licenseData = new WidevineLicenseData();
        if (initData == null) {
            try {
                // A null contentId throws inside createPssh, and that ends as
                // ERR_PSSH_CREATE_FAIL.
                initData = createPssh(contentId, isCtr);
            } catch (Exception e) {
                return setError(licenseData, LstDrmv2Module.ERR_PSSH_CREATE_FAIL, getStackTrace(e));
            }
        }
        MediaDrm mediaDrm = null;
        byte[] sessionId = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            sessionId = mediaDrm.openSession();
            MediaDrm.KeyRequest keyRequest;
            try {
                // If MediaDrm cannot produce an offline key request, the result is reported as
                // persistent licenses not being supported.
                keyRequest = mediaDrm.getKeyRequest(sessionId, initData, mimeType, MediaDrm.KEY_TYPE_OFFLINE, null);
            } catch (Exception e) {
                return setError(licenseData, LstDrmv2Module.ERR_LIC_PERSISTENT_NOT_SUPPORTED, getStackTrace(e));
            }
            Request request = new Request.Builder().url(licenseServerUrl)
                    .addHeader("lstLicRequest", lstLicRequest)
                    .addHeader("lrtoken", lrToken)
                    .post(RequestBody.create(keyRequest.getData(), MediaType.parse("application/octet-stream")))
                    .build();
            byte[] keyResponse;
            try (Response response = okHttpClient.newCall(request).execute()) {
                // Any status outside 2xx ends the download with the status code in the trace; the
                // finally block still releases the session.
                if (!response.isSuccessful()) {
                    return setError(licenseData, LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION,
                            "License server refused the request, status " + response.code());
                }
                keyResponse = response.body().bytes();
            }
            byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, keyResponse);
            // provideKeyResponse returns the key set id of the stored offline keys. NO_WRAP keeps
            // the Base64 on one line, so the caller can pass it back to isWidevineLicenseValid as
            // it is.
            licenseData.offlineKeySetIdStr = Base64.encodeToString(keySetId, Base64.NO_WRAP);
            licenseData.errorCode = LstDrmv2Module.DRM_SUCCESS_CODE;
        } catch (Exception e) {
            setError(licenseData, LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION, getStackTrace(e));
        } finally {
            release(mediaDrm, sessionId);
        }
        return licenseData;
    }

    public WidevineLicenseValidationData isWidevineLicenseValid(String offlineKeySetIdStr) {
        WidevineLicenseValidationData validationData = new WidevineLicenseValidationData();
        byte[] keySetId;
        try {
            keySetId = Base64.decode(offlineKeySetIdStr, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return setError(validationData, LstDrmv2Module.ERR_INVALID_OFFLINE_LIC_KEYSET_ID, getStackTrace(e));
        }
        if (keySetId.length == 0) {
            return setError(validationData, LstDrmv2Module.ERR_INVALID_OFFLINE_LIC_KEYSET_ID, "Empty offline key set id");
        }
        MediaDrm mediaDrm = null;
        byte[] sessionId = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            sessionId = mediaDrm.openSession();
            try {
                mediaDrm.restoreKeys(sessionId, keySetId);
            } catch (Exception e) {
                // If restoreKeys throws, the license is taken to be absent from the device.
                return setError(validationData, LstDrmv2Module.ERR_PERSIST_LIC_NOT_PRESENT, getStackTrace(e));
            }
            HashMap<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);
            // A missing duration counts as 0 and so as expired. A value that is not a number
            // throws and ends as ERR_VALIDATE_LICENSE_EXCEPTION.
            if (getRemainingSec(keyStatus, "LicenseDurationRemaining") <= 0
                    || getRemainingSec(keyStatus, "PlaybackDurationRemaining") <= 0) {
                return setError(validationData, LstDrmv2Module.ERR_LICENSE_EXPIRED, "License expired, key status: " + keyStatus);
            }
            validationData.errorCode = LstDrmv2Module.DRM_SUCCESS_CODE;
        } catch (Exception e) {
            setError(validationData, LstDrmv2Module.ERR_VALIDATE_LICENSE_EXCEPTION, getStackTrace(e));
        } finally {
            release(mediaDrm, sessionId);
        }
        return validationData;
    }

    /* Removes every offline license the device holds. */
    public void purgeLicenses() throws Exception {
        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
        // Here errors reach the caller, but the MediaDrm is still closed.
        try {
            for (byte[] keySetId : mediaDrm.getOfflineLicenseKeySetIds()) {
                mediaDrm.removeOfflineLicense(keySetId);
            }
        } finally {
            release(mediaDrm, null);
        }
    }

    /* A Widevine PSSH box (version 0) whose Widevine data carries the content id and the protection scheme. */
    private static byte[] createPssh(String contentId, boolean isCtr) throws IOException {
        ByteArrayOutputStream widevineData = new ByteArrayOutputStream();
        byte[] contentIdBytes = contentId.getBytes(StandardCharsets.UTF_8);
        widevineData.write(0x22); // content_id: field 4, length-delimited
        writeVarint(widevineData, contentIdBytes.length);
        widevineData.write(contentIdBytes);
        widevineData.write(0x48); // protection_scheme: field 9, varint of the scheme's four characters
        // The four ASCII bytes are read as a big-endian int, and the mask keeps the value
        // unsigned. Either scheme's value lies between 2^28 and 2^32, so its varint takes five
        // bytes.
        writeVarint(widevineData, ByteBuffer.wrap((isCtr ? "cenc" : "cbcs").getBytes(StandardCharsets.US_ASCII)).getInt() & 0xFFFFFFFFL);
        byte[] data = widevineData.toByteArray();
        // The box is a 32-byte header (size, type, version and flags, 16-byte system id, data
        // size) followed by the data. For contentId "content-9" the data is 1 + 1 + 9 + 1 + 5 = 17
        // bytes, so the box is 49 bytes.
        return ByteBuffer.allocate(32 + data.length)
                .putInt(32 + data.length).putInt(0x70737368 /* "pssh" */).putInt(0 /* version and flags */)
                .putLong(WIDEVINE_UUID.getMostSignificantBits()).putLong(WIDEVINE_UUID.getLeastSignificantBits())
                .putInt(data.length).put(data)
                .array();
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Writes seven bits per byte, low bits first, with the high bit set on every byte but the
        // last; for example, 300 is written as 0xAC 0x02.
        while (value > 0x7F) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static long getRemainingSec(HashMap<String, String> keyStatus, String key) {
        String value = keyStatus.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    private static void release(MediaDrm mediaDrm, byte[] sessionId) {
        if (mediaDrm == null) {
            return;
        }
        if (sessionId != null) {
            // The session is closed before the MediaDrm that owns it. sessionId is still null when
            // openSession was never reached or threw.
            mediaDrm.closeSession(sessionId);
        }
        mediaDrm.close();
    }

    /**
     * Returns the same object, typed as it was passed in, so a caller can set an error and return
     * in one statement.
     */
    private static <T extends WidevineLicenseValidationData> T setError(T data, int errorCode, String exceptionTrace) {
        data.errorCode = errorCode;
        data.exceptionTrace = exceptionTrace;
        return data;
    }

    private static String getStackTrace(Throwable t) {
        StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
}
