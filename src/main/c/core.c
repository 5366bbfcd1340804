/* pslib core: storage root, database, config, log, font, and the helpers the other files share. */
#define STB_IMAGE_IMPLEMENTATION
#define STB_IMAGE_WRITE_IMPLEMENTATION
#define STB_TRUETYPE_IMPLEMENTATION
#include <stb_image.h>
#include <stb_image_write.h>
#include "pslib.h"
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

char ps_root[4096];
sqlite3 *ps_db;
stbtt_fontinfo ps_font;
int ps_font_ok;
static unsigned char *font_data;

char *js_utf8(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *o = malloc(n * 3 + 1), *p = o;
    for (jsize i = 0; i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) *p++ = c;
        else if (c < 0x800) { *p++ = 0xC0 | c >> 6; *p++ = 0x80 | (c & 63); }
        else if (c < 0x10000) { *p++ = 0xE0 | c >> 12; *p++ = 0x80 | (c >> 6 & 63); *p++ = 0x80 | (c & 63); }
        else { *p++ = 0xF0 | c >> 18; *p++ = 0x80 | (c >> 12 & 63); *p++ = 0x80 | (c >> 6 & 63); *p++ = 0x80 | (c & 63); }
    }
    *p = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return o;
}

unsigned utf8_next(const unsigned char **s) {
    unsigned c = *(*s)++;
    int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    if (more) c &= 0x3F >> more;
    for (; more && (**s & 0xC0) == 0x80; more--) c = c << 6 | (*(*s)++ & 63);
    return c;
}

jstring js_new(JNIEnv *env, const char *utf8) {
    const unsigned char *s = (const unsigned char *) (utf8 ? utf8 : "");
    jchar *u = malloc((strlen((const char *) s) + 1) * sizeof(jchar));
    jsize n = 0;
    while (*s) {
        unsigned c = utf8_next(&s);
        if (c >= 0x10000) { c -= 0x10000; u[n++] = 0xD800 + (c >> 10); c = 0xDC00 + (c & 0x3FF); }
        u[n++] = c;
    }
    jstring r = (*env)->NewString(env, u, n);
    free(u);
    return r;
}

char *ps_path(const char *rel) {
    if (rel[0] == '/') return strdup(rel);
    char *p = malloc(strlen(ps_root) + strlen(rel) + 2);
    sprintf(p, "%s/%s", ps_root, rel);
    return p;
}

char *ps_new_file(const char *dir, const char *ext) {
    static long long last;
    struct timeval tv;
    gettimeofday(&tv, NULL);
    long long stamp = tv.tv_sec * 1000000LL + tv.tv_usec;
    char *rel = malloc(strlen(dir) + strlen(ext) + 32), *abs;
    for (;; stamp++) {
        if (stamp <= last) stamp = last + 1;
        last = stamp;
        sprintf(rel, "%s/%lld.%s", dir, stamp, ext);
        abs = ps_path(rel);
        int taken = access(abs, F_OK) == 0;
        free(abs);
        if (!taken) return rel;
    }
}

int ps_copy_file(const char *src, const char *dst) {
    char *s = ps_path(src), *d = ps_path(dst), buf[65536];
    FILE *in = fopen(s, "rb"), *out = in ? fopen(d, "wb") : NULL;
    size_t n;
    int ok = in && out;
    if (ok) while ((n = fread(buf, 1, sizeof buf, in)) > 0) ok &= fwrite(buf, 1, n, out) == n;
    if (in) fclose(in);
    if (out && fclose(out)) ok = 0;
    free(s);
    free(d);
    return ok;
}

static sqlite3_stmt *sql_vprepare(const char *sql, const char *fmt, va_list ap) {
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(ps_db, sql, -1, &st, NULL) != SQLITE_OK) return NULL;
    for (int i = 0; fmt && fmt[i]; i++) {
        if (fmt[i] == 'i') sqlite3_bind_int64(st, i + 1, va_arg(ap, long long));
        else sqlite3_bind_text(st, i + 1, va_arg(ap, const char *), -1, SQLITE_TRANSIENT);
    }
    return st;
}

sqlite3_stmt *sql_prepare(const char *sql, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    sqlite3_stmt *st = sql_vprepare(sql, fmt, ap);
    va_end(ap);
    return st;
}

int sql_exec(const char *sql, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    sqlite3_stmt *st = sql_vprepare(sql, fmt, ap);
    va_end(ap);
    if (!st) return SQLITE_ERROR;
    int rc;
    while ((rc = sqlite3_step(st)) == SQLITE_ROW) {}
    sqlite3_finalize(st);
    return rc == SQLITE_DONE ? SQLITE_OK : rc;
}

char *sql_text(const char *dflt, const char *sql, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    sqlite3_stmt *st = sql_vprepare(sql, fmt, ap);
    va_end(ap);
    const char *t = NULL;
    if (st && sqlite3_step(st) == SQLITE_ROW) t = (const char *) sqlite3_column_text(st, 0);
    char *r = strdup(t ? t : dflt);
    sqlite3_finalize(st);
    return r;
}

long long sql_int(long long dflt, const char *sql, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    sqlite3_stmt *st = sql_vprepare(sql, fmt, ap);
    va_end(ap);
    long long r = dflt;
    if (st && sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL) r = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    return r;
}

unsigned char *img_load(const char *path, int *w, int *h) {
    char *p = ps_path(path);
    int n;
    unsigned char *px = stbi_load(p, w, h, &n, 3);
    free(p);
    return px;
}

int img_save_jpg(const char *path, const unsigned char *px, int w, int h) {
    char *p = ps_path(path);
    int ok = stbi_write_jpg(p, w, h, 3, px, 90);
    free(p);
    return ok;
}

unsigned char *img_rotate(const unsigned char *px, int w, int h, int degree, int *ow, int *oh) {
    int q = ((degree / 90) % 4 + 4) % 4;
    int W = q % 2 ? h : w, H = q % 2 ? w : h;
    unsigned char *o = malloc((size_t) w * h * 3);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int X = q == 0 ? x : q == 1 ? h - 1 - y : q == 2 ? w - 1 - x : y;
            int Y = q == 0 ? y : q == 1 ? x : q == 2 ? h - 1 - y : w - 1 - x;
            memcpy(o + ((size_t) Y * W + X) * 3, px + ((size_t) y * w + x) * 3, 3);
        }
    *ow = W;
    *oh = H;
    return o;
}

/* the whole file, 0-terminated (malloc'd), or NULL */
/* the whole file, with a 0 after it (malloc'd); NULL when it can't be read or is empty */
unsigned char *file_bytes(const char *path, long *n) {
    FILE *f = fopen(path, "rb");
    unsigned char *b = NULL;
    *n = 0;
    if (!f) return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*n = ftell(f)) > 0 && (b = malloc(*n + 1)) && (fseek(f, 0, SEEK_SET) ||
        fread(b, 1, *n, f) != (size_t) *n)) { free(b); b = NULL; }
    if (b) b[*n] = 0;
    fclose(f);
    return b;
}

/* SQL ps_path(image): the absolute path of a stored (relative) one */
static void sql_ps_path(sqlite3_context *c, int n, sqlite3_value **v) {
    const char *rel = (const char *) sqlite3_value_text(v[0]);
    char *p = ps_path(rel ? rel : "");
    sqlite3_result_text(c, p, -1, free);
}

JNIEXPORT void JNICALL Java_com_valdanix_ps2_PSDb_initRoot(JNIEnv *env, jobject self, jstring path) {
    char *p = js_utf8(env, path), *q;
    snprintf(ps_root, sizeof ps_root, "%s", p);
    free(p);
    size_t n = strlen(ps_root);
    while (n > 1 && ps_root[n - 1] == '/') ps_root[--n] = 0;
    for (char *s = ps_root + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(ps_root, 0777); *s = '/'; }
    mkdir(ps_root, 0777);
    const char *dirs[] = {"pages", "work", "export"};
    for (int i = 0; i < 3; i++) { q = ps_path(dirs[i]); mkdir(q, 0777); free(q); }
    if (ps_db) sqlite3_close_v2(ps_db);
    ps_db = NULL;
    q = ps_path("ps.db");
    sqlite3_open(q, &ps_db);
    free(q);
    sqlite3_busy_timeout(ps_db, 5000);
    sqlite3_create_function(ps_db, "ps_path", 1, SQLITE_UTF8, NULL, sql_ps_path, NULL, NULL);
    sqlite3_exec(ps_db,
        "CREATE TABLE IF NOT EXISTS folders(id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER NOT NULL, name TEXT NOT NULL);"
        "CREATE TABLE IF NOT EXISTS books(id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id INTEGER NOT NULL, title TEXT NOT NULL);"
        "CREATE TABLE IF NOT EXISTS pages(id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER NOT NULL, idx INTEGER NOT NULL,"
        " image TEXT NOT NULL, note TEXT NOT NULL DEFAULT '');"
        "CREATE TABLE IF NOT EXISTS tags(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL);"
        "CREATE TEMP TABLE config(k TEXT PRIMARY KEY, v TEXT NOT NULL);", NULL, NULL, NULL);
    q = ps_path("config.json");
    long len;
    char *json = (char *) file_bytes(q, &len);
    free(q);
    if (json) sql_exec("INSERT OR REPLACE INTO config SELECT key, value FROM json_each(?) WHERE json_valid(?1)", "t", json);
    free(json);
}

JNIEXPORT jstring JNICALL Java_com_valdanix_ps2_PSDb_getFontPath(JNIEnv *env, jobject self) {
    char *p = ps_path("font.ttf");
    jstring r = js_new(env, p);
    free(p);
    return r;
}

JNIEXPORT void JNICALL Java_com_valdanix_ps2_PSDb_initFont(JNIEnv *env, jobject self) {
    char *p = ps_path("font.ttf");
    long len;
    unsigned char *data = file_bytes(p, &len);
    free(p);
    if (!data) return;
    ps_font_ok = 0;
    free(font_data);
    font_data = data;
    int off = stbtt_GetFontOffsetForIndex(data, 0);
    ps_font_ok = off >= 0 && stbtt_InitFont(&ps_font, data, off);
}

JNIEXPORT jstring JNICALL Java_com_valdanix_ps2_PSDb_configGetValue(JNIEnv *env, jobject self, jstring key) {
    char *k = js_utf8(env, key), *v = sql_text("", "SELECT v FROM config WHERE k = ?", "t", k);
    jstring r = js_new(env, v);
    free(k);
    free(v);
    return r;
}

JNIEXPORT void JNICALL Java_com_valdanix_ps2_PSDb_configSetValue(JNIEnv *env, jobject self, jstring key, jstring value) {
    char *k = js_utf8(env, key), *v = js_utf8(env, value);
    sql_exec("INSERT OR REPLACE INTO config(k, v) VALUES(?, ?)", "tt", k, v);
    free(k);
    free(v);
}

JNIEXPORT void JNICALL Java_com_valdanix_ps2_PSDb_configSave(JNIEnv *env, jobject self) {
    char *json = sql_text("{}", "SELECT json_group_object(k, v) FROM config", ""), *p = ps_path("config.json");
    FILE *f = fopen(p, "wb");
    if (f) { fputs(json, f); fclose(f); }
    free(p);
    free(json);
}

JNIEXPORT void JNICALL Java_com_valdanix_ps2_PSDb_log(JNIEnv *env, jobject self, jstring message) {
    char *m = js_utf8(env, message), *p = ps_path("ps.log"), stamp[32];
    time_t t = time(NULL);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&t));
    FILE *f = fopen(p, "a");
    if (f) { fprintf(f, "%s %s\n", stamp, m); fclose(f); }
    free(p);
    free(m);
}
