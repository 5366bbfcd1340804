/* pslib: the app's own native engine behind com.valdanix.ps2.PSDb (see each .c file). */
#ifndef PSLIB_H
#define PSLIB_H

#include <jni.h>
#include <sqlite3.h>
#include <stb_truetype.h>
#include "com_valdanix_ps2_PSDb.h"

/* core.c: storage root, database, font */
extern char ps_root[4096];
extern sqlite3 *ps_db;
extern stbtt_fontinfo ps_font;
extern int ps_font_ok;

/* strings cross JNI as UTF-16; these convert to and from UTF-8 (malloc'd; a null jstring gives "") */
char *js_utf8(JNIEnv *env, jstring s);
jstring js_new(JNIEnv *env, const char *utf8);
/* the character at *s in UTF-8, moving *s past it */
unsigned utf8_next(const unsigned char **s);
/* a path under the root for a relative one, else a copy (malloc'd) */
char *ps_path(const char *rel);
/* a new unique file name "<dir>/<stamp>.<ext>", relative to the root (malloc'd) */
char *ps_new_file(const char *dir, const char *ext);
/* src and dst relative to the root or absolute; nonzero when the copy is whole */
int ps_copy_file(const char *src, const char *dst);
/* a file's bytes with a 0 after them (malloc'd), *n their count; NULL when it can't be read or is empty */
unsigned char *file_bytes(const char *path, long *n);

/* SQL with bound parameters: fmt holds one letter a parameter, 'i' (long long) or 't' (const char *) */
sqlite3_stmt *sql_prepare(const char *sql, const char *fmt, ...);
/* runs a statement to its end: SQLITE_OK, else the error code */
int sql_exec(const char *sql, const char *fmt, ...);
/* the first column of the first row as text (malloc'd), or dflt (copied) where there is no row */
char *sql_text(const char *dflt, const char *sql, const char *fmt, ...);
long long sql_int(long long dflt, const char *sql, const char *fmt, ...);

/* images: RGB, 3 bytes a pixel, malloc'd (free); paths relative to the root or absolute; save: nonzero on success */
unsigned char *img_load(const char *path, int *w, int *h);
int img_save_jpg(const char *path, const unsigned char *px, int w, int h);
/* turned by degree, a multiple of 90 (negative turns the other way), clockwise for positive */
unsigned char *img_rotate(const unsigned char *px, int w, int h, int degree, int *ow, int *oh);

/* initRoot gives the database an SQL function ps_path(rel) that works as ps_path above */

/* library.c: JSON of one row, "{}" when there is none (malloc'd) */
char *page_json(long long id);
char *book_json(long long id);

/* session.c: a JPEG's size, components and EXIF orientation (1 when none) from
 * its segments, 0 when it is no JPEG; the quad q (x,y of leftTop, rightTop, rightBottom, leftBottom) of px
 * straightened into an ow x oh image (malloc'd) */
int jpeg_info(const unsigned char *b, long n, int *w, int *h, int *comp, int *orient);
unsigned char *img_warp(const unsigned char *px, int w, int h, const double *q, int ow, int oh);

#endif
