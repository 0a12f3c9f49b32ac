/* Replaces the vendor's libhspecgFilters (com.bridalin.hspecgfilters.NotchBaselineFilter):
 * a per-channel 2nd-order IIR notch at the mains frequency. One filter per library at a time. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

typedef struct { double x1, x2, y1, y2; } Chan;

static int fs = 500;            /* sample rate */
static int nch = 0;
static Chan *st = NULL;
static double b0, b1, a1, a2;   /* b2 == b0 */

JNIEXPORT void JNICALL Java_com_bridalin_hspecgfilters_NotchBaselineFilter_destroy(JNIEnv *env, jobject o)
{
    free(st);
    st = NULL;
    nch = 0;
}

JNIEXPORT jboolean JNICALL Java_com_bridalin_hspecgfilters_NotchBaselineFilter_create(JNIEnv *env, jobject o,
        jstring val, jint sf, jint ch)
{
    Java_com_bridalin_hspecgfilters_NotchBaselineFilter_destroy(env, o);
    if (sf <= 0 || 2 * sf >= fs || ch <= 0) return JNI_FALSE;
    st = calloc(ch, sizeof(Chan));
    if (!st) return JNI_FALSE;
    nch = ch;
    double c = cos(2 * M_PI * sf / fs), r = 0.99;
    double g = (1 - 2 * r * c + r * r) / (2 - 2 * c);   /* unity gain at DC */
    b0 = g; b1 = -2 * c * g; a1 = -2 * r * c; a2 = r * r;
    return JNI_TRUE;
}

static double step(Chan *s, double x)
{
    double y = b0 * (x + s->x2) + b1 * s->x1 - a1 * s->y1 - a2 * s->y2;
    s->x2 = s->x1; s->x1 = x; s->y2 = s->y1; s->y1 = y;
    return y;
}

JNIEXPORT void JNICALL Java_com_bridalin_hspecgfilters_NotchBaselineFilter_sFilter(JNIEnv *env, jobject o, jshortArray a)
{
    if (!st || !a) return;
    jsize n = (*env)->GetArrayLength(env, a);
    jshort *v = (*env)->GetShortArrayElements(env, a, NULL);
    for (jsize i = 0; i < n && i < nch; i++) {
        double y = step(&st[i], v[i]);
        v[i] = (jshort) lrint(y > 32767 ? 32767 : y < -32768 ? -32768 : y);
    }
    (*env)->ReleaseShortArrayElements(env, a, v, 0);
}
