// Stand-in for the device's Widevine CDM: a Robolectric shadow of android.media.MediaDrm, which Robolectric
// 4.18.1 lacks. Widevine is supported with sessions and key requests computed from the init data; no offline
// licence is stored, and every key response is rejected, since no licence server here can sign one.
// Registered in src/test/resources/robolectric.properties. Called members only.
package stubs.widevine;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static int nextSessionId = 1;
    private final Set<ByteBuffer> sessions = new HashSet<>();

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        if (!WIDEVINE_UUID.equals(uuid)) {
            throw new UnsupportedSchemeException("Only Widevine is supported: " + uuid);
        }
    }

    @Implementation
    protected byte[] openSession() {
        synchronized (ShadowMediaDrm.class) {
            byte[] sessionId = ByteBuffer.allocate(4).putInt(nextSessionId++).array();
            sessions.add(ByteBuffer.wrap(sessionId));
            return sessionId;
        }
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        sessions.remove(ByteBuffer.wrap(sessionId));
    }

    /** The request is the session id, the key type and the init data, as the licence server reads them. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        checkSession(scope);
        if (init == null || init.length == 0) {
            throw new IllegalArgumentException("No init data");
        }
        byte[] header = ("session " + ByteBuffer.wrap(scope).getInt() + " keyType " + keyType + " mimeType " + mimeType + "\n")
                .getBytes(StandardCharsets.UTF_8);
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", ByteBuffer.allocate(header.length + init.length).put(header).put(init).array());
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        checkSession(scope);
        throw new DeniedByServerException("The key response is not signed by a licence server this CDM trusts");
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        checkSession(sessionId);
        throw new IllegalArgumentException("No offline licence for this key set id");
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        checkSession(sessionId);
        return new HashMap<>();
    }

    @Implementation
    protected List<byte[]> getOfflineLicenseKeySetIds() {
        return new ArrayList<>();
    }

    @Implementation
    protected void removeOfflineLicense(byte[] keySetId) {
        throw new IllegalArgumentException("No offline licence for this key set id");
    }

    @Implementation
    protected void close() {
        sessions.clear();
    }

    private void checkSession(byte[] sessionId) {
        if (!sessions.contains(ByteBuffer.wrap(sessionId))) {
            throw new IllegalStateException("Session not opened");
        }
    }
}
