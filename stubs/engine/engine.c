/*
 * Stand-in for the vendor's native scan engine: EdexJNI's natives, doing plain work on real files.
 * It knows one signature, the EICAR antivirus test string, and answers scan replies in the format
 * that EdexJNI describes.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ftw.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define EICAR "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
#define EICAR_CODE 9 /* a virus: detection category 1 */

static int started;
static char root[4096];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static int working;
static volatile int stopping;
static int counted, total, scanned;
static char *found;
static size_t found_len;

/* Whether the file holds the signature. */
static int infected(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return 0;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    char *buf = malloc(n > 0 ? n : 1);
    size_t got = fread(buf, 1, n > 0 ? n : 0, f);
    fclose(f);
    int hit = memmem(buf, got, EICAR, strlen(EICAR)) != NULL;
    free(buf);
    return hit;
}

/* Appends the detection line "code|name|path\n". */
static void add_detection(char **out, size_t *len, const char *path)
{
    size_t add = strlen(path) + 32;
    *out = realloc(*out, *len + add + 1);
    *len += snprintf(*out + *len, add + 1, "%d|EICAR-Test-File|%s\n", EICAR_CODE, path);
}

static jstring reply(JNIEnv *env, const char *detections, int done, int of)
{
    char *s = malloc(strlen(detections) + 32);
    sprintf(s, "%s,%d,%d", detections, done, of);
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

/* Environment.getExternalStorageDirectory().getAbsolutePath() into root. */
static void read_root(JNIEnv *env)
{
    jclass environment = (*env)->FindClass(env, "android/os/Environment");
    jmethodID get = (*env)->GetStaticMethodID(env, environment, "getExternalStorageDirectory", "()Ljava/io/File;");
    jobject dir = (*env)->CallStaticObjectMethod(env, environment, get);
    jmethodID abs = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;");
    jstring path = (*env)->CallObjectMethod(env, dir, abs);
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(root, sizeof root, "%s", c);
    (*env)->ReleaseStringUTFChars(env, path, c);
}

static int count_one(const char *path, const struct stat *st, int type, struct FTW *ftw)
{
    if (type == FTW_F && S_ISREG(st->st_mode))
        counted++;
    return 0;
}

static int scan_one(const char *path, const struct stat *st, int type, struct FTW *ftw)
{
    if (stopping)
        return 1;
    if (type == FTW_F && S_ISREG(st->st_mode)) {
        int hit = infected(path);
        pthread_mutex_lock(&mu);
        if (hit)
            add_detection(&found, &found_len, path);
        scanned++;
        pthread_mutex_unlock(&mu);
    }
    return 0;
}

static void *scan_all(void *arg)
{
    nftw(root, scan_one, 16, FTW_PHYS);
    return NULL;
}

static void stop_worker(void)
{
    if (working) {
        stopping = 1;
        pthread_join(worker, NULL);
        working = 0;
    }
}

JNIEXPORT void JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_ContextCallHIGHT(JNIEnv *env, jobject self, jobject context, jstring key)
{
    started = key != NULL;
}

JNIEXPORT jint JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_GetScanFileCount(JNIEnv *env, jobject self, jint option)
{
    read_root(env);
    counted = 0;
    nftw(root, count_one, 16, FTW_PHYS);
    total = counted;
    return total;
}

JNIEXPORT void JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_ScanObjectsThreadEx(JNIEnv *env, jobject self, jint option)
{
    stop_worker();
    stopping = 0;
    scanned = 0;
    found_len = 0;
    found = realloc(found, 1);
    found[0] = 0;
    working = pthread_create(&worker, NULL, scan_all, NULL) == 0;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_GetEngineStatus(JNIEnv *env, jobject self, jint status)
{
    if (status == 1)
        stop_worker();
    pthread_mutex_lock(&mu);
    jstring r = reply(env, found ? found : "", scanned, total);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_ScanObjectsEx(JNIEnv *env, jobject self, jint option, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *hit = NULL;
    size_t len = 0;
    int readable = access(p, R_OK) == 0;
    if (infected(p))
        add_detection(&hit, &len, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    jstring r = reply(env, hit ? hit : "", readable, 1);
    free(hit);
    return r;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_SystemCheck(JNIEnv *env, jobject self, jint option, jstring tags)
{
    static const char *su[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
                               "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
    char out[32];
    int count = 0;

    if (!started)
        return (*env)->NewStringUTF(env, "*ERRo: engine not started");
    if (tags) {
        const char *t = (*env)->GetStringUTFChars(env, tags, NULL);
        count += strstr(t, "test-keys") != NULL;
        (*env)->ReleaseStringUTFChars(env, tags, t);
    }
    for (size_t i = 0; i < sizeof su / sizeof su[0]; i++)
        count += access(su[i], F_OK) == 0;
    snprintf(out, sizeof out, "%d,%d", option, count);
    return (*env)->NewStringUTF(env, out);
}
