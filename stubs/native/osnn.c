/*
 * Stand-in for the product's native engine osnn-lib (a neural model in the
 * real product), written for this project: it computes a plain colour-grid
 * feature so the library runs; not the real engine.
 *
 * JNI natives of com.welrarex.middleware.core.FeatureExtractor. Feature: the
 * area split into a 4x4 grid; per cell the mean R, G, B as
 * 0.05 + 0.95 * mean / 255 -> 48 floats. The area is the crop area (640x480
 * frame coordinates, scaled to the frame) for a camera frame, and the whole
 * picture for a file or Bitmap.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_welrarex_middleware_core_FeatureExtractor_##name
#define GRID 4
#define DIM (GRID * GRID * 3)
#define FRAME_W 640
#define FRAME_H 480
#define FLOW_STEP 4
#define FLOW_STILL 8.0
#define MAX_PIXELS (1LL << 30)

#define BITMAP "android/graphics/Bitmap"
#define SIG_BITMAP "Landroid/graphics/Bitmap;"
#define SIG_CONFIG "Landroid/graphics/Bitmap$Config;"
#define SIG_FORMAT "Landroid/graphics/Bitmap$CompressFormat;"

typedef struct { int x0, y0, x1, y1; } Rect;

/* ---- global state, guarded by g_lock ---- */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_loaded;                              /* model "loaded" */
static int g_crop[4] = {0, 0, FRAME_W, FRAME_H};  /* x, y, w, h */
static jint *g_img;                               /* last image, ARGB */
static int g_img_w, g_img_h;
static Rect g_area;                               /* part of g_img the feature is from */
static float g_cache[DIM];                        /* last feature */
static int g_has_cache;
static unsigned char *g_flow;                     /* previous Y samples */
static size_t g_flow_len;
static char *g_expire;                            /* expiry text */
static jobject g_listener;                        /* global ref */

#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* ---- small helpers ---- */

/* Clears a pending Java exception; returns 1 when there was one. */
static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static char *copy_str(const char *s) {
    char *r = s != NULL ? malloc(strlen(s) + 1) : NULL;
    if (r != NULL) strcpy(r, s);
    return r;
}

/* Malloc'd copy of a Java string (modified UTF-8); NULL for null. */
static char *dup_jstring(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (s == NULL) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (failed(env) || c == NULL) return NULL;
    r = copy_str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void del(JNIEnv *env, jobject ref) { if (ref != NULL) (*env)->DeleteLocalRef(env, ref); }

static jclass find_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    if (c == NULL) failed(env);
    return c;
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name,
                        const char *sig, int is_static) {
    jmethodID m = is_static ? (*env)->GetStaticMethodID(env, cls, name, sig)
                            : (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) failed(env);
    return m;
}

/* Value of a static object field (an enum constant), or NULL. */
static jobject static_field(JNIEnv *env, const char *cls_name,
                            const char *name, const char *sig) {
    jclass cls = find_class(env, cls_name);
    jfieldID f;
    jobject v = NULL;
    if (cls == NULL) return NULL;
    if ((f = (*env)->GetStaticFieldID(env, cls, name, sig)) == NULL)
        failed(env);
    else if ((v = (*env)->GetStaticObjectField(env, cls, f)) == NULL || failed(env))
        v = NULL;
    del(env, cls);
    return v;
}

static int is_loaded(void) {
    int r;
    LOCK();
    r = g_loaded;
    UNLOCK();
    return r;
}

/* Caller holds g_lock. */
static void drop_flow(void) {
    free(g_flow);
    g_flow = NULL;
    g_flow_len = 0;
}

static void get_crop(int crop[4]) {
    LOCK();
    memcpy(crop, g_crop, sizeof g_crop);
    UNLOCK();
}

/* ---- image maths ---- */

/* Maps [a, a+len) of a 'full'-sized axis onto an axis of 'size' pixels. */
static void span(int a, int len, int full, int size, int *lo, int *hi) {
    long long l = (long long)a * size / full, h = (long long)(a + len) * size / full;
    if (l > size - 1) l = size - 1;
    if (l < 0) l = 0;
    if (h > size) h = size;
    if (h <= l) h = l + 1;
    *lo = (int)l, *hi = (int)h;
}

static Rect crop_rect(const int crop[4], int w, int h) {
    Rect r;
    span(crop[0], crop[2], FRAME_W, w, &r.x0, &r.x1);
    span(crop[1], crop[3], FRAME_H, h, &r.y0, &r.y1);
    return r;
}

/* Cell i of GRID along [start, start+len); at least one pixel. */
static void cell(int start, int len, int i, int *a, int *b) {
    *a = start + (int)((long long)len * i / GRID);
    *b = start + (int)((long long)len * (i + 1) / GRID);
    if (*b <= *a) *b = *a + 1;
}

static void compute_feature(const jint *px, int w, Rect r, float *out) {
    int gx, gy, x, y, c, k = 0, xa, xb, ya, yb;
    for (gy = 0; gy < GRID; gy++) {
        cell(r.y0, r.y1 - r.y0, gy, &ya, &yb);
        for (gx = 0; gx < GRID; gx++) {
            uint64_t s[3] = {0, 0, 0};
            double n;
            cell(r.x0, r.x1 - r.x0, gx, &xa, &xb);
            for (y = ya; y < yb; y++) {
                const jint *row = px + (size_t)y * w;
                for (x = xa; x < xb; x++) {
                    uint32_t p = (uint32_t)row[x];
                    s[0] += (p >> 16) & 255, s[1] += (p >> 8) & 255, s[2] += p & 255;
                }
            }
            n = (double)(yb - ya) * (double)(xb - xa);
            for (c = 0; c < 3; c++)
                out[k++] = 0.05f + 0.95f * (float)((double)s[c] / n / 255.0);
        }
    }
}

static uint32_t clamp8(int v) {
    v = v < 0 ? 0 : v >> 8;
    return (uint32_t)(v > 255 ? 255 : v);
}

/* NV21 (Y plane, then interleaved V,U at half resolution) to ARGB, BT.601. */
static jint *nv21_to_argb(const jbyte *src, size_t len, int w, int h) {
    size_t frame = (size_t)w * h;
    jint *dst = malloc(frame * sizeof(jint));
    int x, y;
    if (dst == NULL) return NULL;
    for (y = 0; y < h; y++) {
        size_t uv_row = frame + (size_t)(y >> 1) * w;
        for (x = 0; x < w; x++) {
            size_t uv = uv_row + (size_t)(x & ~1);   /* missing chroma: neutral */
            int c = (unsigned char)src[(size_t)y * w + x] - 16;
            int e = (uv < len ? (unsigned char)src[uv] : 128) - 128;
            int d = (uv + 1 < len ? (unsigned char)src[uv + 1] : 128) - 128;
            uint32_t r = clamp8(298 * c + 409 * e + 128);
            uint32_t g = clamp8(298 * c - 100 * d - 208 * e + 128);
            uint32_t b = clamp8(298 * c + 516 * d + 128);
            dst[(size_t)y * w + x] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
        }
    }
    return dst;
}

/* Computes the feature of px (of the crop area for a camera frame, else of the
 * whole image), keeps px (owned) as last image and the feature as the cache.
 * Returns 0, 1 when no model is loaded, 3 when px is NULL. */
static jint keep_image(jint *px, int w, int h, int frame) {
    float feat[DIM];
    int crop[4];
    Rect r = {0, 0, w, h};
    if (px == NULL) return 3;
    if (frame) {
        get_crop(crop);
        r = crop_rect(crop, w, h);
    }
    compute_feature(px, w, r, feat);
    LOCK();
    if (!g_loaded) {
        UNLOCK();
        free(px);
        return 1;
    }
    free(g_img);
    g_img = px, g_img_w = w, g_img_h = h;
    g_area = r;
    memcpy(g_cache, feat, sizeof g_cache);
    g_has_cache = 1;
    UNLOCK();
    return 0;
}

/* ---- Bitmap access through Java ---- */

/* Malloc'd ARGB pixels of an android.graphics.Bitmap, or NULL. */
static jint *read_bitmap(JNIEnv *env, jobject bmp, int *pw, int *ph) {
    jclass cls;
    jmethodID mw, mh, mp;
    jintArray arr = NULL;
    jint w, h, *px = NULL;
    if (bmp == NULL || (cls = find_class(env, BITMAP)) == NULL) return NULL;
    if (!(mw = method(env, cls, "getWidth", "()I", 0)) ||
        !(mh = method(env, cls, "getHeight", "()I", 0)) ||
        !(mp = method(env, cls, "getPixels", "([IIIIIII)V", 0)))
        goto done;
    w = (*env)->CallIntMethod(env, bmp, mw);
    if (failed(env)) goto done;
    h = (*env)->CallIntMethod(env, bmp, mh);
    if (failed(env) || w <= 0 || h <= 0 || (long long)w * h > MAX_PIXELS) goto done;
    arr = (*env)->NewIntArray(env, w * h);
    if (failed(env) || arr == NULL) goto done;
    (*env)->CallVoidMethod(env, bmp, mp, arr, (jint)0, w, (jint)0, (jint)0, w, h);
    if (failed(env) || (px = malloc((size_t)w * h * sizeof(jint))) == NULL) goto done;
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
    if (failed(env)) {
        free(px);
        px = NULL;
    } else {
        *pw = w;
        *ph = h;
    }
done:
    del(env, arr), del(env, cls);
    return px;
}

/* BitmapFactory.decodeFile(path): a local ref, or NULL. */
static jobject decode_file(JNIEnv *env, jstring path) {
    jclass cls;
    jmethodID m;
    jobject bmp = NULL;
    if (path == NULL || (cls = find_class(env, "android/graphics/BitmapFactory")) == NULL)
        return NULL;
    if ((m = method(env, cls, "decodeFile", "(Ljava/lang/String;)" SIG_BITMAP, 1)) != NULL) {
        bmp = (*env)->CallStaticObjectMethod(env, cls, m, path);
        if (failed(env)) {
            del(env, bmp);
            bmp = NULL;
        }
    }
    del(env, cls);
    return bmp;
}

/* bmp.recycle(), then drops the local ref. */
static void recycle(JNIEnv *env, jobject bmp) {
    jclass cls;
    jmethodID m;
    if (bmp == NULL) return;
    if ((cls = find_class(env, BITMAP)) != NULL) {
        if ((m = method(env, cls, "recycle", "()V", 0)) != NULL) {
            (*env)->CallVoidMethod(env, bmp, m);
            failed(env);
        }
        del(env, cls);
    }
    del(env, bmp);
}

/* 1 when the file opens and begins with the signature of a picture format the
 * decoder reads (PNG, JPEG, GIF, BMP, WebP). The host's decoder answers a
 * blank bitmap for a missing or non-picture file, so it is checked here. */
static int is_picture(JNIEnv *env, jstring path) {
    unsigned char b[12] = {0};
    char *p = dup_jstring(env, path);
    FILE *f = p != NULL ? fopen(p, "rb") : NULL;
    size_t n = f != NULL ? fread(b, 1, sizeof b, f) : 0;
    free(p);
    if (f != NULL) fclose(f);
    return (n >= 8 && memcmp(b, "\x89PNG\r\n\x1a\n", 8) == 0) ||
           (n >= 3 && memcmp(b, "\xff\xd8\xff", 3) == 0) ||
           (n >= 6 && (memcmp(b, "GIF87a", 6) == 0 || memcmp(b, "GIF89a", 6) == 0)) ||
           (n >= 2 && memcmp(b, "BM", 2) == 0) ||
           (n >= 12 && memcmp(b, "RIFF", 4) == 0 && memcmp(b + 8, "WEBP", 4) == 0);
}

/* Decodes a picture file into malloc'd pixels (recycling the bitmap), or NULL. */
static jint *read_file(JNIEnv *env, jstring path, int *w, int *h) {
    jobject bmp;
    jint *px;
    if (!is_picture(env, path)) return NULL;
    bmp = decode_file(env, path);
    px = read_bitmap(env, bmp, w, h);
    recycle(env, bmp);
    return px;
}

/* bmp.compress(PNG, 100, new FileOutputStream(path)); closes the stream. */
static jboolean save_bitmap(JNIEnv *env, jobject bmp, jstring path) {
    jclass bc = NULL, sc = NULL;
    jobject fmt = NULL, out = NULL;
    jmethodID mc, mi, mclose;
    jboolean ok = JNI_FALSE;
    if (bmp == NULL || path == NULL) return JNI_FALSE;
    if (!(bc = find_class(env, BITMAP)) ||
        !(sc = find_class(env, "java/io/FileOutputStream")) ||
        !(fmt = static_field(env, BITMAP "$CompressFormat", "PNG", SIG_FORMAT)) ||
        !(mc = method(env, bc, "compress", "(" SIG_FORMAT "ILjava/io/OutputStream;)Z", 0)) ||
        !(mi = method(env, sc, "<init>", "(Ljava/lang/String;)V", 0)) ||
        !(mclose = method(env, sc, "close", "()V", 0)))
        goto done;
    out = (*env)->NewObject(env, sc, mi, path);
    if (failed(env) || out == NULL) goto done;
    ok = (*env)->CallBooleanMethod(env, bmp, mc, fmt, (jint)100, out);
    if (failed(env)) ok = JNI_FALSE;
    (*env)->CallVoidMethod(env, out, mclose);
    if (failed(env)) ok = JNI_FALSE;
done:
    del(env, out), del(env, fmt), del(env, sc), del(env, bc);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Writes ARGB pixels as PNG via Bitmap.createBitmap + compress. */
static jboolean write_png(JNIEnv *env, jstring path, const jint *px, int w, int h) {
    jclass bc = NULL;
    jobject cfg = NULL, bmp;
    jintArray arr = NULL;
    jmethodID mcreate;
    jboolean ok = JNI_FALSE;
    if (!(bc = find_class(env, BITMAP)) ||
        !(cfg = static_field(env, BITMAP "$Config", "ARGB_8888", SIG_CONFIG)) ||
        !(mcreate = method(env, bc, "createBitmap", "([III" SIG_CONFIG ")" SIG_BITMAP, 1)))
        goto done;
    arr = (*env)->NewIntArray(env, w * h);
    if (failed(env) || arr == NULL) goto done;
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    if (failed(env)) goto done;
    bmp = (*env)->CallStaticObjectMethod(env, bc, mcreate, arr, (jint)w, (jint)h, cfg);
    if (failed(env)) {
        del(env, bmp);
        goto done;
    }
    ok = save_bitmap(env, bmp, path);
    recycle(env, bmp);
done:
    del(env, arr), del(env, cfg), del(env, bc);
    return ok;
}

/* ---- model ---- */

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject self, jstring path, jint num_thread) {
    char *p = dup_jstring(env, path);
    FILE *f = p != NULL ? fopen(p, "rb") : NULL;
    free(p);
    if (f == NULL) return -1;
    fclose(f);
    LOCK();
    g_loaded = 1;
    UNLOCK();
    return 0;
}

JNIEXPORT void JNICALL FN(uninit)(JNIEnv *env, jobject self) {
    LOCK();
    g_loaded = 0;
    free(g_img);
    g_img = NULL, g_img_w = g_img_h = 0;
    g_has_cache = 0;
    drop_flow();
    UNLOCK();
}

JNIEXPORT jint JNICALL FN(version)(JNIEnv *env, jclass cls) { return 100; }

JNIEXPORT jstring JNICALL FN(getModelName)(JNIEnv *env, jclass cls) {
    jstring s = (*env)->NewStringUTF(env, "osnn_standin.mnn");
    return failed(env) ? NULL : s;
}

JNIEXPORT jint JNICALL FN(getDimensions)(JNIEnv *env, jclass cls) { return DIM; }

JNIEXPORT jboolean JNICALL FN(setCropArea)(JNIEnv *env, jobject self,
                                           jint x, jint y, jint w, jint h) {
    if (x < 0 || y < 0 || w <= 0 || h <= 0 ||
        (long long)x + w > FRAME_W || (long long)y + h > FRAME_H)
        return JNI_FALSE;
    LOCK();
    g_crop[0] = x, g_crop[1] = y, g_crop[2] = w, g_crop[3] = h;
    UNLOCK();
    return JNI_TRUE;
}

/* ---- features ---- */

JNIEXPORT jint JNICALL FN(feature)(JNIEnv *env, jobject self, jbyteArray pixels, jint w, jint h) {
    jsize len;
    jbyte *src;
    jint *px;
    if (!is_loaded()) return 1;
    if (pixels == NULL || w <= 0 || h <= 0) return 2;
    len = (*env)->GetArrayLength(env, pixels);
    if ((long long)w * h > len || (long long)len < (long long)w * h * 3 / 2) return 2;
    src = (*env)->GetByteArrayElements(env, pixels, NULL);
    if (failed(env) || src == NULL) return 2;
    px = nv21_to_argb(src, (size_t)len, w, h);
    (*env)->ReleaseByteArrayElements(env, pixels, src, JNI_ABORT);
    return px == NULL ? 2 : keep_image(px, w, h, 1);
}

JNIEXPORT jint JNICALL FN(featureBitmap)(JNIEnv *env, jobject self, jobject bitmap) {
    int w = 0, h = 0;
    jint *px;
    if (!is_loaded()) return 1;
    px = read_bitmap(env, bitmap, &w, &h);
    return keep_image(px, w, h, 0);
}

JNIEXPORT jint JNICALL FN(featureFile)(JNIEnv *env, jobject self, jstring path) {
    int w = 0, h = 0;
    jint *px;
    if (!is_loaded()) return 1;
    px = read_file(env, path, &w, &h);
    return keep_image(px, w, h, 0);
}

JNIEXPORT jint JNICALL FN(getPhotoFeature)(JNIEnv *env, jobject self, jstring path, jfloatArray floats) {
    int w = 0, h = 0;
    float feat[DIM];
    jint *px;
    if (!is_loaded()) return 1;
    if (floats == NULL || (*env)->GetArrayLength(env, floats) < DIM) return 4;
    if ((px = read_file(env, path, &w, &h)) == NULL) return 3;
    compute_feature(px, w, (Rect){0, 0, w, h}, feat);
    free(px);
    (*env)->SetFloatArrayRegion(env, floats, 0, DIM, feat);
    return failed(env) ? 4 : 0;
}

JNIEXPORT jfloatArray JNICALL FN(cache)(JNIEnv *env, jobject self) {
    float feat[DIM];
    int has;
    jfloatArray arr;
    LOCK();
    has = g_has_cache;
    memcpy(feat, g_cache, sizeof feat);
    UNLOCK();
    if (!has) return NULL;
    arr = (*env)->NewFloatArray(env, DIM);
    if (failed(env) || arr == NULL) return NULL;
    (*env)->SetFloatArrayRegion(env, arr, 0, DIM, feat);
    if (!failed(env)) return arr;
    del(env, arr);
    return NULL;
}

/* ---- saving and resizing photos ---- */

/* Writes the last image (whole, or the area its feature was taken from) as PNG. */
static jboolean save_last(JNIEnv *env, jstring path, int cropped) {
    jint *px = NULL;
    int w = 0, h = 0, y;
    jboolean ok;
    if (path == NULL) return JNI_FALSE;
    LOCK();
    if (g_img != NULL) {
        Rect r = {0, 0, g_img_w, g_img_h};
        if (cropped) r = g_area;
        w = r.x1 - r.x0, h = r.y1 - r.y0;
        px = malloc((size_t)w * h * sizeof(jint));
        for (y = 0; px != NULL && y < h; y++)
            memcpy(px + (size_t)y * w, g_img + (size_t)(r.y0 + y) * g_img_w + r.x0,
                   (size_t)w * sizeof(jint));
    }
    UNLOCK();
    if (px == NULL) return JNI_FALSE;
    ok = write_png(env, path, px, w, h);
    free(px);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(savePhoto)(JNIEnv *env, jobject self, jstring path) {
    return save_last(env, path, 1);   /* what the last feature was taken from */
}

JNIEXPORT jboolean JNICALL FN(saveWholePhoto)(JNIEnv *env, jobject self, jstring path) {
    return save_last(env, path, 0);
}

JNIEXPORT void JNICALL FN(resize)(JNIEnv *env, jclass self, jstring path) {
    jclass bc = NULL;
    jmethodID mw, mh, ms;
    jobject bmp, scaled;
    jint w, h;
    long long nw, nh;
    if ((bmp = decode_file(env, path)) == NULL) return;
    if (!(bc = find_class(env, BITMAP)) ||
        !(mw = method(env, bc, "getWidth", "()I", 0)) ||
        !(mh = method(env, bc, "getHeight", "()I", 0)) ||
        !(ms = method(env, bc, "createScaledBitmap", "(" SIG_BITMAP "IIZ)" SIG_BITMAP, 1)))
        goto done;
    w = (*env)->CallIntMethod(env, bmp, mw);
    if (failed(env)) goto done;
    h = (*env)->CallIntMethod(env, bmp, mh);
    if (failed(env) || w <= 0 || h <= 0 || (w <= FRAME_W && h <= FRAME_H)) goto done;
    if ((long long)w * FRAME_H >= (long long)h * FRAME_W)   /* wider than 4:3 */
        nw = FRAME_W, nh = (long long)h * FRAME_W / w;
    else
        nh = FRAME_H, nw = (long long)w * FRAME_H / h;
    scaled = (*env)->CallStaticObjectMethod(env, bc, ms, bmp, (jint)(nw < 1 ? 1 : nw),
                                            (jint)(nh < 1 ? 1 : nh), JNI_TRUE);
    if (failed(env) || scaled == NULL) {
        del(env, scaled);
        goto done;
    }
    save_bitmap(env, scaled, path);
    if ((*env)->IsSameObject(env, scaled, bmp))
        del(env, scaled);
    else
        recycle(env, scaled);
done:
    del(env, bc);
    recycle(env, bmp);
}

/* ---- optical flow (stillness of the Y plane) ---- */

JNIEXPORT jboolean JNICALL FN(opticalFlow)(JNIEnv *env, jobject self, jbyteArray pixels) {
    size_t n, count, i;
    jbyte *buf;
    unsigned char *cur;
    jboolean still = JNI_FALSE;
    if (pixels == NULL) return JNI_FALSE;
    n = (size_t)(*env)->GetArrayLength(env, pixels);
    if (n > (size_t)FRAME_W * FRAME_H) n = (size_t)FRAME_W * FRAME_H;
    if ((count = (n + FLOW_STEP - 1) / FLOW_STEP) == 0) return JNI_FALSE;
    buf = malloc(n);
    cur = malloc(count);
    if (buf != NULL && cur != NULL)
        (*env)->GetByteArrayRegion(env, pixels, 0, (jsize)n, buf);
    if (buf == NULL || cur == NULL || failed(env)) {
        free(buf), free(cur);
        return JNI_FALSE;
    }
    for (i = 0; i < count; i++) cur[i] = (unsigned char)buf[i * FLOW_STEP];
    free(buf);
    LOCK();
    if (g_flow != NULL && g_flow_len == count) {
        uint64_t diff = 0;
        for (i = 0; i < count; i++) diff += (uint64_t)abs((int)cur[i] - (int)g_flow[i]);
        still = (double)diff / (double)count < FLOW_STILL ? JNI_TRUE : JNI_FALSE;
    }
    free(g_flow);
    g_flow = cur, g_flow_len = count;
    UNLOCK();
    return still;
}

JNIEXPORT void JNICALL FN(resetOpticalFlow)(JNIEnv *env, jobject self) {
    LOCK();
    drop_flow();
    UNLOCK();
}

/* ---- filter: distinct keys ordered by their smallest distance ---- */

/* A key, the index of its first occurrence and the smallest distance seen. */
typedef struct { char *key; jsize first; float dist; } Entry;

static int cmp_index(jsize a, jsize b) { return (a > b) - (a < b); }

static int by_key(const void *a, const void *b) {
    const Entry *x = a, *y = b;
    int c = strcmp(x->key, y->key);
    return c != 0 ? c : cmp_index(x->first, y->first);
}

static int by_dist(const void *a, const void *b) {
    const Entry *x = a, *y = b;
    if (x->dist != y->dist) return x->dist < y->dist ? -1 : 1;
    return cmp_index(x->first, y->first);
}

static jobjectArray new_strings(JNIEnv *env, jsize n) {
    jclass cls = find_class(env, "java/lang/String");
    jobjectArray arr;
    if (cls == NULL) return NULL;
    if ((arr = (*env)->NewObjectArray(env, n, cls, NULL)) == NULL) failed(env);
    del(env, cls);
    return arr;
}

static jsize min_len(JNIEnv *env, jsize n, jarray a) {
    jsize len = (*env)->GetArrayLength(env, a);
    return len < n ? len : n;
}

JNIEXPORT jobjectArray JNICALL FN(filter)(JNIEnv *env, jclass self, jobjectArray keys,
                                          jobjectArray values, jfloatArray dists,
                                          jint size, jint top_k) {
    jsize n, i, m = 0, k = 0, count;
    float *d = NULL;
    Entry *e = NULL;
    jobjectArray res = NULL;
    if (keys == NULL || values == NULL || dists == NULL || size <= 0 || top_k == 0)
        return new_strings(env, 0);
    n = min_len(env, min_len(env, min_len(env, size, keys), values), dists);
    d = malloc((size_t)n * sizeof(float) + 1);
    e = malloc((size_t)n * sizeof(Entry) + 1);
    if (n <= 0 || d == NULL || e == NULL) goto done;
    (*env)->GetFloatArrayRegion(env, dists, 0, n, d);
    if (failed(env)) goto done;
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, keys, i);
        char *key;
        if (failed(env) || s == NULL) continue;
        key = dup_jstring(env, s);
        del(env, s);
        if (key == NULL) continue;
        e[m].key = key, e[m].first = i;
        e[m++].dist = isnan(d[i]) ? INFINITY : d[i];
    }
    qsort(e, (size_t)m, sizeof(Entry), by_key);   /* group equal keys, first one first */
    for (i = 0; i < m; i++) {
        if (k > 0 && strcmp(e[k - 1].key, e[i].key) == 0) {
            if (e[i].dist < e[k - 1].dist) e[k - 1].dist = e[i].dist;
            free(e[i].key);
        } else {
            e[k++] = e[i];
        }
    }
    qsort(e, (size_t)k, sizeof(Entry), by_dist);
    count = (top_k < 0 || top_k > k) ? k : top_k;
    if ((res = new_strings(env, count)) == NULL) goto done;
    for (i = 0; i < count; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, keys, e[i].first);
        if (failed(env)) continue;
        (*env)->SetObjectArrayElement(env, res, i, s);
        failed(env);
        del(env, s);
    }
done:
    for (i = 0; i < k; i++) free(e[i].key);
    free(e), free(d);
    return res != NULL ? res : new_strings(env, 0);
}

/* ---- listener and expiry text ---- */

JNIEXPORT void JNICALL FN(setListener)(JNIEnv *env, jclass self, jobject cb) {
    jobject ref = cb != NULL ? (*env)->NewGlobalRef(env, cb) : NULL;
    LOCK();
    if (g_listener != NULL) (*env)->DeleteGlobalRef(env, g_listener);
    g_listener = ref;
    UNLOCK();
}

JNIEXPORT void JNICALL FN(setExpireTime)(JNIEnv *env, jclass self, jstring time) {
    char *copy = dup_jstring(env, time);   /* null clears */
    LOCK();
    free(g_expire);
    g_expire = copy;
    UNLOCK();
}

JNIEXPORT void JNICALL FN(clearExpireTime)(JNIEnv *env, jclass self) {
    LOCK();
    free(g_expire);
    g_expire = NULL;
    UNLOCK();
}

JNIEXPORT jstring JNICALL FN(GetExpireTime)(JNIEnv *env, jclass self) {
    char *copy;
    jstring s;
    LOCK();
    copy = copy_str(g_expire);
    UNLOCK();
    if (copy == NULL) return NULL;
    s = (*env)->NewStringUTF(env, copy);
    free(copy);
    return failed(env) ? NULL : s;
}
