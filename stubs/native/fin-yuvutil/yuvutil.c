/*
 * Stand-in for the native library "fin-yuvutil" that com.syvonix.lib.applet.media.YuvUtil loads.
 * It implements the external functions YuvUtil declares (crop, scale, rotate, mirror, I420 -> NV21,
 * NV12 -> I420) on planar YUV 4:2:0 frames, in plain C.
 *
 * Layouts: I420 = Y plane (w*h), U plane, V plane (each ((w+1)/2)*((h+1)/2)).
 *          NV21 = Y plane, then interleaved V,U pairs. NV12 = Y plane, then interleaved U,V pairs.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define HALF(x) (((x) + 1) >> 1)

static long i420_size(int w, int h) {
    return (long) w * h + 2L * HALF(w) * HALF(h);
}

/* Gives the bytes of both arrays, or NULL when one is missing or shorter than needed. */
static int acquire(JNIEnv *env, jbyteArray src, long srcNeed, jbyteArray dst, long dstNeed,
                   jbyte **s, jbyte **d) {
    *s = NULL;
    *d = NULL;
    if (src == NULL || dst == NULL) return 0;
    if ((*env)->GetArrayLength(env, src) < srcNeed || (*env)->GetArrayLength(env, dst) < dstNeed) return 0;
    *s = (*env)->GetByteArrayElements(env, src, NULL);
    *d = (*env)->GetByteArrayElements(env, dst, NULL);
    if (*s == NULL || *d == NULL) {
        if (*s) (*env)->ReleaseByteArrayElements(env, src, *s, JNI_ABORT);
        if (*d) (*env)->ReleaseByteArrayElements(env, dst, *d, JNI_ABORT);
        return 0;
    }
    return 1;
}

static void release(JNIEnv *env, jbyteArray src, jbyte *s, jbyteArray dst, jbyte *d) {
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
}

/* ---- plane helpers ---- */

static void crop_plane(const unsigned char *src, int sw, unsigned char *dst, int dw, int dh, int left, int top) {
    for (int y = 0; y < dh; y++) {
        memcpy(dst + (long) y * dw, src + (long) (top + y) * sw + left, (size_t) dw);
    }
}

static void mirror_plane(const unsigned char *src, unsigned char *dst, int w, int h) {
    for (int y = 0; y < h; y++) {
        const unsigned char *s = src + (long) y * w;
        unsigned char *d = dst + (long) y * w;
        for (int x = 0; x < w; x++) d[x] = s[w - 1 - x];
    }
}

/* Rotates a w x h plane clockwise by degree (0, 90, 180, 270); flip reads the source bottom-up. */
static void rotate_plane(const unsigned char *src, int w, int h, unsigned char *dst, int degree, int flip) {
    for (int y = 0; y < h; y++) {
        const unsigned char *s = src + (long) (flip ? h - 1 - y : y) * w;
        for (int x = 0; x < w; x++) {
            long o;
            switch (degree) {
                case 90:  o = (long) x * h + (h - 1 - y); break;
                case 180: o = (long) (h - 1 - y) * w + (w - 1 - x); break;
                case 270: o = (long) (w - 1 - x) * h + y; break;
                default:  o = (long) y * w + x; break;
            }
            dst[o] = s[x];
        }
    }
}

static void scale_point(const unsigned char *src, int sw, int sh, unsigned char *dst, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
        int sy = (int) ((long) y * sh / dh);
        const unsigned char *s = src + (long) sy * sw;
        unsigned char *d = dst + (long) y * dw;
        for (int x = 0; x < dw; x++) d[x] = s[(long) x * sw / dw];
    }
}

/* Linear filtering with 16.16 fixed point; vertical = 0 filters horizontally only. */
static void scale_linear(const unsigned char *src, int sw, int sh, unsigned char *dst, int dw, int dh, int vertical) {
    int64_t fx = dw > 1 ? ((int64_t) (sw - 1) << 16) / (dw - 1) : 0;
    int64_t fy = dh > 1 ? ((int64_t) (sh - 1) << 16) / (dh - 1) : 0;
    for (int y = 0; y < dh; y++) {
        int64_t py = vertical ? (int64_t) y * fy : ((int64_t) y * sh / dh) << 16;
        int y0 = (int) (py >> 16);
        int y1 = y0 + 1 < sh ? y0 + 1 : y0;
        int64_t wy = vertical ? (py & 0xffff) : 0;
        const unsigned char *r0 = src + (int64_t) y0 * sw;
        const unsigned char *r1 = src + (int64_t) y1 * sw;
        unsigned char *d = dst + (int64_t) y * dw;
        for (int x = 0; x < dw; x++) {
            int64_t px = (int64_t) x * fx;
            int x0 = (int) (px >> 16);
            int x1 = x0 + 1 < sw ? x0 + 1 : x0;
            int64_t wx = px & 0xffff;
            int64_t top = r0[x0] * (65536 - wx) + r0[x1] * wx;
            int64_t bottom = r1[x0] * (65536 - wx) + r1[x1] * wx;
            int64_t v = (top * (65536 - wy) + bottom * wy + ((int64_t) 1 << 31)) >> 32;
            d[x] = (unsigned char) (v > 255 ? 255 : v);
        }
    }
}

/* Box filter: each output sample is the mean of the source area it covers (at least one sample). */
static void scale_box(const unsigned char *src, int sw, int sh, unsigned char *dst, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
        int y0 = (int) ((long) y * sh / dh);
        int y1 = (int) ((long) (y + 1) * sh / dh);
        if (y1 <= y0) y1 = y0 + 1;
        unsigned char *d = dst + (long) y * dw;
        for (int x = 0; x < dw; x++) {
            int x0 = (int) ((long) x * sw / dw);
            int x1 = (int) ((long) (x + 1) * sw / dw);
            if (x1 <= x0) x1 = x0 + 1;
            unsigned long sum = 0;
            for (int yy = y0; yy < y1; yy++) {
                const unsigned char *s = src + (long) yy * sw;
                for (int xx = x0; xx < x1; xx++) sum += s[xx];
            }
            unsigned long n = (unsigned long) (y1 - y0) * (unsigned long) (x1 - x0);
            d[x] = (unsigned char) ((sum + n / 2) / n);
        }
    }
}

static void scale_plane(const unsigned char *src, int sw, int sh, unsigned char *dst, int dw, int dh, int mode) {
    if (sw == dw && sh == dh) {
        memcpy(dst, src, (size_t) sw * sh);
        return;
    }
    switch (mode) {
        case 0: scale_point(src, sw, sh, dst, dw, dh); break;
        case 1: scale_linear(src, sw, sh, dst, dw, dh, 0); break;
        case 2: scale_linear(src, sw, sh, dst, dw, dh, 1); break;
        default:
            /* The box filter only pays off when shrinking; growing uses bilinear. */
            if (dw <= sw && dh <= sh) scale_box(src, sw, sh, dst, dw, dh);
            else scale_linear(src, sw, sh, dst, dw, dh, 1);
            break;
    }
}

/* ---- JNI entry points ---- */

JNIEXPORT void JNICALL
Java_com_syvonix_lib_applet_media_YuvUtil_yuvCropI420(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                                      jint width, jint height, jbyteArray i420Dst,
                                                      jint dstWidth, jint dstHeight, jint left, jint top) {
    (void) thiz;
    if (width <= 0 || height <= 0 || dstWidth <= 0 || dstHeight <= 0 || left < 0 || top < 0) return;
    if (left + dstWidth > width || top + dstHeight > height) return;
    jbyte *s, *d;
    if (!acquire(env, i420Src, i420_size(width, height), i420Dst, i420_size(dstWidth, dstHeight), &s, &d)) return;
    const unsigned char *sy = (const unsigned char *) s;
    const unsigned char *su = sy + (long) width * height;
    const unsigned char *sv = su + (long) HALF(width) * HALF(height);
    unsigned char *dy = (unsigned char *) d;
    unsigned char *du = dy + (long) dstWidth * dstHeight;
    unsigned char *dv = du + (long) HALF(dstWidth) * HALF(dstHeight);
    crop_plane(sy, width, dy, dstWidth, dstHeight, left, top);
    crop_plane(su, HALF(width), du, HALF(dstWidth), HALF(dstHeight), left / 2, top / 2);
    crop_plane(sv, HALF(width), dv, HALF(dstWidth), HALF(dstHeight), left / 2, top / 2);
    release(env, i420Src, s, i420Dst, d);
}

JNIEXPORT void JNICALL
Java_com_syvonix_lib_applet_media_YuvUtil_yuvScaleI420(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                                       jint width, jint height, jbyteArray i420Dst,
                                                       jint dstWidth, jint dstHeight, jint mode) {
    (void) thiz;
    if (width <= 0 || height <= 0 || dstWidth <= 0 || dstHeight <= 0) return;
    jbyte *s, *d;
    if (!acquire(env, i420Src, i420_size(width, height), i420Dst, i420_size(dstWidth, dstHeight), &s, &d)) return;
    const unsigned char *sy = (const unsigned char *) s;
    const unsigned char *su = sy + (long) width * height;
    const unsigned char *sv = su + (long) HALF(width) * HALF(height);
    unsigned char *dy = (unsigned char *) d;
    unsigned char *du = dy + (long) dstWidth * dstHeight;
    unsigned char *dv = du + (long) HALF(dstWidth) * HALF(dstHeight);
    scale_plane(sy, width, height, dy, dstWidth, dstHeight, mode);
    scale_plane(su, HALF(width), HALF(height), du, HALF(dstWidth), HALF(dstHeight), mode);
    scale_plane(sv, HALF(width), HALF(height), dv, HALF(dstWidth), HALF(dstHeight), mode);
    release(env, i420Src, s, i420Dst, d);
}

JNIEXPORT void JNICALL
Java_com_syvonix_lib_applet_media_YuvUtil_yuvRotateI420(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                                        jint width, jint height, jbyteArray i420Dst,
                                                        jint degree) {
    (void) thiz;
    /* A negative height means the source frame is read bottom-up (vertical flip). */
    int flip = height < 0;
    int h = flip ? -height : height;
    int deg = ((degree % 360) + 360) % 360;
    if (width <= 0 || h <= 0 || (deg != 0 && deg != 90 && deg != 180 && deg != 270)) return;
    jbyte *s, *d;
    if (!acquire(env, i420Src, i420_size(width, h), i420Dst, i420_size(width, h), &s, &d)) return;
    int cw = HALF(width), ch = HALF(h);
    const unsigned char *sy = (const unsigned char *) s;
    const unsigned char *su = sy + (long) width * h;
    const unsigned char *sv = su + (long) cw * ch;
    unsigned char *dy = (unsigned char *) d;
    unsigned char *du = dy + (long) width * h;
    unsigned char *dv = du + (long) cw * ch;
    rotate_plane(sy, width, h, dy, deg, flip);
    rotate_plane(su, cw, ch, du, deg, flip);
    rotate_plane(sv, cw, ch, dv, deg, flip);
    release(env, i420Src, s, i420Dst, d);
}

JNIEXPORT void JNICALL
Java_com_syvonix_lib_applet_media_YuvUtil_yuvI420ToNV21(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                                        jint width, jint height, jbyteArray nv21Dst) {
    (void) thiz;
    if (width <= 0 || height <= 0) return;
    int cw = HALF(width), ch = HALF(height);
    jbyte *s, *d;
    if (!acquire(env, i420Src, i420_size(width, height), nv21Dst, (long) width * height + 2L * cw * ch, &s, &d)) return;
    const unsigned char *sy = (const unsigned char *) s;
    const unsigned char *su = sy + (long) width * height;
    const unsigned char *sv = su + (long) cw * ch;
    unsigned char *dy = (unsigned char *) d;
    unsigned char *dvu = dy + (long) width * height;
    memcpy(dy, sy, (size_t) width * height);
    for (long i = 0; i < (long) cw * ch; i++) {
        dvu[2 * i] = sv[i];
        dvu[2 * i + 1] = su[i];
    }
    release(env, i420Src, s, nv21Dst, d);
}

JNIEXPORT void JNICALL
Java_com_syvonix_lib_applet_media_YuvUtil_yuvNV12ToI420(JNIEnv *env, jobject thiz, jbyteArray nv12Src,
                                                        jint width, jint height, jbyteArray i420Dst) {
    (void) thiz;
    if (width <= 0 || height <= 0) return;
    int cw = HALF(width), ch = HALF(height);
    jbyte *s, *d;
    if (!acquire(env, nv12Src, (long) width * height + 2L * cw * ch, i420Dst, i420_size(width, height), &s, &d)) return;
    const unsigned char *sy = (const unsigned char *) s;
    const unsigned char *suv = sy + (long) width * height;
    unsigned char *dy = (unsigned char *) d;
    unsigned char *du = dy + (long) width * height;
    unsigned char *dv = du + (long) cw * ch;
    memcpy(dy, sy, (size_t) width * height);
    for (long i = 0; i < (long) cw * ch; i++) {
        du[i] = suv[2 * i];
        dv[i] = suv[2 * i + 1];
    }
    release(env, nv12Src, s, i420Dst, d);
}

JNIEXPORT void JNICALL
Java_com_syvonix_lib_applet_media_YuvUtil_yuvMirrorI420LeftRight(JNIEnv *env, jobject thiz, jbyteArray i420Src,
                                                                 jint width, jint height, jbyteArray i420Dst) {
    (void) thiz;
    if (width <= 0 || height <= 0) return;
    int cw = HALF(width), ch = HALF(height);
    jbyte *s, *d;
    if (!acquire(env, i420Src, i420_size(width, height), i420Dst, i420_size(width, height), &s, &d)) return;
    const unsigned char *sy = (const unsigned char *) s;
    const unsigned char *su = sy + (long) width * height;
    const unsigned char *sv = su + (long) cw * ch;
    unsigned char *dy = (unsigned char *) d;
    unsigned char *du = dy + (long) width * height;
    unsigned char *dv = du + (long) cw * ch;
    mirror_plane(sy, dy, width, height);
    mirror_plane(su, du, cw, ch);
    mirror_plane(sv, dv, cw, ch);
    release(env, i420Src, s, i420Dst, d);
}
