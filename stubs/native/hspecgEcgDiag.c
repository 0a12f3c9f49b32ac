/* Replaces the vendor's libhspecgEcgDiag (JNI of com.bridalin.hspecgdiag.RestEcgDiag). A plain stand-in,
 * not the vendor's algorithm: R peaks on lead II, mean beats, simple measurements, codes by heart rate. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define NONOFF 9 /* 0 QRS start, 1 R peak, 2/3 P on/off, 4 Q on, 5 R on, 6 S on, 7 QRS end, 8 T off */
#define MAXCODES 8

typedef struct {
    short onoff[NONOFF];
    short PR, Pa1, Pa2, Pd, Pstatus, QRS, QT, Qa, Qd, Ra1, Ra2, Rd1, Rd2, Rnotch;
    short Sa1, Sa2, Sd1, Sd2, Ta1, Ta2, Td, Tstatus;
    short st[7];
    float slope[4];
    char morpho[8];
} lead_t;

static char sex = 'U';
static int nch, tlen;          /* mean beats: nch channels of tlen samples, R peak at tpre */
static short **templ;
static long *beats;
static int nbeats;
static lead_t *leads;
static short HR, QTC, Pd, PR, QRS, QT, QTmin, QTminLead, QTmax, QTmaxLead, QTdis, axisP, axisQRS, axisT;
static short uvSV1, uvRV6, uvRV5, uvRV1, uvSV2, uvSV5;
static short onoff[NONOFF];
static short codes[MAXCODES];
static int ncodes, codepos;

static short clip(double v) {
    v = round(v);
    return (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
}

static void clear(void) {
    for (int c = 0; c < nch; c++) free(templ[c]);
    free(templ); free(beats); free(leads);
    templ = NULL; beats = NULL; leads = NULL;
    nch = tlen = nbeats = ncodes = codepos = 0;
    HR = QTC = Pd = PR = QRS = QT = QTmin = QTminLead = QTmax = QTmaxLead = QTdis = 0;
    axisP = axisQRS = axisT = uvSV1 = uvRV6 = uvRV5 = uvRV1 = uvSV2 = uvSV5 = 0;
    memset(onoff, 0, sizeof onoff);
}

/* Largest value of curve g in [from, to]; on/off where g falls below frac of it on either side. */
static double find_wave(const double *g, int from, int to, double frac, int *pk, int *on, int *off) {
    *pk = *on = *off = from;
    if (to < from) return 0;
    for (int k = from; k <= to; k++) if (g[k] > g[*pk]) *pk = k;
    double lim = frac * g[*pk];
    *on = *off = *pk;
    while (*on > from && g[*on - 1] >= lim) (*on)--;
    while (*off < to && g[*off + 1] >= lim) (*off)++;
    return g[*pk];
}

JNIEXPORT jboolean JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_init(JNIEnv *env, jobject self, jstring jsex) {
    sex = 'U';
    if (jsex) {
        const char *s = (*env)->GetStringUTFChars(env, jsex, NULL);
        if (s && s[0]) sex = s[0];
        if (s) (*env)->ReleaseStringUTFChars(env, jsex, s);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_destroy(JNIEnv *env, jobject self) {
    clear();
}

JNIEXPORT jboolean JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_autoProcess(JNIEnv *env, jobject self,
        jobjectArray data, jshort sampling, jshort use_length, jint channels, jdouble uvpb,
        jbyte channel_order, jshort vidx, jshort rtype) {
    clear();
    if (!data || sampling <= 0) return JNI_FALSE;
    int ch = channels, fs = sampling;
    if (ch > (*env)->GetArrayLength(env, data)) ch = (*env)->GetArrayLength(env, data);
    if (ch < 1) return JNI_FALSE;
    if (uvpb <= 0) uvpb = 1;
    int n = -1;
    short **x = calloc(ch, sizeof *x);
    for (int c = 0; c < ch; c++) {
        jshortArray row = (jshortArray) (*env)->GetObjectArrayElement(env, data, c);
        int len = row ? (*env)->GetArrayLength(env, row) : 0;
        if (n < 0 || len < n) n = len;
        x[c] = malloc((len + 1) * sizeof(short));
        if (row) (*env)->GetShortArrayRegion(env, row, 0, len, x[c]);
        (*env)->DeleteLocalRef(env, row);
    }
    if (use_length > 0 && use_length < n) n = use_length;
    jboolean ok = JNI_FALSE;
    double *m = NULL, *g = NULL;
    if (n < fs) goto done;

    /* R peaks on lead II: squared derivative, 80 ms moving average, adaptive threshold, 200 ms refractory */
    const short *s2 = x[ch > 1 ? 1 : 0];
    int w = fs * 80 / 1000 / 2 + 1, refr = fs / 5;
    m = calloc(n, sizeof *m);
    double *e = calloc(n, sizeof *e);
    for (int i = 1; i < n - 1; i++) { double d = (s2[i + 1] - s2[i - 1]) * uvpb; e[i] = d * d; }
    for (int i = 0; i < n; i++) {
        int a = i - w < 0 ? 0 : i - w, b = i + w >= n ? n - 1 : i + w;
        double sum = 0;
        for (int k = a; k <= b; k++) sum += e[k];
        m[i] = sum / (b - a + 1);
    }
    free(e);
    double est = 0;
    for (int i = 0; i < n && i < 2 * fs; i++) if (m[i] > est) est = m[i];
    beats = malloc((n / refr + 2) * sizeof *beats);
    for (int i = 0; i < n; i++) {
        if (m[i] <= 0.35 * est) continue;
        int j = i, top = i;
        while (j + 1 < n && m[j + 1] > 0.35 * est && j - i < fs * 3 / 10) { j++; if (m[j] > m[top]) top = j; }
        int a = i - w < 0 ? 0 : i - w, b = j + w >= n ? n - 1 : j + w, r = a;
        double ref = (s2[a] + s2[b]) / 2.0;
        for (int k = a; k <= b; k++) if (fabs(s2[k] - ref) > fabs(s2[r] - ref)) r = k;
        if (nbeats == 0 || r - beats[nbeats - 1] >= refr) beats[nbeats++] = r;
        est = 0.875 * est + 0.125 * m[top];
        i = r + refr > j ? r + refr : j;
    }
    if (nbeats < 2) goto done;
    double rr = (double) (beats[nbeats - 1] - beats[0]) / (nbeats - 1); /* mean RR in samples */
    HR = clip(60.0 * fs / rr);

    /* Mean beat per channel: 0.4 s before to 0.8 s after each R peak */
    int pre = fs * 2 / 5;
    tlen = fs * 6 / 5; nch = ch;
    templ = calloc(nch, sizeof *templ);
    double *sum = malloc(tlen * sizeof *sum);
    int *cnt = malloc(tlen * sizeof *cnt);
    for (int c = 0; c < nch; c++) {
        memset(sum, 0, tlen * sizeof *sum); memset(cnt, 0, tlen * sizeof *cnt);
        for (int b = 0; b < nbeats; b++)
            for (int k = 0; k < tlen; k++) {
                long i = beats[b] - pre + k;
                if (i >= 0 && i < n) { sum[k] += x[c][i]; cnt[k]++; }
            }
        templ[c] = malloc(tlen * sizeof(short));
        for (int k = 0; k < tlen; k++) templ[c][k] = cnt[k] ? clip(sum[k] / cnt[k]) : 0;
    }
    free(sum); free(cnt);

    /* QRS bounds: first and last point within 120 ms of R where the summed slope reaches 10% of its top */
    int ms120 = fs * 120 / 1000, R = pre;
    g = calloc(tlen, sizeof *g);
    for (int k = 1; k < tlen - 1; k++)
        for (int c = 0; c < nch; c++) g[k] += fabs((double) templ[c][k + 1] - templ[c][k - 1]) * uvpb;
    double smax = 0;
    for (int k = R - ms120; k <= R + ms120; k++) if (g[k] > smax) smax = g[k];
    int qon = R - ms120, qoff = R + ms120;
    while (qon < R && g[qon] < 0.1 * smax) qon++;
    while (qoff > R && g[qoff] < 0.1 * smax) qoff--;

    /* Deviation from the baseline just before QRS start, in uV, and its mean magnitude over channels */
    double **dev = malloc(nch * sizeof *dev);
    memset(g, 0, tlen * sizeof *g);
    int b0 = qon - fs * 15 / 1000, b1 = qon - fs * 5 / 1000;
    if (b0 < 0) b0 = 0;
    if (b1 < b0) b1 = b0;
    for (int c = 0; c < nch; c++) {
        double base = 0;
        for (int k = b0; k <= b1; k++) base += templ[c][k];
        base /= b1 - b0 + 1;
        dev[c] = malloc(tlen * sizeof **dev);
        for (int k = 0; k < tlen; k++) { dev[c][k] = (templ[c][k] - base) * uvpb; g[k] += fabs(dev[c][k]) / nch; }
    }

    /* T after QRS end up to 70% of RR (at most 700 ms after R); P between the previous T end and QRS start */
    int tfrom = qoff + fs * 40 / 1000, tto = R + (int) (rr * 0.7 < fs * 0.7 ? rr * 0.7 : fs * 0.7);
    if (tto > tlen - 1) tto = tlen - 1;
    int tpk, ton, toff, ppk, pon, poff;
    int hasT = find_wave(g, tfrom, tto, 0.15, &tpk, &ton, &toff) >= 30;
    if (!hasT) ton = toff = qoff;
    int pfrom = qon - fs * 3 / 10, pto = qon - fs * 20 / 1000;
    if (hasT && toff - (int) rr > pfrom) pfrom = toff - (int) rr;
    if (pfrom < 0) pfrom = 0;
    int hasP = find_wave(g, pfrom, pto, 0.2, &ppk, &pon, &poff) >= 20;
    if (!hasP) pon = poff = qon;
    double ms = 1000.0 / fs;
    QRS = clip((qoff - qon) * ms);
    if (hasP) { Pd = clip((poff - pon) * ms); PR = clip((qon - pon) * ms); }
    if (hasT) { QT = clip((toff - qon) * ms); QTC = clip(QT / sqrt(rr / fs)); }

    /* Per lead */
    leads = calloc(nch, sizeof *leads);
    double *ad = malloc(tlen * sizeof *ad);
    for (int c = 0; c < nch; c++) {
        lead_t *L = &leads[c];
        const double *d = dev[c];
        for (int k = 0; k < tlen; k++) ad[k] = fabs(d[k]);
        double mx, mn;
        L->PR = PR; L->Pd = Pd; L->QRS = QRS;
        if (hasP) {
            mx = mn = 0;
            for (int k = pon; k <= poff; k++) { if (d[k] > mx) mx = d[k]; if (-d[k] > mn) mn = -d[k]; }
            L->Pa1 = clip(mx); L->Pa2 = clip(mn);
            L->Pstatus = (mx >= 20) + 2 * (mn >= 20);
        }
        int rp = qon;
        for (int k = qon; k <= qoff; k++) if (d[k] > d[rp]) rp = k;
        int ron = qon, son = qoff;
        if (d[rp] >= 30) {
            for (int k = rp; k > qon; k--) if (d[k - 1] <= 0) { ron = k; break; }
            for (int k = rp; k < qoff; k++) if (d[k] <= 0) { son = k; break; }
            L->Ra1 = clip(d[rp]); L->Rd1 = clip((son - ron) * ms);
            mn = 0; for (int k = qon; k < ron; k++) if (-d[k] > mn) mn = -d[k];
            if (mn >= 30) { L->Qa = clip(mn); L->Qd = clip((ron - qon) * ms); }
            mn = 0; for (int k = son; k <= qoff; k++) if (-d[k] > mn) mn = -d[k];
            if (mn >= 30) { L->Sa1 = clip(mn); L->Sd1 = clip((qoff - son) * ms); }
        } else {
            rp = ron = son = qon;
            mn = 0; for (int k = qon; k <= qoff; k++) if (-d[k] > mn) mn = -d[k];
            if (mn >= 30) { L->Qa = clip(mn); L->Qd = QRS; }
        }
        int lpk, lon, loff = toff;
        if (find_wave(ad, tfrom, tto, 0.15, &lpk, &lon, &loff) >= 30) {
            L->QT = clip((loff - qon) * ms); L->Td = clip((loff - lon) * ms);
            mx = mn = 0;
            for (int k = lon; k <= loff; k++) { if (d[k] > mx) mx = d[k]; if (-d[k] > mn) mn = -d[k]; }
            L->Ta1 = clip(mx); L->Ta2 = clip(mn);
            L->Tstatus = (mx >= 20) + 2 * (mn >= 20);
            if (QTmax == 0 || L->QT < QTmin) { QTmin = L->QT; QTminLead = c; }
            if (L->QT > QTmax) { QTmax = L->QT; QTmaxLead = c; }
        } else {
            L->QT = QT; loff = toff;
        }
        static const int stms[7] = {0, 20, 40, 60, 80, 60, 80};
        for (int i = 0; i < 7; i++) {
            int k = qoff + fs * stms[i] / 1000;
            L->st[i] = clip(d[k < tlen ? k : tlen - 1]);
        }
        for (int i = 0; i < 4; i++) L->slope[i] = (float) ((L->st[i + 1] - L->st[0]) / 1000.0 * 100 / stms[i + 1]);
        short v[NONOFF] = {qon, rp, pon, poff, qon, ron, son, qoff, loff};
        memcpy(L->onoff, v, sizeof v);
        char *p = L->morpho;
        if (!L->Ra1) { strcpy(p, L->Qa ? "QS" : "-"); continue; }
        if (L->Qa) *p++ = L->Qa >= 500 ? 'Q' : 'q';
        *p++ = L->Ra1 >= 500 ? 'R' : 'r';
        if (L->Sa1) *p++ = L->Sa1 >= 500 ? 'S' : 's';
        *p = 0;
    }
    free(ad);
    QTdis = QTmax - QTmin;
    const lead_t *L2 = &leads[nch > 1 ? 1 : 0];
    short v[NONOFF] = {qon, R, pon, poff, qon, L2->onoff[5], L2->onoff[6], qoff, toff};
    memcpy(onoff, v, sizeof v);

    /* Axes from the net areas of leads I and aVF */
    if (nch > 5) {
        double a[3][2] = {{0}};
        int from[3] = {pon, qon, ton}, to[3] = {poff, qoff, toff};
        for (int i = 0; i < 3; i++)
            for (int k = from[i]; k < to[i]; k++) { a[i][0] += dev[0][k]; a[i][1] += dev[5][k]; }
        if (hasP) axisP = clip(atan2(a[0][1], a[0][0]) * 180 / M_PI);
        axisQRS = clip(atan2(a[1][1], a[1][0]) * 180 / M_PI);
        if (hasT) axisT = clip(atan2(a[2][1], a[2][0]) * 180 / M_PI);
    }
    if (nch > 6) { uvRV1 = leads[6].Ra1; uvSV1 = leads[6].Sa1; }
    if (nch > 7) uvSV2 = leads[7].Sa1;
    if (nch > 10) { uvRV5 = leads[10].Ra1; uvSV5 = leads[10].Sa1; }
    if (nch > 11) uvRV6 = leads[11].Ra1;
    for (int c = 0; c < nch; c++) free(dev[c]);
    free(dev);

    /* Statements by heart rate: 100 normal rate, 201 slow, 202 fast */
    codes[ncodes++] = HR < 60 ? 201 : HR > 100 ? 202 : 100;
    ok = JNI_TRUE;
done:
    if (!ok) clear();
    free(m); free(g);
    for (int c = 0; c < ch; c++) free(x[c]);
    free(x);
    return ok;
}

JNIEXPORT jshort JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_getTemplLength(JNIEnv *env, jobject self) {
    return clip(tlen);
}

static jshortArray shorts(JNIEnv *env, const short *v, int len) {
    jshortArray a = (*env)->NewShortArray(env, len);
    if (a && len > 0) (*env)->SetShortArrayRegion(env, a, 0, len, v);
    return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_getAllTemplData(JNIEnv *env, jobject self) {
    jobjectArray all = (*env)->NewObjectArray(env, nch, (*env)->FindClass(env, "[S"), NULL);
    for (int c = 0; c < nch; c++) {
        jshortArray row = shorts(env, templ[c], tlen);
        (*env)->SetObjectArrayElement(env, all, c, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return all;
}

JNIEXPORT jshort JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_getFirstRcode(JNIEnv *env, jobject self) {
    codepos = 0;
    return ncodes > 0 ? codes[codepos++] : 0;
}

JNIEXPORT jshort JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_getNextRcode(JNIEnv *env, jobject self) {
    return codepos < ncodes ? codes[codepos++] : 0;
}

static void setS(JNIEnv *env, jobject o, jclass cls, const char *name, short v) {
    (*env)->SetShortField(env, o, (*env)->GetFieldID(env, cls, name, "S"), v);
}

static void setArr(JNIEnv *env, jobject o, jclass cls, const char *name, const char *sig, jobject v) {
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, name, sig), v);
    (*env)->DeleteLocalRef(env, v);
}

JNIEXPORT jobject JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_getCommonParam(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "com/bridalin/hspecgdiag/vhECGparm");
    jobject o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    const char *names[] = {"HR", "QTC", "Pd", "PR", "QRS", "QT", "QTmin", "QTminLead", "QTmax", "QTmaxLead", "QTdis",
                           "axisP", "axisQRS", "axisT", "uvSV1", "uvRV6", "uvRV5", "uvRV1", "uvSV2", "uvSV5"};
    short vals[] = {HR, QTC, Pd, PR, QRS, QT, QTmin, QTminLead, QTmax, QTmaxLead, QTdis,
                    axisP, axisQRS, axisT, uvSV1, uvRV6, uvRV5, uvRV1, uvSV2, uvSV5};
    for (int i = 0; i < 20; i++) setS(env, o, cls, names[i], vals[i]);
    (*env)->SetCharField(env, o, (*env)->GetFieldID(env, cls, "WPW", "C"), 0);
    (*env)->SetCharField(env, o, (*env)->GetFieldID(env, cls, "empty", "C"), nch ? 0 : 1);
    setArr(env, o, cls, "OnOff", "[S", shorts(env, onoff, NONOFF));
    return o;
}

JNIEXPORT jobjectArray JNICALL Java_com_bridalin_hspecgdiag_RestEcgDiag_getLEADParam(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "com/bridalin/hspecgdiag/vhECGlead");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobjectArray all = (*env)->NewObjectArray(env, nch, cls, NULL);
    const char *names[] = {"PR", "Pa1", "Pa2", "Pd", "Pstatus", "QRS", "QT", "Qa", "Qd", "Ra1", "Ra2", "Rd1", "Rd2",
                           "Rnotch", "Sa1", "Sa2", "Sd1", "Sd2", "Ta1", "Ta2", "Td", "Tstatus"};
    for (int c = 0; c < nch; c++) {
        const lead_t *L = &leads[c];
        short vals[] = {L->PR, L->Pa1, L->Pa2, L->Pd, L->Pstatus, L->QRS, L->QT, L->Qa, L->Qd, L->Ra1, L->Ra2,
                        L->Rd1, L->Rd2, L->Rnotch, L->Sa1, L->Sa2, L->Sd1, L->Sd2, L->Ta1, L->Ta2, L->Td, L->Tstatus};
        jobject o = (*env)->NewObject(env, cls, ctor);
        for (int i = 0; i < 22; i++) setS(env, o, cls, names[i], vals[i]);
        setArr(env, o, cls, "OnOff", "[S", shorts(env, L->onoff, NONOFF));
        setArr(env, o, cls, "ST", "[S", shorts(env, L->st, 7));
        jfloatArray sl = (*env)->NewFloatArray(env, 4);
        (*env)->SetFloatArrayRegion(env, sl, 0, 4, L->slope);
        setArr(env, o, cls, "STslope", "[F", sl);
        setArr(env, o, cls, "morpho", "Ljava/lang/String;", (*env)->NewStringUTF(env, L->morpho));
        (*env)->SetObjectArrayElement(env, all, c, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return all;
}
