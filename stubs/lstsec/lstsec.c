/*
 * Stand-in for lstsec, LstDrmv2Module's native library (the maker's, which cannot be had here).
 * The local proxy does the real work: it listens on 127.0.0.1, turns each player request into a call of the
 * module's fetchData and writes what handleFetchResponse hands back; bytes pass through as they are (the
 * maker's content decryption is not rebuilt). Tokens, licence requests and the licence string cipher are plain
 * stand-ins of the maker's crypto. setCurrentLicense is a licence check: only the maker's licence server can
 * issue a licence that lstsec accepts, so this stand-in accepts none.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define PROXY_RET_SUCCESS 0
#define PROXY_RET_FAILED 1
#define BUFFER_NOT_FULL 1
#define BUFFER_ERROR 2
#define MAX_HEAD 16384
#define RESPONSE_WAIT_SEC 60

typedef struct request {
    int requestId, messageId, fd, isHead;
    int isOpen, headersSent, isDone, users;
    pthread_mutex_t writeLock;
    struct request *next;
} request;

static JavaVM *jvm;
static jclass moduleClass; /* a global reference: a native thread cannot find a class of Robolectric's loader */
static jmethodID fetchDataId;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static pthread_t acceptThread;
static int listenFd = -1, port, nextRequestId = 1;
static int isPlaying;
static char playOrigin[1024], playQuery[4096];
static request *requests;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---- text helpers ---- */

typedef struct { char *s; size_t len, cap; } buf;

static void put(buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void puts_(buf *b, const char *s) { put(b, s, strlen(s)); }

static void putf(buf *b, const char *fmt, long long v) {
    char t[64];
    snprintf(t, sizeof t, fmt, v);
    puts_(b, t);
}

/* Appends s as a JSON string. */
static void putJsonString(buf *b, const char *s) {
    puts_(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            char e[2] = {'\\', (char) c};
            put(b, e, 2);
        } else if (c < 0x20) {
            putf(b, "\\u%04llx", c);
        } else {
            put(b, (const char *) &c, 1);
        }
    }
    puts_(b, "\"");
}

static void skipSpace(const char **p) {
    while (**p == ' ' || **p == '\t' || **p == '\r' || **p == '\n') (*p)++;
}

/* Reads the JSON string at *p (unescaped) into out. */
static void readJsonString(const char **p, buf *out) {
    (*p)++;
    while (**p && **p != '"') {
        char c = *(*p)++;
        if (c == '\\' && **p) {
            c = *(*p)++;
            if (c == 'n') c = '\n';
            else if (c == 't') c = '\t';
            else if (c == 'r') c = '\r';
            else if (c == 'b') c = '\b';
            else if (c == 'f') c = '\f';
            else if (c == 'u') {
                char hex[5] = {0};
                for (int i = 0; i < 4 && **p; i++) hex[i] = *(*p)++;
                unsigned v = (unsigned) strtoul(hex, NULL, 16);
                char u[3];
                if (v < 0x80) {
                    u[0] = (char) v;
                    put(out, u, 1);
                } else if (v < 0x800) {
                    u[0] = (char) (0xC0 | (v >> 6)), u[1] = (char) (0x80 | (v & 0x3F));
                    put(out, u, 2);
                } else {
                    u[0] = (char) (0xE0 | (v >> 12)), u[1] = (char) (0x80 | ((v >> 6) & 0x3F)), u[2] = (char) (0x80 | (v & 0x3F));
                    put(out, u, 3);
                }
                continue;
            }
        }
        put(out, &c, 1);
    }
    if (**p == '"') (*p)++;
}

/* Skips the JSON value at *p. */
static void skipJsonValue(const char **p) {
    int depth = 0;
    do {
        skipSpace(p);
        if (**p == '"') {
            buf ignored = {0};
            readJsonString(p, &ignored);
            free(ignored.s);
        } else if (**p == '{' || **p == '[') {
            depth++, (*p)++;
        } else if (**p == '}' || **p == ']') {
            depth--, (*p)++;
        } else if (**p == ',' || **p == ':') {
            (*p)++;
        } else {
            while (**p && !strchr(",:{}[]\" \t\r\n", **p)) (*p)++;
        }
    } while (depth > 0 && **p);
}

/* Calls each(key, value, ctx) for every member of the JSON object in text; a string value comes unescaped,
 * any other value as its JSON text. */
static void forEachMember(const char *text, void (*each)(const char *, const char *, void *), void *ctx) {
    const char *p = text;
    skipSpace(&p);
    if (*p != '{') return;
    p++;
    for (;;) {
        skipSpace(&p);
        if (*p != '"') return;
        buf key = {0}, value = {0};
        readJsonString(&p, &key);
        skipSpace(&p);
        if (*p == ':') p++;
        skipSpace(&p);
        if (*p == '"') {
            readJsonString(&p, &value);
        } else {
            const char *start = p;
            skipJsonValue(&p);
            put(&value, start, (size_t) (p - start));
        }
        each(key.s ? key.s : "", value.s ? value.s : "", ctx);
        free(key.s);
        free(value.s);
        skipSpace(&p);
        if (*p != ',') return;
        p++;
    }
}

static char *utf(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* ---- the proxy ---- */

static int sendAll(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        data += n, len -= (size_t) n;
    }
    return 0;
}

static request *findRequest(int requestId, int messageId) {
    for (request *r = requests; r; r = r->next) {
        if (r->requestId == requestId && r->messageId == messageId) return r;
    }
    return NULL;
}

static const char *reason(int status) {
    switch (status) {
        case 200: return "OK";
        case 206: return "Partial Content";
        case 404: return "Not Found";
        case 412: return "Precondition Failed";
        case 500: return "Internal Server Error";
        case 504: return "Gateway Timeout";
        default: return "Status";
    }
}

static void putHeader(const char *name, const char *value, void *ctx) {
    static const char *hopByHop[] = {"connection", "keep-alive", "proxy-connection", "transfer-encoding", "te",
                                     "trailer", "upgrade", NULL};
    for (int i = 0; hopByHop[i]; i++) {
        if (strcasecmp(name, hopByHop[i]) == 0) return;
    }
    buf *b = ctx;
    puts_(b, name);
    puts_(b, ": ");
    puts_(b, value);
    puts_(b, "\r\n");
}

static void writeStatus(request *r, int status, const char *headersJson) {
    buf head = {0};
    putf(&head, "HTTP/1.1 %lld ", status);
    puts_(&head, reason(status));
    puts_(&head, "\r\n");
    if (headersJson) forEachMember(headersJson, putHeader, &head);
    puts_(&head, "Connection: close\r\n\r\n");
    if (sendAll(r->fd, head.s, head.len) != 0) r->isOpen = 0;
    r->headersSent = 1;
    free(head.s);
}

typedef struct {
    int requestId, messageId, statuscode, hasStatus, isLastSegment;
    char *headers;
} response;

static void readResponseMember(const char *key, const char *value, void *ctx) {
    response *resp = ctx;
    if (strcmp(key, "requestId") == 0) resp->requestId = atoi(value);
    else if (strcmp(key, "messageId") == 0) resp->messageId = atoi(value);
    else if (strcmp(key, "statuscode") == 0) resp->statuscode = atoi(value), resp->hasStatus = 1;
    else if (strcmp(key, "isLastSegment") == 0) resp->isLastSegment = atoi(value);
    else if (strcmp(key, "headers") == 0) {
        free(resp->headers);
        resp->headers = strdup(value);
    }
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_handleFetchResponse(
        JNIEnv *env, jclass cls, jstring json, jbyteArray data, jint dataLength, jint offset, jint isMpdFile,
        jint schoolId, jint studentId, jstring contentPathPrefix) {
    char *text = utf(env, json);
    response resp = {0};
    forEachMember(text, readResponseMember, &resp);
    free(text);

    pthread_mutex_lock(&lock);
    request *r = findRequest(resp.requestId, resp.messageId);
    if (r) r->users++;
    pthread_mutex_unlock(&lock);
    if (!r) {
        free(resp.headers);
        return 1;
    }

    pthread_mutex_lock(&r->writeLock);
    if (resp.hasStatus && !r->headersSent && r->isOpen) writeStatus(r, resp.statuscode, resp.headers);
    if (data && dataLength > 0 && r->isOpen && !r->isHead) {
        jsize len = (*env)->GetArrayLength(env, data);
        if (dataLength > len) dataLength = len;
        jbyte *bytes = malloc((size_t) dataLength);
        (*env)->GetByteArrayRegion(env, data, 0, dataLength, bytes);
        if (sendAll(r->fd, (const char *) bytes, (size_t) dataLength) != 0) r->isOpen = 0;
        free(bytes);
    }
    int ret = r->isOpen ? 0 : 1;
    pthread_mutex_unlock(&r->writeLock);
    free(resp.headers);

    pthread_mutex_lock(&lock);
    if (resp.isLastSegment) r->isDone = 1;
    r->users--;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_getBufferState(
        JNIEnv *env, jclass cls, jint requestId, jint messageId) {
    int state = BUFFER_ERROR;
    pthread_mutex_lock(&lock);
    request *r = findRequest(requestId, messageId);
    if (r && r->isOpen) {
        char c;
        if (recv(r->fd, &c, 1, MSG_PEEK | MSG_DONTWAIT) == 0) r->isOpen = 0; /* the player hung up */
        else state = BUFFER_NOT_FULL;
    }
    pthread_mutex_unlock(&lock);
    return state;
}

static void headerToJson(buf *json, const char *line, int *first) {
    const char *colon = strchr(line, ':');
    if (!colon) return;
    char *name = strndup(line, (size_t) (colon - line));
    const char *value = colon + 1;
    while (*value == ' ' || *value == '\t') value++;
    if (!*first) puts_(json, ",");
    *first = 0;
    putJsonString(json, name);
    puts_(json, ":");
    putJsonString(json, value);
    free(name);
}

/* Reads one player request, hands it to the module's fetchData and waits until its response has ended. */
static void *serveConnection(void *arg) {
    request *r = arg;
    char head[MAX_HEAD + 1];
    size_t len = 0;
    while (len < MAX_HEAD) {
        ssize_t n = recv(r->fd, head + len, MAX_HEAD - len, 0);
        if (n <= 0) break;
        len += (size_t) n;
        head[len] = 0;
        if (strstr(head, "\r\n\r\n")) break;
    }
    head[len] = 0;
    char method[16] = "", target[MAX_HEAD] = "";
    sscanf(head, "%15s %16383s", method, target);
    r->isHead = strcmp(method, "HEAD") == 0;

    buf url = {0};
    pthread_mutex_lock(&lock);
    int isFile = strcmp(playOrigin, "file://") == 0;
    if (isPlaying && (r->isHead || strcmp(method, "GET") == 0) && target[0] == '/') {
        puts_(&url, playOrigin);
        if (isFile) {
            put(&url, target, strcspn(target, "?"));
        } else {
            puts_(&url, target);
            if (playQuery[0]) {
                puts_(&url, strchr(target, '?') ? "&" : "?");
                puts_(&url, playQuery);
            }
        }
    }
    pthread_mutex_unlock(&lock);

    int isForwarded = url.s != NULL;
    if (isForwarded) {
        buf json = {0};
        puts_(&json, "{\"method\":");
        putJsonString(&json, method);
        puts_(&json, ",\"url\":");
        putJsonString(&json, url.s);
        puts_(&json, ",\"headers\":{");
        int first = 1;
        char *line = strstr(head, "\r\n");
        while (line && line[2] && strncmp(line, "\r\n\r\n", 4) != 0) {
            line += 2;
            char *end = strstr(line, "\r\n");
            if (!end) break;
            *end = 0;
            headerToJson(&json, line, &first);
            *end = '\r';
            line = end;
        }
        putf(&json, "},\"requestId\":%lld", r->requestId);
        putf(&json, ",\"messageId\":%lld}", r->messageId);

        JNIEnv *env;
        (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
        jstring jsonStr = (*env)->NewStringUTF(env, json.s);
        (*env)->CallStaticVoidMethod(env, moduleClass, fetchDataId, jsonStr);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, jsonStr);
        (*jvm)->DetachCurrentThread(jvm);
        free(json.s);
        free(url.s);

        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += RESPONSE_WAIT_SEC;
        pthread_mutex_lock(&lock);
        while (!r->isDone && r->isOpen) {
            if (pthread_cond_timedwait(&changed, &lock, &until) == ETIMEDOUT) break;
        }
        pthread_mutex_unlock(&lock);
    }

    pthread_mutex_lock(&r->writeLock);
    if (!r->headersSent && r->isOpen && method[0]) writeStatus(r, isForwarded ? 504 : 404, NULL);
    pthread_mutex_unlock(&r->writeLock);

    pthread_mutex_lock(&lock);
    r->isDone = 1;
    r->isOpen = 0;
    while (r->users > 0) pthread_cond_wait(&changed, &lock);
    for (request **p = &requests; *p; p = &(*p)->next) {
        if (*p == r) {
            *p = r->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    close(r->fd);
    pthread_mutex_destroy(&r->writeLock);
    free(r);
    return NULL;
}

static void *acceptConnections(void *arg) {
    int fd = (int) (intptr_t) arg;
    for (;;) {
        int conn = accept(fd, NULL, NULL);
        if (conn < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            return NULL; /* stopProxyServer shut the socket down */
        }
        request *r = calloc(1, sizeof *r);
        r->fd = conn;
        r->isOpen = 1;
        r->messageId = 1;
        pthread_mutex_init(&r->writeLock, NULL);
        pthread_mutex_lock(&lock);
        r->requestId = nextRequestId++;
        r->next = requests;
        requests = r;
        pthread_mutex_unlock(&lock);
        pthread_t thread;
        pthread_create(&thread, NULL, serveConnection, r);
        pthread_detach(thread);
    }
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_startProxyServer(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int ret = PROXY_RET_SUCCESS;
    if (listenFd < 0) {
        if (!moduleClass) {
            moduleClass = (*env)->NewGlobalRef(env, cls);
            fetchDataId = (*env)->GetStaticMethodID(env, cls, "fetchData", "(Ljava/lang/String;)V");
        }
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        int one = 1;
        struct sockaddr_in addr = {0};
        socklen_t addrLen = sizeof addr;
        addr.sin_family = AF_INET;
        addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 64) != 0
            || getsockname(fd, (struct sockaddr *) &addr, &addrLen) != 0
            || pthread_create(&acceptThread, NULL, acceptConnections, (void *) (intptr_t) fd) != 0) {
            if (fd >= 0) close(fd);
            ret = PROXY_RET_FAILED;
        } else {
            listenFd = fd;
            port = ntohs(addr.sin_port);
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_stopProxyServer(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int fd = listenFd;
    listenFd = -1;
    isPlaying = 0;
    for (request *r = requests; r; r = r->next) {
        shutdown(r->fd, SHUT_RDWR);
        r->isOpen = 0;
    }
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR);
        pthread_join(acceptThread, NULL);
        close(fd);
    }
    return PROXY_RET_SUCCESS;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_startProxyPlay(JNIEnv *env, jclass cls, jstring path) {
    char *url = utf(env, path);
    const char *rest = NULL;
    char origin[sizeof playOrigin] = "";
    if (strncmp(url, "file://", 7) == 0) {
        strcpy(origin, "file://");
        rest = url + 7;
    } else if (strncmp(url, "http://", 7) == 0 || strncmp(url, "https://", 8) == 0) {
        const char *authority = strstr(url, "://") + 3;
        size_t originLen = (size_t) (authority - url) + strcspn(authority, "/?");
        if (originLen < sizeof origin) {
            memcpy(origin, url, originLen);
            origin[originLen] = 0;
            rest = url + originLen;
        }
    }
    jstring ret = NULL;
    pthread_mutex_lock(&lock);
    if (rest && listenFd >= 0) {
        const char *query = strchr(rest, '?');
        size_t pathLen = query ? (size_t) (query - rest) : strlen(rest);
        strcpy(playOrigin, origin);
        snprintf(playQuery, sizeof playQuery, "%s", query && strncmp(origin, "http", 4) == 0 ? query + 1 : "");
        isPlaying = 1;
        buf proxyUrl = {0};
        putf(&proxyUrl, "http://127.0.0.1:%lld", port);
        if (rest[0] != '/') puts_(&proxyUrl, "/");
        put(&proxyUrl, rest, pathLen);
        if (query) puts_(&proxyUrl, query);
        ret = (*env)->NewStringUTF(env, proxyUrl.s);
        free(proxyUrl.s);
    }
    pthread_mutex_unlock(&lock);
    free(url);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_stopProxyPlay(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    isPlaying = 0;
    playOrigin[0] = playQuery[0] = 0;
    pthread_mutex_unlock(&lock);
    return PROXY_RET_SUCCESS;
}

/* ---- tokens, requests and the licence string cipher: plain stand-ins ---- */

static const char BASE64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static const char MAGIC[4] = {'L', 'S', 'T', '1'};

static uint32_t fnv1a(const unsigned char *data, size_t len) {
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < len; i++) h = (h ^ data[i]) * 16777619u;
    return h;
}

static void applyKeystream(unsigned char *data, size_t len) {
    uint32_t x = 0x2545F491u;
    for (size_t i = 0; i < len; i++) {
        x = x * 1103515245u + 12345u;
        data[i] ^= (unsigned char) (x >> 16);
    }
}

static char *base64Encode(const unsigned char *in, size_t len) {
    char *out = malloc((len + 2) / 3 * 4 + 1), *o = out;
    for (size_t i = 0; i < len; i += 3) {
        uint32_t v = (uint32_t) in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        *o++ = BASE64[v >> 18];
        *o++ = BASE64[(v >> 12) & 63];
        *o++ = i + 1 < len ? BASE64[(v >> 6) & 63] : '=';
        *o++ = i + 2 < len ? BASE64[v & 63] : '=';
    }
    *o = 0;
    return out;
}

/* Returns NULL when in is not padded Base64. */
static unsigned char *base64Decode(const char *in, size_t *outLen) {
    size_t len = strlen(in);
    if (len == 0 || len % 4 != 0) return NULL;
    unsigned char *out = malloc(len / 4 * 3);
    size_t n = 0;
    for (size_t i = 0; i < len; i += 4) {
        uint32_t v = 0;
        int pad = 0;
        for (int j = 0; j < 4; j++) {
            const char *c = in[i + j] ? strchr(BASE64, in[i + j]) : NULL;
            if (in[i + j] == '=' && i + 4 == len && j >= 2 && (j == 3 || in[i + 3] == '=')) {
                pad++;
            } else if (!c || pad) {
                free(out);
                return NULL;
            }
            v = v << 6 | (c ? (uint32_t) (c - BASE64) : 0);
        }
        out[n++] = (unsigned char) (v >> 16);
        if (pad < 2) out[n++] = (unsigned char) (v >> 8);
        if (pad < 1) out[n++] = (unsigned char) v;
    }
    *outLen = n;
    return out;
}

/* MAGIC, the plain text's checksum, then the plain text under the keystream; all in Base64. */
static char *encrypt(const char *plain) {
    size_t len = strlen(plain);
    unsigned char *sealed = malloc(len + 8);
    uint32_t sum = fnv1a((const unsigned char *) plain, len);
    memcpy(sealed, MAGIC, 4);
    for (int i = 0; i < 4; i++) sealed[4 + i] = (unsigned char) (sum >> (24 - 8 * i));
    memcpy(sealed + 8, plain, len);
    applyKeystream(sealed + 8, len);
    char *out = base64Encode(sealed, len + 8);
    free(sealed);
    return out;
}

static char *decrypt(const char *text) {
    size_t len;
    unsigned char *sealed = base64Decode(text, &len);
    if (!sealed) return NULL;
    char *plain = NULL;
    if (len >= 8 && memcmp(sealed, MAGIC, 4) == 0) {
        applyKeystream(sealed + 8, len - 8);
        uint32_t sum = fnv1a(sealed + 8, len - 8);
        uint32_t expected = (uint32_t) sealed[4] << 24 | sealed[5] << 16 | sealed[6] << 8 | sealed[7];
        if (sum == expected && !memchr(sealed + 8, 0, len - 8)) plain = strndup((const char *) sealed + 8, len - 8);
    }
    free(sealed);
    return plain;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_encryptLicense(JNIEnv *env, jclass cls, jstring licenseStr) {
    char *plain = utf(env, licenseStr);
    char *out = encrypt(plain);
    jstring ret = (*env)->NewStringUTF(env, out);
    free(plain);
    free(out);
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_decryptLicense(JNIEnv *env, jclass cls, jstring licenseStr) {
    char *text = utf(env, licenseStr);
    char *plain = decrypt(text);
    jstring ret = plain ? (*env)->NewStringUTF(env, plain) : NULL;
    free(text);
    free(plain);
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_getSignedUrlToken(
        JNIEnv *env, jclass cls, jint schoolId, jint studentId, jint courseId, jint lessonId, jint questionId,
        jint deviceType, jstring appVersion, jstring apkSignature) {
    char *version = utf(env, appVersion), *signature = utf(env, apkSignature);
    jstring ret = NULL;
    if (schoolId > 0 && studentId > 0 && courseId > 0 && lessonId > 0 && questionId > 0 && version[0] && signature[0]) {
        buf all = {0};
        putf(&all, "%lld", schoolId);
        putf(&all, ".%lld", studentId);
        putf(&all, ".%lld", courseId);
        putf(&all, ".%lld", lessonId);
        putf(&all, ".%lld", questionId);
        putf(&all, ".%lld", deviceType);
        size_t idsLen = all.len;
        puts_(&all, ".");
        puts_(&all, version);
        puts_(&all, ".");
        puts_(&all, signature);
        uint32_t sum = fnv1a((const unsigned char *) all.s, all.len);
        all.len = idsLen;
        putf(&all, ".%08llx", sum);
        ret = (*env)->NewStringUTF(env, all.s);
        free(all.s);
    }
    free(version);
    free(signature);
    return ret;
}

static void putJsonMember(buf *json, const char *name, JNIEnv *env, jstring stringValue, long long intValue) {
    puts_(json, json->len > 1 ? ",\"" : "\"");
    puts_(json, name);
    puts_(json, "\":");
    if (stringValue) {
        char *s = utf(env, stringValue);
        putJsonString(json, s);
        free(s);
    } else {
        putf(json, "%lld", intValue);
    }
}

JNIEXPORT jstring JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_getDRMRequest(
        JNIEnv *env, jclass cls, jint schoolId, jint studentId, jint courseId, jint lessonId, jint mockTestId,
        jint questionId, jstring contentId, jint shouldEncryptLic, jint isPaid, jstring messageType,
        jstring lstLicRequestToken, jstring appType, jstring encMode, jint licId, jstring token,
        jint isPersistentLicense, jstring lstSinglUseToken) {
    if (schoolId <= 0 || studentId <= 0 || (*env)->GetStringUTFLength(env, contentId) == 0) return NULL;
    buf json = {0};
    puts_(&json, "{");
    putJsonMember(&json, "schoolId", env, NULL, schoolId);
    putJsonMember(&json, "studentId", env, NULL, studentId);
    putJsonMember(&json, "courseId", env, NULL, courseId);
    putJsonMember(&json, "lessonId", env, NULL, lessonId);
    putJsonMember(&json, "mockTestId", env, NULL, mockTestId);
    putJsonMember(&json, "questionId", env, NULL, questionId);
    putJsonMember(&json, "contentId", env, contentId, 0);
    putJsonMember(&json, "isPaid", env, NULL, isPaid);
    putJsonMember(&json, "messageType", env, messageType, 0);
    putJsonMember(&json, "lrToken", env, lstLicRequestToken, 0);
    putJsonMember(&json, "appType", env, appType, 0);
    putJsonMember(&json, "encMode", env, encMode, 0);
    putJsonMember(&json, "licId", env, NULL, licId);
    putJsonMember(&json, "token", env, token, 0);
    putJsonMember(&json, "isPersistentLicense", env, NULL, isPersistentLicense);
    putJsonMember(&json, "qrToken", env, lstSinglUseToken, 0);
    puts_(&json, "}");
    char *out = shouldEncryptLic == 1 ? encrypt(json.s) : strdup(json.s);
    jstring ret = (*env)->NewStringUTF(env, out);
    free(out);
    free(json.s);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalvotor_lstdrmv2_LstDrmv2Module_setCurrentLicense(
        JNIEnv *env, jclass cls, jint schoolId, jint studentId, jint lessonOrQuestionId,
        jstring lstLicenseEncryptedBase64, jstring contentPathPrefix) {
    return PROXY_RET_FAILED; /* no licence that this stand-in could check is ever issued */
}
