/*
 * Connects a React Native app to the native security library loaded when the class initializes.
 * Each promise-based call from JavaScript arrives as a @ReactMethod entry, which usually copies
 * its ReadableMap into a JSONObject and runs the matching lst* helper on a new thread. The promise
 * is then resolved with a map holding a numeric result code rather than being rejected. The
 * helpers check their inputs, call native proxy, license and token functions, and record shared
 * static state: the school and student ids, the player page markup and a map from content path ids
 * to path prefixes. Proxy fetch requests go through fetchData, which reads a local file after a
 * short delay or sends an HTTP request through OkHttp. Each answer is streamed back through
 * handleFetchResponse as a header message, body chunks with byte offsets and a closing message
 * marked isLastSegment 1, pausing while getBufferState reports a full buffer.
 */
package com.zalvotor.lstdrmv2;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under the name returned by getName. Each instance owns one SecureDetectTask and its
 * own server flag, while the fetch path, the ids, the HTTP client and the content path map are
 * static and shared by all instances.
 */
public class LstDrmv2Module extends ReactContextBaseJavaModule {
    static {
        // Runs when the class is initialized, before any native method below can be called; if the
        // library cannot be loaded the error propagates and the class cannot be initialized, so
        // the module is never constructed.
        System.loadLibrary("lstsec");
    }

    /**
     * Result codes that the helpers put in the 'result' field of maps built by DrmResult;
     * DRM_SUCCESS_CODE is the only value for which DrmResult leaves out exceptionTrace.
     */
    public static int DRM_SUCCESS_CODE = 1000000;
    public static int ERR_PROGRAMMING_ERROR = 4000001;
    public static int ERR_START_PROXY_FAILED = 4000002;
    public static int ERR_UNSECURE_DEVICE = 4000003;
    public static int ERR_MULTIPLE_SCREENS = 4000004;
    public static int ERR_INVALID_INPUT_PARAMS = 4000005;
    public static int ERR_COURSE_MOCK_ID_INVALID = 4000006;
    public static int ERR_GEN_LIC_REQUEST_FAILED = 4000010;
    public static int ERR_SET_LICENSE_FAILED = 4000008;
    public static int ERR_START_PROXY_PLAY_FAILED = 4000009;
    public static int ERR_USB_DEBUG_ENABLED = 4000011;
    public static int ERR_FLAG_SECURE_NOT_ENABLED = 4000012;
    public static int ERR_ENC_LIC_REQUEST_FAILED = 4000013;
    public static int ERR_DEC_LIC_REQUEST_FAILED = 4000014;
    public static int ERR_SIGNED_URL_TOKEN_REQUEST_FAILED = 5000015;
    public static int ERR_GENERATE_SINGLE_USE_TOKEN_FAILED = 5000016;

    /**
     * Second group of codes. ERR_DOWNLOAD_LICENSE_EXCEPTION is used for exceptions in both
     * Widevine download and validation, and codes reported by WidevineLicense results are passed
     * to JavaScript unchanged, so callers may also see codes set by that class.
     */
    public static int ERR_INVALID_INPUT_PARAMETERS = 5000001;
    public static int ERR_NO_SCHEMEDATA_IN_MANIFEST = 5000002;
    public static int ERR_NO_WIDEVINE_SCHEME_IN_MANIFEST = 5000003;
    public static int ERR_INVALID_OFFLINE_LIC_KEYSET_ID = 5000004;
    public static int ERR_DOWNLOAD_LICENSE_EXCEPTION = 5000006;
    public static int ERR_CONTENTID_MISMATCH = 5000007;
    public static int ERR_CONTENTID_EXTRACT_FAIL = 5000008;
    public static int ERR_PSSH_CREATE_FAIL = 5000009;
    public static int ERR_VALIDATE_LICENSE_EXCEPTION = 5000010;
    public static int ERR_LICENSE_EXPIRED = 5000011;
    public static int ERR_GETTING_FPS_CERT_FAILED = 5000012;
    public static int ERR_LIC_PERSISTENT_NOT_SUPPORTED = 5000013;
    public static int ERR_PERSIST_LIC_NOT_PRESENT = 5000014;

    /**
     * Tag for the android.util.Log calls; the fetch paths print to standard output instead.
     */
    private static String LOGTAG = "LstDrmV2";

    /**
     * Maps a content path id, as computed by getContentPathIdFromUrl, to the path prefix handed to
     * handleFetchResponse for local files. Synchronized because lstStartPlay writes it on a worker
     * thread while fetchLocalFileData reads it on timer threads. lstStartServer replaces it with
     * an empty map and lstStopServer sets it to null, so no registration survives a server
     * restart.
     */
    private static Map<String, String> contentPathMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Player page markup stored by lstStartPlay; fetchLocalFileData serves it whenever a requested
     * sthPlayer/sthPlayer.html file does not exist on disk.
     */
    static String sthHtml;
    /**
     * Set by lstStartServer or lstStartPlay and passed with every handleFetchResponse call; they
     * stay 0 until one of those reads them from input, and lstStartPlay only reads them while
     * either is not positive.
     */
    private static int schoolId;
    private static int studentId;
    /**
     * One client serves every HTTP fetch, so its connection pool and dispatcher threads are
     * shared; only the read timeout is set, to 30 seconds, and other timeouts keep the OkHttp
     * defaults.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Values returned by the native getBufferState: the fetch loops wait while it reports
     * BUFFER_FULL, send data only on BUFFER_NOT_FULL, and stop reading on any other value.
     */
    private static int BUFFER_FULL = 0;
    private static int BUFFER_NOT_FULL = 1;
    private static int BUFFER_ERROR = 2;
    /**
     * Used to reach the DisplayManager in hasMultipleDisplays and to construct the detection task.
     */
    private final ReactApplicationContext reactContext;
    /**
     * The screen capture, secure test mode, pinning and do-not-disturb methods below all delegate
     * to this task.
     */
    private SecureDetectTask secureDetectTask = null;
    /**
     * Success value expected from startProxyServer and setCurrentLicense; any other return is
     * treated as failure.
     */
    private int PROXY_RET_SUCCESS = 0;
    private int PROXY_RET_FAILED = 1;
    /**
     * Per-instance record of whether startProxyServer succeeded. It lets repeated start calls
     * report success without starting again and turns stop calls into no-ops when nothing runs.
     */
    private boolean isServerStarted = false;
    private long moduleStartTimeInSec=0;

    public LstDrmv2Module(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The detection task is created and started at construction, before any JavaScript call
        // reaches the module.
        secureDetectTask = new SecureDetectTask("SecureDetectTask", reactContext);
        secureDetectTask.start();

        // Integer division truncates to whole seconds before Math.ceil runs, so ceil changes
        // nothing: 5,000,750 ms gives 5000.
        moduleStartTimeInSec = (long)Math.ceil(System.currentTimeMillis()/1000);
    }

    /**
     * Name under which JavaScript finds this module among the native modules.
     */
    @Override
    public String getName() {
        return "LstDrmv2";
    }

    private static String getContentType(String sthContentFilePath) {
        String contentType = "application/octet-stream";

        String extension = null;
        // The query is cut only when '?' sits at a positive index; a string that starts with '?'
        // keeps it.
        int lastIndex = sthContentFilePath.lastIndexOf("?");
        if (lastIndex > 0) {
            sthContentFilePath = sthContentFilePath.substring(0, lastIndex);
        }
        lastIndex = sthContentFilePath.lastIndexOf(".");
        // A dot at index 0, as in '.mp4', does not count as an extension separator, so such a name
        // gets the default type.
        if (lastIndex > 0) {
            extension = sthContentFilePath.substring(lastIndex + 1, sthContentFilePath.length());
            if (extension.trim().length() > 0) {
                extension = extension.toLowerCase().trim();
                if (extension.equals("jpeg") ||
                        extension.equals("jpg") ||
                        extension.equals("jpe")) {
                    contentType = "image/jpeg";
                } else if (extension.equals("bmp")) {
                    contentType = "image/bmp";
                } else if (extension.equals("png")) {
                    contentType = "image/png";
                } else if (extension.equals("gif")) {
                    contentType = "image/gif";
                } else if (extension.equals("svg")) {
                    contentType = "image/svg+xml";
                } else if (extension.equals("tiff") ||
                        extension.equals("tif")) {
                    contentType = "image/tiff";
                } else if (extension.equals("ico")) {
                    contentType = "image/x-icon";
                } else if (extension.equals("pdf") ||
                        extension.equals("epdf")) {
                    contentType = "application/pdf";
                } else if (extension.equals("js")) {
                    contentType = "application/x-javascript";
                } else if (extension.equals("zip")) {
                    contentType = "application/zip";
                } else if (extension.equals("mp3")) {
                    contentType = "audio/mpeg";
                } else if (extension.equals("wav")) {
                    contentType = "audio/x-wav";
                } else if (extension.equals("mht")) {
                    contentType = "message/rfc822";
                } else if (extension.equals("mhtml")) {
                    contentType = "message/rfc822";
                } else if (extension.equals("css")) {
                    contentType = "text/css";
                } else if (extension.equals("htm") ||
                        extension.equals("html") ||
                        extension.equals("stm")) {
                    contentType = "text/html";
                } else if (extension.equals("txt")) {
                    contentType = "text/plain";
                } else if (extension.equals("rtx")) {
                    contentType = "text/richtext";
                } else if (extension.equals("mpeg") ||
                        extension.equals("mpg")) {
                    contentType = "video/mpeg";
                } else if (extension.equals("mp4")) {
                    contentType = "video/mp4";
                } else if (extension.equals("mov")) {
                    contentType = "video/quicktime";
                }
            }
        }
        return contentType;
    }

    /**
     * Entry point for one proxy fetch request given as JSON with at least a 'url' key. URLs
     * starting with 'http', which includes https, go to fetchHttpData, which returns as soon as
     * the OkHttp call is queued. Any other URL is read by fetchLocalFileData on a one-shot Timer
     * thread after 500 ms. A JSON parse failure here is only printed, and no response message is
     * sent for that request.
     */
    private static void fetchData(final String requestJsonStr) {
        try {
            JSONObject requestJson = new JSONObject(requestJsonStr);
            String url = requestJson.getString("url");
            if (url.startsWith("http")) {
                fetchHttpData(requestJsonStr);
            } else {
                // A new Timer per request gives each local read its own thread; cancelling inside
                // the task ends that thread after its single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        fetchLocalFileData(requestJsonStr);
                        timer.cancel();
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception in fetchData");
        }
    }

    /**
     * Serves a local file to the native proxy for one requestId and messageId pair, honoring a
     * single 'bytes=start-end' Range header. Each early exit sends one message with isLastSegment
     * 1 and status 412 or 404. A successful read sends a header message, then chunks of up to 128
     * KiB each tagged with its absolute file offset, then a closing message. Exceptions fall
     * through to sendFetchFailure, which sends status 500.
     */
    private static void fetchLocalFileData(final String requestJsonStr) {
        // Declared outside the try so the failure path can still report the ids read before the
        // error; they stay 0 if parsing failed first.
        int requestId = 0, messageId = 0, isMpdFile = 0;
        byte[] data;
        FileInputStream sthConFIS = null;
        try {
            JSONObject requestJson = new JSONObject(requestJsonStr);
            // The result is discarded; the call only makes a missing 'method' key throw and end in
            // sendFetchFailure.
            requestJson.getString("method");
            String url = requestJson.getString("url");
            if (url.indexOf("/ULYST") > 0 && url.indexOf(".mpd") > 0) {
                url = url.replace(".mpd", ".lds");
                isMpdFile = 0;
            } else if (url.indexOf(".mpd") > 0) {
                isMpdFile = 1;
            }
            requestId = requestJson.getInt("requestId");
            messageId = requestJson.getInt("messageId");
            // The id is derived from the possibly rewritten URL and must already have been
            // registered by lstStartPlay; otherwise the request gets a 412 below.
            String contentPathId = getContentPathIdFromUrl(url);

            String contentPathPrefix = null;
            if (contentPathId != null) {
                contentPathPrefix = contentPathMap.get(contentPathId);
            }
            if (contentPathId == null || contentPathPrefix == null) {
                System.out.println("fetchLocalFileData: Failed to get file name or content path from url");
                System.out.println("fetchLocalFileData: url : " + url + " contentPathId: " + contentPathId + " contentPathPrefix: " + contentPathPrefix);
                JSONObject responseJson = new JSONObject();
                JSONObject headersJson = new JSONObject();
                headersJson.put("Server", "local");

                responseJson.put("statuscode", 412);
                responseJson.put("headers", headersJson);
                responseJson.put("requestId", requestId);
                responseJson.put("messageId", messageId);
                responseJson.put("isLastSegment", 1);
                // 'invalid' is passed as the prefix because no registered prefix exists for this
                // URL.
                handleFetchResponse(responseJson.toString(), null, 0, 0, 0, schoolId, studentId, "invalid");
                return;
            }

            boolean hasRangeHeader = false;
            long rangeStart = 0;
            long rangeEnd = -1;
            String rangeStr = null;
            // Header names are compared case-insensitively and the first 'range' found wins. A
            // missing 'headers' object throws here, and so does an empty one, because names()
            // yields null for an object with no keys; both cases are answered with 412.
            try {
                JSONObject headersJson = requestJson.getJSONObject("headers");
                JSONArray headerFieldsJson = headersJson.names();
                for (int i = 0; i < headerFieldsJson.length(); i++) {
                    if (headerFieldsJson.getString(i).equalsIgnoreCase("range")) {
                        rangeStr = headersJson.getString(headerFieldsJson.getString(i));
                        hasRangeHeader = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("fetchLocalFileData: Exception in fetching headers");
                JSONObject responseJson = new JSONObject();
                JSONObject headersJson = new JSONObject();
                headersJson.put("Server", "local");

                responseJson.put("statuscode", 412);
                responseJson.put("headers", headersJson);
                responseJson.put("requestId", requestId);
                responseJson.put("messageId", messageId);
                responseJson.put("isLastSegment", 1);
                handleFetchResponse(responseJson.toString(), null, 0, 0, 0, schoolId, studentId, contentPathPrefix);
                return;
            }

            // Parses 'bytes=START-END'. An empty START keeps 0 and an empty END keeps -1, meaning
            // end of file, so 'bytes=100-' gives start 100 and end -1, and 'bytes=-500' reads as 0
            // to 500. A value without '=' before '-' is ignored and the whole file is served,
            // still with status 206 because hasRangeHeader is already true. Non-numeric bounds
            // throw and end in sendFetchFailure.
            if (rangeStr != null) {
                int equalOffsetI = rangeStr.indexOf("=");
                int minusOffsetI = rangeStr.indexOf("-");
                if (equalOffsetI > 0 && minusOffsetI > 0 && minusOffsetI > equalOffsetI) {
                    String rangeStartStr = rangeStr.substring(equalOffsetI + 1, minusOffsetI).trim();
                    if (rangeStartStr.length() > 0) {
                        rangeStart = Long.parseLong(rangeStartStr);
                    }
                    if (minusOffsetI + 1 < rangeStr.length()) {
                        String rangeEndStr = rangeStr.substring(minusOffsetI + 1, rangeStr.length()).trim();
                        if (rangeEndStr.length() > 0) {
                            rangeEnd = Long.parseLong(rangeEndStr);
                        }
                    }
                }
            }
            File sthContentFile = null;
            String path = url.substring(7, url.length());
            // Any path segment equal to '..' is answered with 412 before the file system is
            // touched.
            if (hasParentSegment(path)) {
                System.out.println("fetchLocalFileData: Invalid path in url : " + url);
                JSONObject responseJson = new JSONObject();
                JSONObject headersJson = new JSONObject();
                headersJson.put("Server", "local");
                responseJson.put("statuscode", 412);
                responseJson.put("headers", headersJson);
                responseJson.put("requestId", requestId);
                responseJson.put("messageId", messageId);
                responseJson.put("isLastSegment", 1);
                handleFetchResponse(responseJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);
                return;
            }
            sthContentFile = new File(path);
            if (!sthContentFile.exists()) {
                // A missing player page is answered from sthHtml instead of 404: a 200 header, the
                // whole page as one body chunk at offset 0, then the closing message, all with
                // isMpdFile 1. If lstStartPlay has not stored sthHtml yet, the length call throws
                // and sendFetchFailure answers instead.
                if (url.indexOf("sthPlayer/sthPlayer.html") > 0) {
                    JSONObject headersJson = new JSONObject();
                    JSONObject headersRespJson = new JSONObject();
                    headersRespJson.put("Content-Length", sthHtml.length() + "");
                    headersRespJson.put("Accept-Ranges", "bytes");
                    headersRespJson.put("Content-Type", getContentType(url));
                    headersJson.put("headers", headersRespJson);
                    headersJson.put("statuscode", 200);
                    headersJson.put("contentLength", sthHtml.length());
                    headersJson.put("requestId", requestId);
                    headersJson.put("messageId", messageId);
                    headersJson.put("isLastSegment", 0);
                    handleFetchResponse(headersJson.toString(), null, 0, 0, 1, schoolId, studentId, contentPathPrefix);
                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("requestId", requestId);
                    bodyJson.put("messageId", messageId);
                    bodyJson.put("isLastSegment", 0);
                    handleFetchResponse(bodyJson.toString(), sthHtml.getBytes(), sthHtml.length(), 0, 1, schoolId, studentId, contentPathPrefix);
                    bodyJson = new JSONObject();
                    bodyJson.put("requestId", requestId);
                    bodyJson.put("messageId", messageId);
                    bodyJson.put("isLastSegment", 1);
                    handleFetchResponse(bodyJson.toString(), null, 0, 0, 1, schoolId, studentId, contentPathPrefix);
                } else {
                    JSONObject responseJson = new JSONObject();
                    JSONObject headersJson = new JSONObject();
                    headersJson.put("Server", "local");
                    responseJson.put("statuscode", 404);
                    responseJson.put("headers", headersJson);
                    responseJson.put("requestId", requestId);
                    responseJson.put("messageId", messageId);
                    responseJson.put("isLastSegment", 1);
                    handleFetchResponse(responseJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);
                }
                return;
            }

            long contentLength = sthContentFile.length();
            // An open-ended range runs to the last byte: for a 1000-byte file rangeEnd becomes
            // 999.
            if (rangeEnd == -1) {
                rangeEnd = contentLength - 1;
            }
            // Ranges past the end, reversed ranges and empty files get 412; a range that ends
            // exactly at length - 1 is accepted.
            if (rangeStart >= contentLength || rangeEnd >= contentLength
                    || contentLength <= 0 || rangeStart > rangeEnd) {
                JSONObject responseJson = new JSONObject();
                JSONObject headersJson = new JSONObject();
                headersJson.put("Server", "local");
                responseJson.put("statuscode", 412);
                responseJson.put("headers", headersJson);
                responseJson.put("requestId", requestId);
                responseJson.put("messageId", messageId);
                responseJson.put("isLastSegment", 1);
                handleFetchResponse(responseJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);
                return;
            }

            JSONObject headersJson = new JSONObject();
            JSONObject headersRespJson = new JSONObject();
            // With a Range header the reply is 206 with the size of the slice: 'bytes=100-' on
            // 1000 bytes gives Content-Length 900 and Content-Range 'bytes 100-999/1000'. Without
            // one it is 200 with the full length. contentLength is repeated at the top level of
            // the message next to the headers object.
            if (hasRangeHeader) {
                long newContentLength = rangeEnd - rangeStart + 1;
                headersRespJson.put("Content-Length", newContentLength + "");
                headersRespJson.put("Content-Range", "bytes " + rangeStart + "-" + rangeEnd + "/" + contentLength);
                headersJson.put("statuscode", 206);
                headersJson.put("contentLength", newContentLength);
            } else {
                headersRespJson.put("Content-Length", contentLength + "");
                headersJson.put("statuscode", 200);
                headersJson.put("contentLength", contentLength);
            }
            headersRespJson.put("Accept-Ranges", "bytes");
            headersRespJson.put("Content-Type", getContentType(url));
            headersJson.put("headers", headersRespJson);
            headersJson.put("requestId", requestId);
            headersJson.put("messageId", messageId);
            headersJson.put("isLastSegment", 0);

            // The header message goes out before any body bytes, with isLastSegment 0 so the
            // receiver keeps waiting for chunks.
            handleFetchResponse(headersJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);

            sthConFIS = new FileInputStream(path);
            if (rangeStart > 0) {
                // Positions the stream at the range start; chunk offsets below are counted from
                // rangeStart.
                sthConFIS.skip(rangeStart);
            }
            // Each read fills at most 128 KiB (131072 bytes), which caps the size of one chunk
            // message.
            data = new byte[128 * 1024];
            int curRead = 0, offset = 0;
            while ((curRead = sthConFIS.read(data, 0, data.length)) != -1) {
                // Flow control: before each chunk is sent the native buffer state for this request
                // is checked. While it stays full the thread sleeps one second and checks again.
                // checkCount is incremented before the comparison, so the wait ends after 11
                // sleeps, about 11 seconds, whether or not space appeared.
                int bufferState = getBufferState(requestId, messageId);
                if (BUFFER_FULL == bufferState) {
					/* Wait and check again for buffer state */
                    int checkCount = 0;
                    while (BUFFER_FULL == bufferState) {
                        Thread.sleep(1000);
                        bufferState = getBufferState(requestId, messageId);
                        if (++checkCount > 10) {
                            break;
                        }
                    }
                }
                // Any state other than BUFFER_NOT_FULL after the wait, including BUFFER_ERROR or a
                // buffer still full, drops the chunk just read and stops reading; the closing
                // message below is still sent.
                if (BUFFER_NOT_FULL == bufferState) {
                    if (curRead > 0) {
                        int curReadLen = curRead;
                        JSONObject bodyJson = new JSONObject();
                        bodyJson.put("requestId", requestId);
                        bodyJson.put("messageId", messageId);
                        bodyJson.put("isLastSegment", 0);
                        // Trims the last chunk to the range end. Example: range 0-199 over a
                        // 1000-byte file reads 1000 bytes at offset 0; since 0 + 1000 + 0 - 1 =
                        // 999 exceeds 199, curRead becomes 1000 - (0 + 0 + 1000 - 1 - 199) = 200.
                        if (((offset + curRead) + rangeStart - 1) > rangeEnd) {
                            curRead = (int) (curRead - (offset + rangeStart + curRead - 1 - rangeEnd));
                        }
                        // The offset passed is the absolute file position of the chunk's first
                        // byte: rangeStart plus the bytes already read.
                        handleFetchResponse(bodyJson.toString(), data, curRead, (int) (rangeStart + offset), isMpdFile, schoolId, studentId, contentPathPrefix);
                        // The untrimmed count is restored so that offset tracks bytes actually
                        // read; the check below then ends the loop once the range end is covered,
                        // as 999 >= 199 does in the example.
                        curRead = curReadLen;
                        offset = offset + curRead;
                        if (rangeStart + offset - 1 >= rangeEnd) {
                            break;
                        }
                    }
                } else {
                    System.out.println("Buffer full, no buffer empty, exiting!!!!!!!!!");
                    break;
                }
            }

            // A closing message with no data marks the end of the stream for this request.
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("requestId", requestId);
            bodyJson.put("messageId", messageId);
            bodyJson.put("isLastSegment", 1);
            handleFetchResponse(bodyJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);
            sthConFIS.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("fetchLocalFileData failed, Exception!");
            try {
                if (sthConFIS != null) {
                    sthConFIS.close();
                }
            } catch (IOException ee) {
                System.out.println("fetchLocalFileData failed, Exception in closing file!");
            }
        }
        // Reached only after an exception, because every answered path above returns before this
        // line.
        sendFetchFailure(requestId, messageId, isMpdFile);
    }

    /**
     * Forwards a proxy fetch to the network through OkHttp's asynchronous enqueue, so the calling
     * thread returns at once and the response is handled on an OkHttp worker thread. The request
     * copies the method and every header except Host, which OkHttp derives from the URL. The
     * response is relayed like a local file: a header message with the status and all response
     * headers, body chunks of up to 128 KiB whose offsets are shifted by the Content-Range start,
     * then a closing message.
     */
    private static void fetchHttpData(String requestJsonStr) {
        try {
            JSONObject requestJson = new JSONObject(requestJsonStr);
            String method = requestJson.getString("method");
            final int requestId = requestJson.getInt("requestId");
            final int messageId = requestJson.getInt("messageId");
            final int isMpdFile;
            String url = requestJson.getString("url");
            if (url.indexOf("/v6/") > 0 && url.indexOf("/sdrm/") > 0
                    && url.indexOf(".mpd") > 0) {
                url = url.replace(".mpd", ".lds");
                isMpdFile = 0;
            } else if (url.indexOf("/stream.mpd") > 0) {
                isMpdFile = 1;
            } else {
                isMpdFile = 0;
            }
            // A final copy of the possibly rewritten URL, so the callback can derive the content
            // path prefix from it.
            final String requestUrl = url;

            // The request is built without a body.
            Request.Builder requestBuilder = new Request.Builder().url(url).method(method, null);
            try {
                JSONObject headersJson = requestJson.getJSONObject("headers");
                JSONArray headerFieldsJson = headersJson.names();
                for (int i = 0; i < headerFieldsJson.length(); i++) {
                    if (!headerFieldsJson.getString(i).equalsIgnoreCase("host")) {
                        requestBuilder.addHeader(headerFieldsJson.getString(i), headersJson.getString(headerFieldsJson.getString(i)));
                    }
                }
            } catch (Exception e) {
                // Header problems are only logged; the request still goes out with whatever
                // headers were added before the failure, or none if the 'headers' object is
                // missing.
                e.printStackTrace();
                System.out.println("fetchHttpData:: drm: Exception in adding headers");
            }
            Request request = requestBuilder.build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure:: Fetch Data Failed");
                    sendFetchFailure(requestId, messageId, isMpdFile);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        int statusCode = response.code();
                        Headers responseHeaders = response.headers();
                        JSONObject responseJson = new JSONObject();
                        JSONObject headersJson = new JSONObject();
                        byte[] data = null;

                        // For remote content the prefix comes from the URL path, not from
                        // contentPathMap. URLs outside /v4/, /v5/ or /v6/, or a /v6/ URL with too
                        // few segments, get a 412 with 'invalid' as the prefix, and nothing is
                        // read from the body.
                        String contentPathPrefix = getContentPathPrefixFromUrl(requestUrl);
                        if (contentPathPrefix == null) {
                            System.out.println("fetchHttpData: Failed to get content path from url");
                            JSONObject respJson = new JSONObject();
                            JSONObject headerJson = new JSONObject();
                            headerJson.put("Server", "remote");
                            respJson.put("statuscode", 412);
                            respJson.put("headers", headerJson);
                            respJson.put("requestId", requestId);
                            respJson.put("messageId", messageId);
                            respJson.put("isLastSegment", 1);
                            handleFetchResponse(respJson.toString(), null, 0, 0, 0, schoolId, studentId, "invalid");
                            return;
                        }
                        // The upstream status is passed on unchanged, including error statuses,
                        // whose bodies are then streamed like any other.
                        responseJson.put("statuscode", statusCode);
                        long contentLength = 0;
                        int rangeOffset = 0;
                        // All response headers are copied, and two of them are also interpreted:
                        // Content-Length fills the top-level contentLength, and Content-Range sets
                        // the offset of the first body byte. Example: 'bytes 200-299/1000' trims
                        // to '200-299/1000', is cut at '/' to '200-299', and yields rangeOffset
                        // 200. A Content-Length that is not a number throws and leads to a 500.
                        for (int i = 0; i < responseHeaders.size(); i++) {
                            // Repeated header names keep only their last value, because
                            // JSONObject.put replaces an existing key.
                            headersJson.put(responseHeaders.name(i), responseHeaders.value(i));
                            if (responseHeaders.name(i).equalsIgnoreCase("content-length")) {
                                contentLength = Long.parseLong(responseHeaders.value(i));
                                responseJson.put("contentLength", contentLength);
                            }
                            if (responseHeaders.name(i).equalsIgnoreCase("content-range")) {
                                String rangeStr = responseHeaders.value(i);
                                if (rangeStr.indexOf("bytes") >= 0 && rangeStr.indexOf("-") >= 0) {
                                    rangeStr = rangeStr.trim().substring(5).trim();
                                    if (rangeStr.indexOf('/') > 0) {
                                        rangeStr = rangeStr.substring(0, rangeStr.indexOf('/'));
                                    }
                                    String rangeOffsetStr = rangeStr.substring(0, rangeStr.indexOf('-')).trim();
                                    rangeOffset = Integer.parseInt(rangeOffsetStr);
                                } else {
                                    Log.e(LOGTAG, "Invalid range Header " + rangeStr);
                                }
                            }
                        }
                        responseJson.put("headers", headersJson);
                        responseJson.put("requestId", requestId);
                        responseJson.put("messageId", messageId);

                        InputStream responseStream = null;
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            responseStream = responseBody.byteStream();
                        }

                        // isLastSegment is 0 only when a body stream exists; without one, the
                        // header message is itself the closing message.
                        if (responseStream != null) {
                            responseJson.put("isLastSegment", 0);
                        } else {
                            responseJson.put("isLastSegment", 1);
                        }
                        // data is still null here, so the header message carries no bytes.
                        handleFetchResponse(responseJson.toString(), data, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);

                        if (responseStream != null) {
                            data = new byte[128 * 1024];
                            int curRead = 0, offset = 0;
                            while ((curRead = responseStream.read(data, 0, data.length)) != -1) {
                                // Same wait as in the local reader: up to 11 one-second sleeps
                                // while the buffer is full; any other state ends the read, and the
                                // chunk in hand is dropped.
                                int bufferState = getBufferState(requestId, messageId);
                                if (BUFFER_FULL == bufferState) {
									/* Wait and check again for buffer state */
                                    int checkCount = 0;
                                    while (BUFFER_FULL == bufferState) {
                                        Thread.sleep(1000);
                                        bufferState = getBufferState(requestId, messageId);
                                        if (++checkCount > 10) {
                                            break;
                                        }
                                    }
                                }
                                if (BUFFER_NOT_FULL == bufferState) {
                                    if (curRead > 0) {
                                        JSONObject bodyJson = new JSONObject();
                                        bodyJson.put("requestId", requestId);
                                        bodyJson.put("messageId", messageId);
                                        bodyJson.put("isLastSegment", 0);
                                        // The offset is the upstream Content-Range start plus the
                                        // bytes already relayed; with no Content-Range it counts
                                        // from 0.
                                        handleFetchResponse(bodyJson.toString(), data, curRead, rangeOffset + offset, isMpdFile, schoolId, studentId, contentPathPrefix);
                                        offset = offset + curRead;
                                    }
                                } else {
                                    break;
                                }
                            }

                            JSONObject bodyJson = new JSONObject();
                            bodyJson.put("requestId", requestId);
                            bodyJson.put("messageId", messageId);
                            bodyJson.put("isLastSegment", 1);
                            // The closing message tells the native side that no more body chunks
                            // follow for this request.
                            handleFetchResponse(bodyJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, contentPathPrefix);
                            responseStream.close();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Failed to create response to send to native");
                        sendFetchFailure(requestId, messageId, isMpdFile);
                    } finally {
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("fetchData failed, Failed to parse JSON");
        }
    }

    /**
     * Sends one closing message with status 500 and no headers object or data. The prefix is null
     * because the failure can happen before any prefix is known. An exception here is only
     * printed.
     */
    private static void sendFetchFailure(int requestId, int messageId, int isMpdFile) {
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("statuscode", 500);
            responseJson.put("requestId", requestId);
            responseJson.put("messageId", messageId);
            responseJson.put("isLastSegment", 1);
            handleFetchResponse(responseJson.toString(), null, 0, 0, isMpdFile, schoolId, studentId, null);
        } catch (Exception e) {
            System.out.println("Fetch failed, Exception in sending err message!");
        }
    }

    /**
     * Resolves with the boot time in wall-clock seconds, as a string: the current seconds minus
     * the seconds since boot. Both divisions truncate before Math.ceil, so for a wall time of
     * 5,000,750 ms and 1,200,400 ms since boot the result is 5000 - 1200, giving '3800'. inputs is
     * ignored.
     */
    @ReactMethod
    public void getDeviceStartTimeStampInSec(ReadableMap inputs, Promise promise){
        long nowTimeInSec = (long)Math.ceil(SystemClock.elapsedRealtime()/1000);
        long startTime = (long)Math.ceil(System.currentTimeMillis()/1000) - nowTimeInSec;
        promise.resolve(Long.toString(startTime));
    } 

    /**
     * Resolves with the wall-clock second recorded in the constructor, as a string; inputs is
     * ignored.
     */
    @ReactMethod
    public void getDrmModuleStartTimeStampInSec(ReadableMap inputs, Promise promise){
        promise.resolve(Long.toString(moduleStartTimeInSec));
    }

    /**
     * The detection and pinning methods below take no promise and run directly on the thread the
     * bridge calls them on, passing straight to the detection task.
     */
    @ReactMethod
    public void startScreenCaptureDetection(ReadableMap inputs){
        secureDetectTask.startScreenCaptureDetection();
    }

    @ReactMethod
    public void startSecureTestModeDetection(ReadableMap inputs){
        System.out.println("Calling startSecureTestModeDetection in lstDrmv2");
        secureDetectTask.startSecureTestModeDetection();
    }

    @ReactMethod
    public void stopSecureTestModeDetection(ReadableMap inputs){
        secureDetectTask.stopSecureTestModeDetection();
    }

    @ReactMethod
    public void pinApp(ReadableMap inputs){
        secureDetectTask.pinApp();
    }

    /**
     * Resolves with whatever the detection task reports for pinning; inputs is ignored.
     */
    @ReactMethod
    public void isAppPinnned(ReadableMap inputs, Promise promise){
        promise.resolve(secureDetectTask.isAppPinnned());
    }

    @ReactMethod
    public void requestDndAccess(ReadableMap inputs){
        secureDetectTask.requestDndAccess();
    }

    /**
     * Resolves with the detection task's do-not-disturb access result; inputs is ignored.
     */
    @ReactMethod
    public void hasDndAccess(ReadableMap inputs, Promise promise){
        promise.resolve(secureDetectTask.hasDndAccess());
    }
    /**
     * Each bridged operation below has this shape: a new thread converts the inputs and runs the
     * lst* helper, which keeps blocking native and network work off the bridge thread. A
     * JSONException from the conversion resolves the promise with ERR_PROGRAMMING_ERROR and the
     * stack trace.
     */
    @ReactMethod
    public void startServer(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstStartServer(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStartServer:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * Runs lstStopServer on its own thread; success is reported even when no server was running.
     */
    @ReactMethod
    public void stopServer(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstStopServer(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStopServer:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * Runs lstStartPlay, which may start the proxy server first; on success the resolved map holds
     * proxyUrl under additionalParams.
     */
    @ReactMethod
    public void startPlay(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstStartPlay(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStartPlay:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * Runs lstStopPlay, which ends the current playback and leaves the proxy server running.
     */
    @ReactMethod
    public void stopPlay(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstStopPlay(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStopPlay:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * On success the resolved map holds the native token under additionalParams.token.
     */
    @ReactMethod
    public void getSignedUrlTokenRequest(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstGetSignedUrlTokenRequest(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstGetSignedUrlTokenRequest:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * On success the request string is under additionalParams.licenseRequest; the call can fail
     * early with ERR_MULTIPLE_SCREENS when an extra display is detected.
     */
    @ReactMethod
    public void getDRMLicenseRequest(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstGetDrmRequest(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstGetDrmRequest:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * The encrypted text comes back under the key licenseRequest, the same key the request and
     * decrypt methods use.
     */
    @ReactMethod
    public void encryptLicenseRequest(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstEncryptLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstEncryptLicense:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * The decrypted text also comes back under additionalParams.licenseRequest.
     */
    @ReactMethod
    public void decryptLicenseRequest(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstDecryptLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstDecryptLicense:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * Installs a license in the native layer for a content path prefix; a successful result
     * carries no additional params.
     */
    @ReactMethod
    public void setCurrentDRMLicense(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstSetDrmLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in setCurrentDRMLicense:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * On success additionalParams may hold widevineOfflineKeySetIdStr, the value that
     * isWidevineLicenseValid later expects as offlineKeySetIdStr.
     */
    @ReactMethod
    public void getWidevineLicense(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                    try {
                        lstDownloadWidevineLicense(convertMapToJson(inputs), promise);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in getWidevineLicense:: " + getStackTrace(e), null);
                        promise.resolve(drmResult);
                    }
            }
        }).start();
    }

    /**
     * Resolves with DRM_SUCCESS_CODE when the stored Widevine license passes validation, otherwise
     * with the code from the validation result.
     */
    @ReactMethod
    public void isWidevineLicenseValid(final ReadableMap inputs, final Promise promise) {
        new Thread(new Runnable() {
            public void run() {
                    try {
                        lstIsWidevineLicenseValid(convertMapToJson(inputs), promise);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstIsWidevineLicenseValid:: " + getStackTrace(e), null);
                        promise.resolve(drmResult);
                    }
            }
        }).start();
    }

    /**
     * Resolves at once on the calling thread with ERR_PROGRAMMING_ERROR; no certificate lookup
     * takes place on this platform.
     */
    @ReactMethod
    public void getFpsCertUrl(final ReadableMap inputs, final Promise promise) {
        WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "getFpsCertUrl Not supported in android", null);
        promise.resolve(drmResult);
    }

    /**
     * Needs no JSON conversion and ignores map; any exception thrown by the purge becomes
     * ERR_PROGRAMMING_ERROR with its stack trace.
     */
    @ReactMethod
    public void purgeLicenses(final ReadableMap map, Promise promise){
        new Thread(new Runnable() {
            public void run() {
                try {
                    new WidevineLicense().purgeLicenses();
                    WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
                    promise.resolve(drmResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "exception in purgeLicenses:: " + getStackTrace(e), null);
                    promise.resolve(drmResult);
                }
            }
        }).start();
    }

    /**
     * Returns true only when more than one display exists and at least one of them has a
     * Display.toString() text that contains none of 'internal', 'built_in' or 'built-in', matched
     * case-insensitively. Example: a built-in panel plus a display described without those words
     * gives true, while a lone display gives false without being inspected. Any exception, such as
     * a missing DisplayManager, gives false, so the license request goes ahead.
     */
    private boolean hasMultipleDisplays(){
        try {
            DisplayManager dm = (DisplayManager) reactContext.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            int noOfRealDisplays = 0;
            if(displays.length > 1) {
                for(int i = 0; i < displays.length; i++) {
                    Display d = displays[i];
                    System.out.println("Display info for display " + i + " = " + d);
                    String curDisplayInfoStr = d.toString();
                    System.out.println("curDisplayInfoStr = " + curDisplayInfoStr);
                    if(curDisplayInfoStr != null){
                        if(curDisplayInfoStr.toLowerCase().trim().contains("internal") ||
                                curDisplayInfoStr.toLowerCase().trim().contains("built_in") ||
                                curDisplayInfoStr.toLowerCase().trim().contains("built-in")){
                            System.out.println("Display is internal display. Ignoring");
                        } else {
                            noOfRealDisplays++;
                        }
                    }
                }
                if(noOfRealDisplays > 0){
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // in case of unknown error, assume multiple displays are not there.
        }
        return false;
    }

    /**
     * The ids are read and stored before the already-running check, so a repeat call still
     * replaces schoolId and studentId, and a call missing either key fails even while the server
     * runs. Non-positive ids are only rejected after that check, right before startProxyServer is
     * called. On success the path map is replaced with an empty one, dropping registrations from
     * any earlier session.
     */
    private void lstStartServer(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstStartServer");
        try {
            schoolId = inputJson.getInt("schoolId");
            studentId = inputJson.getInt("studentId");
        } catch (Exception e) {
            WritableMap drmResult = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed, schoolId/studentId missing", null);
            promise.resolve(drmResult);
            return;
        }
        if(isServerStarted){
            Log.d(LOGTAG, "Server already running");
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
            promise.resolve(drmResult);
            return;
        }
        if (schoolId <= 0 || studentId <= 0) {
            WritableMap drmResult = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed, Invalid params", null);
            promise.resolve(drmResult);
            return;
        }
        int result = startProxyServer();
        if (PROXY_RET_SUCCESS != result) {
            WritableMap drmResult = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed", null);
            promise.resolve(drmResult);
            return;
        }
        Log.d(LOGTAG, "Proxy server started successfully");
        isServerStarted = true;
        // Reset only after the native start succeeds; lstStartPlay then registers content ids into
        // this fresh map.
        contentPathMap = Collections.synchronizedMap(new HashMap<String, String>());

        WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(drmResult);
    }

    /**
     * Stopping sets contentPathMap to null, so a local fetch before the next start ends in the
     * exception path and gets a 500; lstStartPlay creates a new map when it finds null.
     */
    private void lstStopServer(JSONObject inputJson, Promise promise) {
        if(!isServerStarted){
            Log.d(LOGTAG, "lstStopServer, server not running");
            promise.resolve(DrmResult(DRM_SUCCESS_CODE, null, null));
            return;
        }
        Log.d(LOGTAG, "Proxy server stopped successfully");
        stopProxyServer();
        contentPathMap = null;
        isServerStarted = false;
        WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(drmResult);
    }

    /**
     * Prepares one playback: starts the proxy server if needed, stores the player page, registers
     * the content path ids of a local URL, appends an optional query, and asks the native proxy
     * for a playback URL. Ids are read from the input only while the stored ones are not positive,
     * so ids kept from an earlier start take precedence over this call's values.
     */
    private void lstStartPlay(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstStartPlay ");
        if(!isServerStarted){
            Log.d(LOGTAG, "lstStartPlay, server not running, starting server");
            if (schoolId <= 0 || studentId <= 0) {
                try {
                    schoolId = inputJson.getInt("schoolId");
                    studentId = inputJson.getInt("studentId");
                } catch (Exception e) {
                    WritableMap drmResult = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed, schoolId/studentId missing", null);
                    promise.resolve(drmResult);
                    return;
                }
            }
            if(contentPathMap == null){
                contentPathMap = Collections.synchronizedMap(new HashMap<String, String>());
            }
            int result = startProxyServer();
            if (PROXY_RET_SUCCESS != result) {
                WritableMap drmResult = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed(in startplay)", null);
                promise.resolve(drmResult);
                return;
            }
            isServerStarted = true;
        }

        try {
            String url = inputJson.getString("url");
            // The value is unused; the call only requires 'mtype' to be present, otherwise the
            // catch reports ERR_PROGRAMMING_ERROR.
            inputJson.getInt("mtype");
            sthHtml = inputJson.getString("sthHtml");
            // Only local URLs register content paths, while remote URLs are resolved by
            // getContentPathPrefixFromUrl at fetch time. ULYST URLs map their id to the supplied
            // contentPathPrefix and need 'contentPathPrefix' and 'contentId' keys. Other local
            // URLs register the 'v4v5' key, which getContentPathIdFromUrl returns for PLYST_ and
            // TLYST_ names.
            if(url.indexOf("file://") >= 0){
                if(url.indexOf("ULYST_") > 0){
                    String contentPathPrefix = inputJson.getString("contentPathPrefix");
                    String contentId = inputJson.getString("contentId");
                    String contentPathId = getContentPathIdFromUrl(url);
                    if(contentPathId == null){
                        System.out.println("getContentPathIdFromUrl failed");
                        WritableMap drmResult = DrmResult(ERR_START_PROXY_PLAY_FAILED, "Starting proxy play failed, getContentPathIdFromUrl failed", null);
                        promise.resolve(drmResult);
                        return;
                    }
                    contentPathMap.put(contentPathId, contentPathPrefix);
                    System.out.println("Added " + contentPathId + " to contentPathMap, value = " + contentPathPrefix);
                    // For manifest URLs the key 'ULYST_1_1_' plus contentId is registered too, so
                    // a requested path whose derived id has that form finds the same prefix.
                    String additionalContentPathId = getAdditionalContentPathIdFromUrl(url, contentId);
                    if(additionalContentPathId != null){
                        System.out.println("Added " + additionalContentPathId + " to contentPathMap, value = " + contentPathPrefix);
                        contentPathMap.put(additionalContentPathId, contentPathPrefix);
                    }
                } else {
                    contentPathMap.put("v4v5", "v4v5");
                }
            }
            // querypara is optional: a missing key throws and the empty catch leaves the URL
            // unchanged. The query is appended after registration, so it never affects the
            // registered ids.
            try {
                String queryPara = inputJson.getString("querypara");
                url += "?"+queryPara;
            } catch (Exception e) {}

            // The native proxy returns the URL the player should load, or null on failure.
            String retUrl = startProxyPlay(url);
            if (retUrl == null) {
                WritableMap drmResult = DrmResult(ERR_START_PROXY_PLAY_FAILED, "Starting proxy play failed", null);
                promise.resolve(drmResult);
                return;
            }

            WritableMap additionalInfo = Arguments.createMap();
            additionalInfo.putString("proxyUrl", retUrl);
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, additionalInfo);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_PROGRAMMING_ERROR, "Exception is starting proxy play: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * Stops only the current playback; the server stays up and isServerStarted is left as it is.
     */
    private void lstStopPlay(JSONObject inputJson, Promise promise) {
        if(!isServerStarted){
            Log.d(LOGTAG, "lstStopPlay, server not running");
            promise.resolve(DrmResult(DRM_SUCCESS_CODE, null, null));
            return;
        }
        Log.d(LOGTAG, "play stopped successfully");
        stopProxyPlay();

        WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(drmResult);
    }

    /**
     * These locals shadow the static ids, so this call does not change the ids used for fetches.
     * Every key read below is required; a missing key or a null native result gives
     * ERR_SIGNED_URL_TOKEN_REQUEST_FAILED.
     */
    private void lstGetSignedUrlTokenRequest(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstGetSignedUrlTokenRequest ");
        if (!isDeviceSecure()) {
            WritableMap drmResult = DrmResult(ERR_UNSECURE_DEVICE, "Getting SignedUrl token request failed", null);
            promise.resolve(drmResult);
            return;
        }

        try {
            int schoolId = inputJson.getInt("schoolId");
            int studentId = inputJson.getInt("studentId");
            int courseId = inputJson.getInt("courseId");
            int lessonId = inputJson.getInt("lessonId");
            int questionId = inputJson.getInt("questionId");
            int deviceType = inputJson.getInt("deviceType");
            String appVersion = inputJson.getString("appVersion");
            String apkSignature = inputJson.getString("apkSignature");

            String actRequest = getSignedUrlToken(schoolId, studentId, courseId, lessonId, questionId, deviceType, appVersion, apkSignature);
            if (actRequest == null) {
                WritableMap drmResult = DrmResult(ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, "Getting SignedUrl token request failed", null);
                promise.resolve(drmResult);
                return;
            }
            WritableMap additionalInfo = Arguments.createMap();
            additionalInfo.putString("token", actRequest);
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, additionalInfo);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, "Getting SignedUrl token request failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * Device and display checks run before any parsing, so ERR_MULTIPLE_SCREENS is returned even
     * for malformed input. All seventeen values are read from required keys, with the tokens under
     * 'lrToken' and 'qrToken'; the native call returns the request string or null.
     */
    private void lstGetDrmRequest(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstGetDrmRequest");
        if (!isDeviceSecure()) {
            WritableMap drmResult = DrmResult(ERR_UNSECURE_DEVICE, "Getting license request failed", null);
            promise.resolve(drmResult);
            return;
        }

        if(hasMultipleDisplays()){
            WritableMap drmResult = DrmResult(ERR_MULTIPLE_SCREENS, "Getting license request failed", null);
            promise.resolve(drmResult);
            return;
        }

        try {
            int schoolId = inputJson.getInt("schoolId");
            int studentId = inputJson.getInt("studentId");
            int courseId = inputJson.getInt("courseId");
            int lessonId = inputJson.getInt("lessonId");
            int mockTestId = inputJson.getInt("mockTestId");
            int questionId = inputJson.getInt("questionId");
            String contentId = inputJson.getString("contentId");
            int shouldEncryptLic = inputJson.getInt("shouldEncryptLic");
            int isPaid = inputJson.getInt("isPaid");
            String messageType = inputJson.getString("messageType");
            // 'messageType' must be present in the input, but the native call always receives the
            // literal 'license-request'.
            messageType = "license-request";

            String lstLicRequestToken = inputJson.getString("lrToken");
            String lstSinglUseToken = inputJson.getString("qrToken");
            String appType = inputJson.getString("appType");
            String encMode = inputJson.getString("encMode");
            int licId = inputJson.getInt("licId");
            String token = inputJson.getString("token");
            int isPersistentLicense = inputJson.getInt("isPersistentLicense");

            String actRequest = getDRMRequest(schoolId, studentId, courseId,
                    lessonId, mockTestId, questionId,
                    contentId, shouldEncryptLic,
                    isPaid, messageType, lstLicRequestToken,
                    appType, encMode, licId, token, isPersistentLicense, lstSinglUseToken);

            if (actRequest == null) {
                WritableMap drmResult = DrmResult(ERR_GEN_LIC_REQUEST_FAILED, "Getting license request failed", null);
                promise.resolve(drmResult);
                return;
            }
            WritableMap additionalInfo = Arguments.createMap();
            additionalInfo.putString("licenseRequest", actRequest);
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, additionalInfo);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_GEN_LIC_REQUEST_FAILED, "Getting license request failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * licenseStr is required; a missing key or a null from the native encryptor gives
     * ERR_ENC_LIC_REQUEST_FAILED.
     */
    private void lstEncryptLicense(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstEncryptLicense ");
        try {
            String licenseStr = inputJson.getString("licenseStr");
            String encRequest = encryptLicense(licenseStr);
            if (encRequest == null) {
                WritableMap drmResult = DrmResult(ERR_ENC_LIC_REQUEST_FAILED, "Encrypting license request failed", null);
                promise.resolve(drmResult);
                return;
            }
            WritableMap additionalInfo = Arguments.createMap();
            additionalInfo.putString("licenseRequest", encRequest);
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, additionalInfo);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_ENC_LIC_REQUEST_FAILED, "Encrypting license request failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * licenseStr is required; a missing key or a null from the native decryptor gives
     * ERR_DEC_LIC_REQUEST_FAILED.
     */
    private void lstDecryptLicense(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstDecryptLicense ");
        try {
            String licenseStr = inputJson.getString("licenseStr");
            String decryptedLicense = decryptLicense(licenseStr);
            if (decryptedLicense == null) {
                WritableMap drmResult = DrmResult(ERR_DEC_LIC_REQUEST_FAILED, "Decrypting license request failed", null);
                promise.resolve(drmResult);
                return;
            }
            WritableMap additionalInfo = Arguments.createMap();
            additionalInfo.putString("licenseRequest", decryptedLicense);
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, additionalInfo);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_DEC_LIC_REQUEST_FAILED, "Decrypting license request failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * The native result is compared with PROXY_RET_SUCCESS (0), and any other value is included in
     * the error text, as in 'Setting license request failed, result = 3'.
     */
    private void lstSetDrmLicense(JSONObject inputJson, Promise promise) {
        Log.d(LOGTAG, "lstSetDrmLicense ");
        try {
            int schoolId = inputJson.getInt("schoolId");
            int studentId = inputJson.getInt("studentId");
            int lessonOrQuestionId = inputJson.getInt("lessonOrQuestionId");
            String lstLicenseEncryptedBase64 = inputJson.getString("lstLicenseEncryptedBase64");
            String contentPathPrefix = inputJson.getString("contentPathPrefix");
            int result = setCurrentLicense(schoolId, studentId, lessonOrQuestionId, lstLicenseEncryptedBase64, contentPathPrefix);
            if (result != PROXY_RET_SUCCESS) {
                WritableMap drmResult = DrmResult(ERR_SET_LICENSE_FAILED, "Setting license request failed, result = " + result, null);
                promise.resolve(drmResult);
                return;
            }
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_SET_LICENSE_FAILED, "Setting license request failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * Downloads a Widevine license through WidevineLicense and relays its result code. The token
     * is read under the lowercase key 'lrtoken', unlike the 'lrToken' key read by
     * lstGetDrmRequest. Any exception, including a missing key, gives
     * ERR_DOWNLOAD_LICENSE_EXCEPTION.
     */
    public void lstDownloadWidevineLicense(JSONObject inputJson, Promise promise) {
        try {
            Log.e(LOGTAG, "Getting Widevine License");
            String lstLicRequest = inputJson.getString("lstLicRequest");
            String wvLicenseServerUrl = inputJson.getString("wvLicenseServerUrl");
            String contentId = inputJson.getString("contentId");
            boolean isCtr = inputJson.getBoolean("isCtr");
            String lrToken = inputJson.getString("lrtoken");

            WidevineLicense wvLic = new WidevineLicense();
            // The fourth argument is passed as null and the MIME type is fixed at video/mp4.
            WidevineLicense.WidevineLicenseData widevineLicenseData = wvLic.downloadWidevineLicense(wvLicenseServerUrl, lstLicRequest, lrToken, null, contentId, "video/mp4", isCtr);
            // A non-success code from the download is passed to JavaScript as the result itself,
            // with that code and the trace repeated in the message text.
            if(widevineLicenseData.errorCode != DRM_SUCCESS_CODE){
                WritableMap drmResult = DrmResult(widevineLicenseData.errorCode, "lstAcquireLicense error, download widevine license failed : " + widevineLicenseData.errorCode + ":" + widevineLicenseData.exceptionTrace, null);
                promise.resolve(drmResult);
                return;
            }
            String offlineKeySetIdStr = widevineLicenseData.offlineKeySetIdStr;
            WritableMap additionalInfoData = Arguments.createMap();
            if(offlineKeySetIdStr != null){
                additionalInfoData.putString("widevineOfflineKeySetIdStr", offlineKeySetIdStr);
            }
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, additionalInfoData);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_DOWNLOAD_LICENSE_EXCEPTION, "Download widevine license failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * Checks a stored license by its offline key set id; a non-success code from the check is
     * returned as is, and exceptions are reported as ERR_DOWNLOAD_LICENSE_EXCEPTION.
     */
    public void lstIsWidevineLicenseValid(JSONObject inputJson, Promise promise){
        try {
            String offlineKeySetIdStr = inputJson.getString("offlineKeySetIdStr");
            WidevineLicense wvLic = new WidevineLicense();
            WidevineLicense.WidevineLicenseValidationData widevineLicenseValidationData = wvLic.isWidevineLicenseValid(offlineKeySetIdStr);
            if(widevineLicenseValidationData.errorCode != DRM_SUCCESS_CODE){
                WritableMap drmResult = DrmResult(widevineLicenseValidationData.errorCode, "Validating widevine license failed : " + widevineLicenseValidationData.errorCode + ":" + widevineLicenseValidationData.exceptionTrace, null);
                promise.resolve(drmResult);
                return;
            }
            WritableMap drmResult = DrmResult(DRM_SUCCESS_CODE, null, null);
            promise.resolve(drmResult);
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap drmResult = DrmResult(ERR_DOWNLOAD_LICENSE_EXCEPTION, "Checking widevine license failed: " + getStackTrace(e), null);
            promise.resolve(drmResult);
        }
    }

    /**
     * Copies a bridge map into org.json recursively. Every number becomes a double, so 12 arrives
     * as 12.0; JSONObject.getInt in the helpers turns it back into an int by truncation, so 12.7
     * would be read as 12. Null values are stored as JSONObject.NULL, keeping the key present.
     */
    private JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Null elements are skipped rather than stored, so later elements shift down: [1, null, 2]
     * becomes [1.0, 2.0].
     */
    private JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Renders the full stack trace as text for the exceptionTrace field of error results.
     */
    private String getStackTrace(Throwable t) {
        StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Builds the map every promise resolves with: 'result' is always set, 'exceptionTrace' only
     * for codes other than DRM_SUCCESS_CODE, and 'additionalParams' only when a map is given.
     */
    private WritableMap DrmResult(int resultCode, String err, WritableMap additionalInfo) {
        WritableMap retVal = Arguments.createMap();
        retVal.putInt("result", resultCode);
        if (resultCode != DRM_SUCCESS_CODE) {
            retVal.putString("exceptionTrace", err);
        }
        if (additionalInfo != null) {
            retVal.putMap("additionalParams", additionalInfo);
        }
        return retVal;
    }

    /**
     * Splits on both '/' and '\' and looks for a segment exactly equal to '..': '/a/../b' gives
     * true, while '/a/..b' and '/a/.../b' give false.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private static String getAdditionalContentPathIdFromUrl(String url, String contentId){
        if(url == null){
            return null;
        }
        if(url.indexOf("file://") < 0){
            return null;
        }
        if(url.indexOf(".mpd") > 0 || url.indexOf(".m3u8") > 0 || url.indexOf(".lds") > 0){
            if(url.indexOf("/v6/") > 0 || url.indexOf("ULYST") > 0){
                return "ULYST_1_1_"+contentId;
            }
            return null;
        }
        return null;
    }

    private static String getContentPathIdFromUrl(String url) {
        if(url == null){
            return null;
        }
        if(url.indexOf("file://") < 0){
            return null;
        }

        // The query is removed first so it cannot change the file name or the fields taken from
        // it.
        if(url.indexOf("?") > 0){
            url = url.substring(0, url.indexOf("?"));
        }
        if(url.indexOf("PLYST_") > 0 || url.indexOf("TLYST_") > 0){
            return "v4v5";
        }
        String filename = url.substring(url.lastIndexOf("/")+1);
        if(filename.trim().length() <= 0){
            return null;
        }
        if(!filename.startsWith("ULYST")){
            // With a limit of 20 the remainder of the URL stays in the last element, and the first
            // segment that starts with ULYST is used.
            String[] parts = url.split("/", 20);
            for(int i = 0; i < parts.length; i++){
                if(parts[i].startsWith("ULYST")){
                    filename = parts[i];
                    break;
                }
            }
        }
        // At most ten fields are split, and fewer than four fields means no id, as for
        // 'ULYST_1_2'; a fourth field without '-' is kept whole, so 'ULYST_1_2_3.mpd' gives
        // 'ULYST_1_2_3.mpd'.
        String[] fileNameParts = filename.split("_", 10);
        if(fileNameParts[0].equals("ULYST")){
            if(fileNameParts.length < 4){
                System.out.println("Invalid fileNameParts in getContentPathIdFromUrl");
                return null;
            }
            String part4 = fileNameParts[3];
            int offset = part4.indexOf("-");
            if(offset > 0){
                part4 = part4.substring(0, offset);
            }
            return (fileNameParts[0]+"_"+fileNameParts[1]+"_"+fileNameParts[2]+"_"+part4);
        }
        System.out.println("Invalid filename prefix in getContentPathIdFromUrl");
        return null;
    }
	
	private static String getContentPathPrefixFromUrl(String url) {
        if(url == null){
            System.out.println("getContentPathPrefixFromUrl: invalid url");
            return null;
        }
        if(url.indexOf("/v4/") > 0){
            return "v4v5";
        }
        if(url.indexOf("/v5/") > 0){
            return "v4v5";
        }
        if(url.indexOf("/v6/") > 0){
            url = url.substring(url.indexOf("/v6/")+1);
            String[] parts = url.split("/", 10);
            if(parts.length < 7){
                System.out.println("getContentPathPrefixFromUrl: Failed to parse url");
                return null;
            }
            return parts[2] + "/" + parts[3] + "/" + parts[4] + "/" + parts[5];
        }
        System.out.println("getContentPathPrefixFromUrl: Invalid content url");
        return null;
    }

    /**
     * Receives each fetch message: the JSON text, optional bytes with their count and absolute
     * offset, the manifest flag, the stored ids and the content path prefix. Callers here ignore
     * the int it returns.
     */
    private static native int handleFetchResponse(String data, byte[] responseData, int dataLength, int offset, int isMpdFile,
                                                  int schoolId, int studentId, String contentPathPrefix);

    /**
     * Reports the state of the native receive buffer for one request, compared against BUFFER_FULL
     * and BUFFER_NOT_FULL by the fetch loops.
     */
    private static native int getBufferState(int requestId, int messageId);

    /**
     * Returns true on every call, so the ERR_UNSECURE_DEVICE branches in
     * lstGetSignedUrlTokenRequest and lstGetDrmRequest are not taken.
     */
    private boolean isDeviceSecure() {
        return true;
    }

    /**
     * Its return value is ignored by lstStopServer, which reports success either way.
     */
    private static native int stopProxyServer();

    /**
     * Its return value is ignored by lstStopPlay, which reports success either way.
     */
    private static native int stopProxyPlay();

    /**
     * Returns PROXY_RET_SUCCESS (0) when the proxy server starts; lstStartServer and lstStartPlay
     * treat any other value as failure.
     */
    private static native int startProxyServer();

    /**
     * Returns PROXY_RET_SUCCESS (0) when the license is accepted; lstSetDrmLicense reports any
     * other value in its error text.
     */
    private static native int setCurrentLicense(int schoolId, int studentId, int lessonOrQuestionId,
                                                String lstLicenseEncryptedBase64, String contentPathPrefix);

    /**
     * Takes a content URL, possibly with the appended query, and returns the proxy URL for the
     * player, or null on failure.
     */
    private static native String startProxyPlay(String path);

    /**
     * Returns the signed URL token string, or null, which lstGetSignedUrlTokenRequest reports as
     * ERR_SIGNED_URL_TOKEN_REQUEST_FAILED.
     */
    private static native String getSignedUrlToken(int schoolId, int studentId, int courseId,
                                              int lessonId, int questionId,int deviceType, 
                                              String appVersion, String apkSignature);

    /**
     * Returns the license request string built from the seventeen values, or null, which
     * lstGetDrmRequest reports as ERR_GEN_LIC_REQUEST_FAILED.
     */
    private static native String getDRMRequest(int schoolId, int studentId, int courseId,
                                               int lessonId, int mockTestId, int questionId, String contentId, int shouldEncryptLic, int isPaid,
                                               String messageType, String lstLicRequestToken, String appType, String encMode, int licId, String token, int isPersistentLicense, String lstSinglUseToken);

    /**
     * Returns the encrypted form of licenseStr, or null on failure.
     */
    private static native String encryptLicense(String licenseStr);

    /**
     * Returns the decrypted form of licenseStr, or null on failure.
     */
    private static native String decryptLicense(String licenseStr);
}
