/* Replaces the vendor's libhspecgBasicFilters (com.bridalin.hspecgotherfilters.BasicFilters):
 * per-channel low-pass, high-pass and EMG smoothing, and the heart rate from lead II (index 1). */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FS 500
#define SPAN 10                 /* slope over 20 ms: nulls 50 Hz and its harmonics */
#define NRR 8

typedef struct { double b0, b1, b2, a1, a2; } Biquad;
typedef struct { double lp[4], emg[4], hx, hy; } Chan;

static int nch = 0;
static Chan *st = NULL;
static Biquad lp, emg;
static double hb0, ha1;         /* 1st-order high-pass, b1 == -hb0 */
static int useLp, useHp, useEmg;

/* QRS detection state */
static double hist[SPAN], peak;
static long n, last;
static int rr[NRR], nrr, hr;

static void butter(Biquad *q, double fc)
{
    double k = tan(M_PI * fc / FS), m = 1 / (1 + M_SQRT2 * k + k * k);
    q->b0 = k * k * m; q->b1 = 2 * q->b0; q->b2 = q->b0;
    q->a1 = 2 * (k * k - 1) * m; q->a2 = (1 - M_SQRT2 * k + k * k) * m;
}

static double biquad(const Biquad *q, double *s, double x)  /* s: x1 x2 y1 y2 */
{
    double y = q->b0 * x + q->b1 * s[0] + q->b2 * s[1] - q->a1 * s[2] - q->a2 * s[3];
    s[1] = s[0]; s[0] = x; s[3] = s[2]; s[2] = y;
    return y;
}

JNIEXPORT void JNICALL Java_com_bridalin_hspecgotherfilters_BasicFilters_destroy(JNIEnv *env, jobject o)
{
    free(st);
    st = NULL;
    nch = 0;
}

JNIEXPORT jboolean JNICALL Java_com_bridalin_hspecgotherfilters_BasicFilters_create(JNIEnv *env, jobject o,
        jstring val, jint sf, jint lf, jfloat lfg, jboolean bp, jint filterOrder)
{
    Java_com_bridalin_hspecgotherfilters_BasicFilters_destroy(env, o);
    if (filterOrder <= 0) return JNI_FALSE;
    st = calloc(filterOrder, sizeof(Chan));
    if (!st) return JNI_FALSE;
    nch = filterOrder;
    useLp = lf > 0 && 2 * lf < FS;
    if (useLp) butter(&lp, lf);
    useHp = lfg > 0;
    if (useHp) {
        double k = tan(M_PI * lfg / FS);
        hb0 = 1 / (1 + k); ha1 = (k - 1) / (1 + k);
    }
    useEmg = bp;
    if (useEmg) butter(&emg, 35);
    memset(hist, 0, sizeof hist);
    peak = 0; n = 0; last = -1; nrr = 0; hr = 0;
    return JNI_TRUE;
}

static int cmp(const void *a, const void *b) { return *(const int *) a - *(const int *) b; }

/* Derivative over SPAN samples, adaptive threshold at half the decaying peak slope, 200 ms refractory. */
static void detect(double x)
{
    double d = fabs(x - hist[n % SPAN]);
    hist[n % SPAN] = x;
    peak *= 0.999;
    if (n >= SPAN && d > peak) peak = d;
    if (n >= SPAN && d > 0.5 * peak && d > 100 && (last < 0 || n - last >= FS / 5)) {
        if (last >= 0) {
            memmove(rr + 1, rr, (NRR - 1) * sizeof(int));
            rr[0] = (int) (n - last);
            if (nrr < NRR) nrr++;
            int s[NRR];
            memcpy(s, rr, nrr * sizeof(int));
            qsort(s, nrr, sizeof(int), cmp);
            hr = (int) lrint(60.0 * FS / s[nrr / 2]);
        }
        last = n;
    }
    if (last >= 0 && n - last > 3 * FS) { nrr = 0; hr = 0; last = -1; }   /* no beat for 3 s */
    n++;
}

JNIEXPORT jshort JNICALL Java_com_bridalin_hspecgotherfilters_BasicFilters_sFilter(JNIEnv *env, jobject o, jshortArray a)
{
    if (!st || !a) return 0;
    jsize len = (*env)->GetArrayLength(env, a);
    jshort *v = (*env)->GetShortArrayElements(env, a, NULL);
    for (jsize i = 0; i < len && i < nch; i++) {
        Chan *c = &st[i];
        double y = v[i];
        if (useLp) y = biquad(&lp, c->lp, y);
        if (useHp) { double h = hb0 * (y - c->hx) - ha1 * c->hy; c->hx = y; c->hy = h; y = h; }
        if (useEmg) y = biquad(&emg, c->emg, y);
        v[i] = (jshort) lrint(y > 32767 ? 32767 : y < -32768 ? -32768 : y);
        if (i == 1) detect(v[i]);
    }
    (*env)->ReleaseShortArrayElements(env, a, v, 0);
    return (jshort) hr;
}
