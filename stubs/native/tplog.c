/*
 * A stand-in written for this project for the library's native rule detectors (libtplog, which is not
 * in the repository): the JNI methods of com.tp.tpservice.tplog.rules.NativeFreqJam and NativeSatNoFix.
 * Both read the receiver's NMEA 0183 output (GGA and GSV sentences with a valid checksum) and judge
 * it at each GGA, over the GSV sentences received since the previous GGA, in the GGA's UTC time:
 *  - jamming (FreqJamDetectParams: per band L1/L2/L5 a cn0 threshold in dB-Hz and a locktime in s):
 *    a hit when the mean carrier-to-noise of the band's satellites stays under the threshold for
 *    locktime seconds (0: at once). The band comes from the talker and the NMEA 4.10 signal id
 *    (no signal id: L1).
 *  - no fix (SatNoFixParams): a hit when the GGA fix quality stays 0 for inoFixMS ms while at least
 *    sat satellites are seen with a CN0 of minCN0 or more and at least ephNum have a known elevation
 *    (their orbit is known). 0 turns a count check off.
 * Each hit is reported once (detect returns 1) until the condition ends. Init returns 0, or 6301 for
 * missing parameters; a detector that was never initialised, or was closed, reports nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define DAY_MS 86400000L

typedef struct {
    char buf[256];
    int len;
} Line;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Splits a checked sentence ("$..*hh", without CR/LF) in place; returns the field count, 0 if invalid. */
static int split(char *s, char **f, int max) {
    char *star = strrchr(s, '*');
    unsigned sum = 0;
    if (s[0] != '$' || star == NULL || strlen(star) < 3) return 0;
    for (char *p = s + 1; p < star; p++) sum ^= (unsigned char) *p;
    if (strtoul(star + 1, NULL, 16) != sum) return 0;
    *star = 0;
    int n = 0;
    for (char *p = s; n < max; ) {
        f[n++] = p;
        p = strchr(p, ',');
        if (p == NULL) break;
        *p++ = 0;
    }
    return n;
}

/* Feeds bytes into a line buffer and calls on_line for each complete sentence. */
static int feed(Line *l, const jbyte *d, int n, int (*on_line)(char **f, int nf)) {
    int hit = 0;
    char *f[48];
    for (int i = 0; i < n; i++) {
        char c = (char) d[i];
        if (c == '\n' || c == '\r') {
            l->buf[l->len] = 0;
            int nf = l->len > 6 ? split(l->buf, f, 48) : 0;
            if (nf > 0) hit |= on_line(f, nf);
            l->len = 0;
        } else if (l->len < (int) sizeof(l->buf) - 1) {
            l->buf[l->len++] = c;
        }
    }
    return hit;
}

static int is(char **f, const char *type) {
    return strlen(f[0]) == 6 && strcmp(f[0] + 3, type) == 0;
}

/* hhmmss.ss to milliseconds of the day; -1 when empty. */
static long utc_ms(const char *t) {
    if (strlen(t) < 6) return -1;
    long h = (t[0] - '0') * 10 + t[1] - '0', m = (t[2] - '0') * 10 + t[3] - '0';
    return (h * 3600 + m * 60) * 1000 + (long) (atof(t + 4) * 1000);
}

static long since(long from, long now) {
    long d = now - from;
    return d < 0 ? d + DAY_MS : d;
}

/* 0 L1, 1 L2, 2 L5, -1 other: from the talker and the NMEA 4.10 signal id. */
static int band(const char *talker, int sig) {
    if (sig == 0) return 0;
    if (!strncmp(talker, "GP", 2)) return sig <= 3 ? 0 : sig <= 6 ? 1 : 2;
    if (!strncmp(talker, "GL", 2)) return sig <= 2 ? 0 : 1;
    if (!strncmp(talker, "GA", 2)) return sig >= 6 ? 0 : sig == 1 ? 2 : -1;
    if (!strncmp(talker, "GB", 2) || !strncmp(talker, "BD", 2)) return sig <= 4 ? 0 : sig == 5 ? 2 : -1;
    return -1;
}

/* ---------------- jamming ---------------- */
static struct {
    int on;
    int enabled[3];
    float cn0[3];
    long lockMs[3];
    long lowSince[3];
    int fired[3];
    double sum[3];
    int count[3];
    Line line;
} jam;

static int jam_line(char **f, int nf) {
    if (is(f, "GSV") && nf >= 4) {
        int sats = (nf - 4) / 4, sig = (nf - 4) % 4 == 1 ? atoi(f[nf - 1]) : 0;
        int b = band(f[0] + 1, sig);
        for (int i = 0; b >= 0 && i < sats; i++) {
            const char *snr = f[4 + 4 * i + 3];
            if (*snr) {
                jam.sum[b] += atof(snr);
                jam.count[b]++;
            }
        }
        return 0;
    }
    if (!is(f, "GGA") || nf < 2) return 0;
    long now = utc_ms(f[1]);
    int hit = 0;
    for (int b = 0; b < 3; b++) {
        if (jam.enabled[b] && jam.count[b] > 0 && now >= 0) {
            if (jam.sum[b] / jam.count[b] < jam.cn0[b]) {
                if (jam.lowSince[b] < 0) jam.lowSince[b] = now;
                if (!jam.fired[b] && since(jam.lowSince[b], now) >= jam.lockMs[b]) hit = jam.fired[b] = 1;
            } else {
                jam.lowSince[b] = -1;
                jam.fired[b] = 0;
            }
        }
        jam.sum[b] = 0;
        jam.count[b] = 0;
    }
    return hit;
}

JNIEXPORT jint JNICALL
Java_com_tp_tpservice_tplog_rules_NativeFreqJam_ruleFreqJamInit(JNIEnv *env, jobject self, jobject params) {
    if (params == NULL) return 6301;
    jfieldID lf = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, params), "freqJamParams", "Ljava/util/List;");
    jobject list = lf ? (*env)->GetObjectField(env, params, lf) : NULL;
    if (list == NULL) {
        (*env)->ExceptionClear(env);
        return 6301;
    }
    jclass lc = (*env)->FindClass(env, "java/util/List");
    jint n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, lc, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
    pthread_mutex_lock(&lock);
    memset(&jam, 0, sizeof jam);
    for (int b = 0; b < 3; b++) jam.lowSince[b] = -1;
    for (jint i = 0; i < n; i++) {
        jobject p = (*env)->CallObjectMethod(env, list, get, i);
        if (p == NULL) continue;
        jclass pc = (*env)->GetObjectClass(env, p);
        jobject ch = (*env)->GetObjectField(env, p,
                (*env)->GetFieldID(env, pc, "channel", "Lcom/tp/tpservice/tplog/rules/TPChannel;"));
        if (ch == NULL) continue;
        jint b = (*env)->CallIntMethod(env, ch,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ch), "getChanelValue", "()I"));
        if (b < 0 || b > 2) continue;
        jam.enabled[b] = 1;
        jam.cn0[b] = (*env)->GetFloatField(env, p, (*env)->GetFieldID(env, pc, "cn0", "F"));
        jam.lockMs[b] = (long) ((*env)->GetFloatField(env, p, (*env)->GetFieldID(env, pc, "locktime", "F")) * 1000);
    }
    jam.on = !(*env)->ExceptionCheck(env);
    pthread_mutex_unlock(&lock);
    return jam.on ? 0 : -1;
}

/* ---------------- no fix ---------------- */
static struct {
    int on, noFixMs, sat, eph, minCn0;
    long noFixSince;
    int fired, strong, known;
    unsigned char seenStrong[8][32], seenKnown[8][32];
    Line line;
} nofix;

static int talker_index(const char *t) {
    static const char *names[] = {"GP", "GL", "GA", "GB", "BD", "GQ", "GI"};
    for (int i = 0; i < 7; i++) if (!strncmp(t, names[i], 2)) return i;
    return 7;
}

/* Counts each satellite once per GGA interval, whatever the number of signals it is reported on. */
static int mark(unsigned char seen[8][32], int talker, int prn) {
    if (prn <= 0 || prn > 255 || (seen[talker][prn / 8] & (1 << (prn % 8)))) return 0;
    seen[talker][prn / 8] |= (unsigned char) (1 << (prn % 8));
    return 1;
}

static int nofix_line(char **f, int nf) {
    if (is(f, "GSV") && nf >= 4) {
        int t = talker_index(f[0] + 1);
        for (int i = 0; 4 + 4 * i + 3 < nf; i++) {
            int prn = atoi(f[4 + 4 * i]);
            const char *snr = f[4 + 4 * i + 3];
            if (*f[4 + 4 * i + 1]) nofix.known += mark(nofix.seenKnown, t, prn);
            if (*snr && atoi(snr) >= nofix.minCn0) nofix.strong += mark(nofix.seenStrong, t, prn);
        }
        return 0;
    }
    if (!is(f, "GGA") || nf < 7) return 0;
    long now = utc_ms(f[1]);
    int hit = 0;
    if (now >= 0) {
        if (atoi(f[6]) > 0) {
            nofix.noFixSince = -1;
            nofix.fired = 0;
        } else {
            if (nofix.noFixSince < 0) nofix.noFixSince = now;
            if (!nofix.fired && since(nofix.noFixSince, now) >= nofix.noFixMs
                    && nofix.strong >= nofix.sat && nofix.known >= nofix.eph) hit = nofix.fired = 1;
        }
    }
    nofix.strong = nofix.known = 0;
    memset(nofix.seenStrong, 0, sizeof nofix.seenStrong);
    memset(nofix.seenKnown, 0, sizeof nofix.seenKnown);
    return hit;
}

static jint int_field(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

JNIEXPORT jint JNICALL
Java_com_tp_tpservice_tplog_rules_NativeSatNoFix_ruleSatNoFixInit(JNIEnv *env, jobject self, jobject params) {
    if (params == NULL) return 6301;
    pthread_mutex_lock(&lock);
    memset(&nofix, 0, sizeof nofix);
    nofix.noFixSince = -1;
    nofix.noFixMs = int_field(env, params, "inoFixMS");
    nofix.sat = int_field(env, params, "sat");
    nofix.eph = int_field(env, params, "ephNum");
    nofix.minCn0 = int_field(env, params, "minCN0");
    nofix.on = !(*env)->ExceptionCheck(env);
    pthread_mutex_unlock(&lock);
    return nofix.on ? 0 : -1;
}

/* ---------------- detect / close ---------------- */
static jint detect(JNIEnv *env, jbyteArray data, jint size, int *on, Line *line, int (*on_line)(char **, int)) {
    if (data == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, data);
    if (size < n) n = size < 0 ? 0 : size;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    if (d == NULL) return 0;
    pthread_mutex_lock(&lock);
    int hit = *on ? feed(line, d, n, on_line) : 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return hit;
}

JNIEXPORT jint JNICALL
Java_com_tp_tpservice_tplog_rules_NativeFreqJam_ruleFreqJamDetect(JNIEnv *env, jobject self, jbyteArray data, jint size) {
    return detect(env, data, size, &jam.on, &jam.line, jam_line);
}

JNIEXPORT jint JNICALL
Java_com_tp_tpservice_tplog_rules_NativeSatNoFix_ruleSatNoFixDetect(JNIEnv *env, jobject self, jbyteArray data, jint size) {
    return detect(env, data, size, &nofix.on, &nofix.line, nofix_line);
}

JNIEXPORT void JNICALL
Java_com_tp_tpservice_tplog_rules_NativeFreqJam_ruleFreqJamClose(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jam.on = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_tp_tpservice_tplog_rules_NativeSatNoFix_ruleSatNoFixClose(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    nofix.on = 0;
    pthread_mutex_unlock(&lock);
}
