/* pslib: the crop session (PSLIB.md, "The crop session"): a source photo copied into work/, the frame found
 * on it, its perspective crop and one enhancement of the crop, saved as a page. Kept in memory, one at a time. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "pslib.h"

#define J(type, name) JNIEXPORT type JNICALL Java_com_valdanix_ps2_PSDb_##name

static long long prep_book, prep_folder, last_book, loaded_page;
/* relative paths in work/, NULL when unset: the source, its crop, the crop's enhancement */
static char *prep_name, *src, *crop, *emph;
static const char *algos[5] = {"none", "sharpen", "highlight", "gray", "blackwhite"};

static void set(char **slot, char *val) { free(*slot); *slot = val; }

static unsigned rd(const unsigned char *p, int bytes, int le) {
  unsigned v = 0;
  for (int i = 0; i < bytes; i++) v |= (unsigned)p[le ? i : bytes - 1 - i] << (8 * i);
  return v;
}

/* the Orientation tag (0x0112) of IFD0 in an EXIF TIFF block; 1 when it has none */
static int exif_orientation(const unsigned char *t, long n) {
  int le = t[0] == 'I';
  unsigned ifd = rd(t + 4, 4, le), cnt;
  if (n < 8 || ifd + 2 > (unsigned long)n) return 1;
  cnt = rd(t + ifd, 2, le);
  for (unsigned i = 0, e = ifd + 2; i < cnt && e + 12 <= (unsigned long)n; i++, e += 12)
    if (rd(t + e, 2, le) == 0x0112) return rd(t + e + 8, 2, le);
  return 1;
}

int jpeg_info(const unsigned char *b, long n, int *w, int *h, int *comp, int *orient) {
  long p = 2;
  *orient = 1;
  if (n < 4 || b[0] != 0xFF || b[1] != 0xD8) return 0;
  while (p + 4 <= n && b[p] == 0xFF) {
    int m = b[p + 1], len = b[p + 2] << 8 | b[p + 3];
    if (m == 0xFF) { p++; continue; }
    if (m == 0xD9 || m == 0xDA || p + 2 + len > n) break;
    if (m == 0xE1 && len >= 16 && !memcmp(b + p + 4, "Exif\0", 6)) *orient = exif_orientation(b + p + 10, len - 8);
    if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && len >= 8) {
      *h = b[p + 5] << 8 | b[p + 6], *w = b[p + 7] << 8 | b[p + 8], *comp = b[p + 9];
      return 1;
    }
    p += 2 + len;
  }
  return 0;
}

/* turns px upright by an EXIF orientation: 2, 4, 5 and 7 are mirrored, then all are turned clockwise */
static unsigned char *orient_image(unsigned char *px, int *w, int *h, int o) {
  static const int deg[9] = {0, 0, 0, 180, 180, 270, 90, 90, 270};
  int ow, oh;
  unsigned char *r;
  if (o < 2 || o > 8) return px;
  if (o == 2 || o == 4 || o == 5 || o == 7)
    for (int y = 0; y < *h; y++)
      for (int a = y * *w * 3, b = a + (*w - 1) * 3; a < b; a += 3, b -= 3)
        for (int c = 0; c < 3; c++) { unsigned char t = px[a + c]; px[a + c] = px[b + c]; px[b + c] = t; }
  if (!deg[o] || !(r = img_rotate(px, *w, *h, deg[o], &ow, &oh))) return px;
  free(px);
  *w = ow, *h = oh;
  return r;
}

/* H maps the rectangle (0,0)-(ow,oh) onto the quad q (leftTop, rightTop, rightBottom, leftBottom as x,y) */
static void homography(const double *q, double ow, double oh, double *H) {
  double A[8][9] = {{0}}, u[4] = {0, ow, ow, 0}, v[4] = {0, 0, oh, oh};
  for (int i = 0; i < 4; i++) {
    double *a = A[2 * i], *b = A[2 * i + 1], x = q[2 * i], y = q[2 * i + 1];
    a[0] = b[3] = u[i], a[1] = b[4] = v[i], a[2] = b[5] = 1;
    a[6] = -u[i] * x, a[7] = -v[i] * x, a[8] = x, b[6] = -u[i] * y, b[7] = -v[i] * y, b[8] = y;
  }
  for (int c = 0; c < 8; c++) {
    int p = c;
    for (int r = c + 1; r < 8; r++) if (fabs(A[r][c]) > fabs(A[p][c])) p = r;
    for (int k = 0; k < 9; k++) { double t = A[c][k]; A[c][k] = A[p][k]; A[p][k] = t; }
    if (fabs(A[c][c]) < 1e-12) continue;
    for (int r = 0; r < 8; r++) {
      double f = A[r][c] / A[c][c];
      if (r != c) for (int k = c; k < 9; k++) A[r][k] -= f * A[c][k];
    }
  }
  for (int i = 0; i < 8; i++) H[i] = fabs(A[i][i]) < 1e-12 ? 0 : A[i][8] / A[i][i];
  H[8] = 1;
}

/* the quad q of px straightened into an ow x oh image, sampled bilinearly (malloc'd) */
unsigned char *img_warp(const unsigned char *px, int w, int h, const double *q, int ow, int oh) {
  double H[9];
  unsigned char *out = malloc((size_t)ow * oh * 3), *o = out;
  if (!out) return NULL;
  homography(q, ow, oh, H);
  for (int y = 0; y < oh; y++)
    for (int x = 0; x < ow; x++, o += 3) {
      double u = x + .5, v = y + .5, d = H[6] * u + H[7] * v + 1;
      double sx = (H[0] * u + H[1] * v + H[2]) / d - .5, sy = (H[3] * u + H[4] * v + H[5]) / d - .5;
      int x0 = (int)floor(sx), y0 = (int)floor(sy);
      double fx = sx - x0, fy = sy - y0;
      int xa = x0 < 0 ? 0 : x0 >= w ? w - 1 : x0, xb = x0 + 1 < 0 ? 0 : x0 + 1 >= w ? w - 1 : x0 + 1;
      int ya = y0 < 0 ? 0 : y0 >= h ? h - 1 : y0, yb = y0 + 1 < 0 ? 0 : y0 + 1 >= h ? h - 1 : y0 + 1;
      const unsigned char *p00 = px + ((size_t)ya * w + xa) * 3, *p01 = px + ((size_t)ya * w + xb) * 3;
      const unsigned char *p10 = px + ((size_t)yb * w + xa) * 3, *p11 = px + ((size_t)yb * w + xb) * 3;
      for (int c = 0; c < 3; c++)
        o[c] = (unsigned char)((p00[c] * (1 - fx) + p01[c] * fx) * (1 - fy) + (p10[c] * (1 - fx) + p11[c] * fx) * fy + .5);
    }
  return out;
}

static void full_quad(int w, int h, double *q) {
  q[0] = q[1] = q[3] = q[6] = 0, q[2] = q[4] = w, q[5] = q[7] = h;
}

/* an image scaled to fit within side x side (never enlarged) */
static unsigned char *img_fit(const unsigned char *px, int w, int h, int side, int *ow, int *oh) {
  double q[8], k = w > h ? (double)w / side : (double)h / side;
  if (k < 1) k = 1;
  *ow = (int)(w / k) > 0 ? (int)(w / k) : 1, *oh = (int)(h / k) > 0 ? (int)(h / k) : 1;
  full_quad(w, h, q);
  return img_warp(px, w, h, q, *ow, *oh);
}

static int luma(const unsigned char *p) { return (77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8; }

/* Otsu's threshold of a histogram over n values (a value above it is light); gap: the classes' mean distance */
static int otsu(const int *hist, int n, double *gap) {
  double sum = 0, sum0 = 0, best = -1;
  int t = 0, n0 = 0;
  for (int i = 0; i < 256; i++) sum += (double)i * hist[i];
  *gap = 0;
  for (int i = 0; i < 255; i++) {
    n0 += hist[i], sum0 += (double)i * hist[i];
    if (n0 == 0 || n0 == n) continue;
    double m0 = sum0 / n0, m1 = (sum - sum0) / (n - n0), b = (double)n0 * (n - n0) * (m1 - m0) * (m1 - m0);
    if (b > best) best = b, t = i, *gap = m1 - m0;
  }
  return t;
}

/* the light page on a darker background: the largest light component (Otsu) of a reduced copy, its corners the
 * extreme points along the diagonals; 0 when the image has no such page */
static int detect(const unsigned char *px, int w, int h, double *q) {
  int dw, dh, hist[256] = {0}, best = 0, bestn = 0, lab = 0, n, t;
  int ext[4] = {0}; /* indexes of min x+y, max x-y, max x+y, min x-y */
  double gap;
  unsigned char *s = img_fit(px, w, h, 400, &dw, &dh);
  n = dw * dh;
  int *g = malloc(n * sizeof(int)), *stack = malloc(n * sizeof(int));
  if (!s || !g || !stack) { free(s), free(g), free(stack); return 0; }
  for (int i = 0; i < n; i++) hist[g[i] = luma(s + 3 * i)]++;
  t = otsu(hist, n, &gap);
  for (int i = 0; i < n; i++) g[i] = g[i] > t ? -1 : 0; /* -1: light, not yet labelled */
  for (int i = 0; i < n; i++) {
    int sp = 0, cnt = 0;
    if (g[i] != -1) continue;
    g[stack[sp++] = i] = ++lab;
    while (sp) {
      int p = stack[--sp], x = p % dw, y = p / dw;
      cnt++;
      if (x > 0 && g[p - 1] == -1) g[stack[sp++] = p - 1] = lab;
      if (x < dw - 1 && g[p + 1] == -1) g[stack[sp++] = p + 1] = lab;
      if (y > 0 && g[p - dw] == -1) g[stack[sp++] = p - dw] = lab;
      if (y < dh - 1 && g[p + dw] == -1) g[stack[sp++] = p + dw] = lab;
    }
    if (cnt > bestn) bestn = cnt, best = lab;
  }
  int found = gap >= 24 && bestn >= n / 50 && bestn < n;
  for (int i = 0, first = 1; found && i < n; i++) {
    int x = i % dw, y = i / dw, sc[4] = {-(x + y), x - y, x + y, y - x};
    if (g[i] != best) continue;
    for (int k = 0; k < 4; k++) {
      int e = ext[k], ex = e % dw, ey = e / dw, se[4] = {-(ex + ey), ex - ey, ex + ey, ey - ex};
      if (first || sc[k] > se[k]) ext[k] = i;
    }
    first = 0;
  }
  for (int k = 0; found && k < 4; k++) { /* pixel corners outward: leftTop, rightTop, rightBottom, leftBottom */
    q[2 * k] = (ext[k] % dw + (k == 1 || k == 2)) * (double)w / dw;
    q[2 * k + 1] = (ext[k] / dw + (k >= 2)) * (double)h / dh;
  }
  free(s), free(g), free(stack);
  return found;
}

/* each algorithm in place over the crop: 0 none, 1 sharpen, 2 highlight, 3 gray, 4 blackwhite */
static void enhance(unsigned char *px, int w, int h, int a) {
  int n = w * h, hist[256] = {0};
  if (a == 1) {
    unsigned char *c = malloc((size_t)n * 3);
    if (!c) return;
    memcpy(c, px, (size_t)n * 3);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        for (int k = 0; k < 3; k++) {
          int xl = x ? x - 1 : 0, xr = x < w - 1 ? x + 1 : x, yu = y ? y - 1 : 0, yd = y < h - 1 ? y + 1 : y;
          int v = 5 * c[(y * w + x) * 3 + k] - c[(y * w + xl) * 3 + k] - c[(y * w + xr) * 3 + k] -
                  c[(yu * w + x) * 3 + k] - c[(yd * w + x) * 3 + k];
          px[(y * w + x) * 3 + k] = v < 0 ? 0 : v > 255 ? 255 : v;
        }
    free(c);
    return;
  }
  if (a < 2) return;
  for (int i = 0; i < n; i++) hist[luma(px + 3 * i)]++;
  if (a == 2) { /* stretch the 1st to 99th percentile of luminance over 0..255 */
    int lo = 0, hi = 255, acc = 0;
    for (int i = 0; i < 256; i++) if ((acc += hist[i]) <= n / 100) lo = i;
    for (int i = 255, acc2 = 0; i >= 0; i--) if ((acc2 += hist[i]) <= n / 100) hi = i;
    if (hi <= lo) return;
    for (long i = 0; i < 3L * n; i++) {
      int v = (px[i] - lo) * 255 / (hi - lo);
      px[i] = v < 0 ? 0 : v > 255 ? 255 : v;
    }
    return;
  }
  double gap;
  int t = otsu(hist, n, &gap);
  for (int i = 0; i < n; i++) {
    int v = luma(px + 3 * i);
    px[3 * i] = px[3 * i + 1] = px[3 * i + 2] = a == 3 ? v : v > t ? 255 : 0;
  }
}

static unsigned char *load(const char *rel, int *w, int *h) { return rel ? img_load(rel, w, h) : NULL; }

/* px (freed here) written as a new JPEG in work/: its relative path, or NULL */
static char *work_jpg(unsigned char *px, int w, int h) {
  char *rel = px ? ps_new_file("work", "jpg") : NULL;
  if (rel && !img_save_jpg(rel, px, w, h)) { free(rel); rel = NULL; }
  free(px);
  return rel;
}

static jstring abs_path(JNIEnv *env, const char *rel) {
  char *abs = rel ? ps_path(rel) : NULL;
  jstring s = js_new(env, abs ? abs : "");
  free(abs);
  return s;
}

/* a new source (NULL keeps the old one), from page (0: a new page): the crop and its enhancement go */
static jstring new_source(JNIEnv *env, char *rel, long long page) {
  if (rel) set(&src, rel), set(&crop, NULL), set(&emph, NULL), loaded_page = page;
  return abs_path(env, rel);
}

J(void, transformClearLastBook)(JNIEnv *env, jobject self) {
  last_book = 0;
}

J(void, transformPrepareBook)(JNIEnv *env, jobject self, jlong bookId, jlong folderId, jstring bookName) {
  prep_book = bookId, prep_folder = folderId;
  set(&prep_name, js_utf8(env, bookName));
}

J(jstring, transformCreatePage)(JNIEnv *env, jobject self, jstring path, jboolean flatten) {
  char *p = js_utf8(env, path), *abs = ps_path(p);
  int w, h, c, o = 1;
  long n;
  unsigned char *px = img_load(p, &w, &h), *b = flatten && px ? file_bytes(abs, &n) : NULL;
  if (b && jpeg_info(b, n, &c, &c, &c, &o)) px = orient_image(px, &w, &h, o);
  free(b), free(p), free(abs);
  return new_source(env, work_jpg(px, w, h), 0);
}

J(jstring, transformLoadPage)(JNIEnv *env, jobject self, jlong pageId) {
  char *img = sql_text("", "SELECT image FROM pages WHERE id = ?", "i", (long long)pageId);
  int w, h;
  unsigned char *px = *img ? img_load(img, &w, &h) : NULL;
  free(img);
  return new_source(env, work_jpg(px, w, h), pageId);
}

J(jstring, transformDetectFrame)(JNIEnv *env, jobject self, jboolean full) {
  int w, h;
  double q[8] = {0};
  char json[400];
  unsigned char *px = load(src, &w, &h);
  if (px && full) full_quad(w, h, q);
  else if (px && !detect(px, w, h, q)) memset(q, 0, sizeof q);
  free(px);
  snprintf(json, sizeof json, "{\"leftTop\":{\"x\":%.0f,\"y\":%.0f},\"rightTop\":{\"x\":%.0f,\"y\":%.0f},"
           "\"rightBottom\":{\"x\":%.0f,\"y\":%.0f},\"leftBottom\":{\"x\":%.0f,\"y\":%.0f}}",
           q[0], q[1], q[2], q[3], q[4], q[5], q[6], q[7]);
  return js_new(env, json);
}

J(jstring, transformRotatePage)(JNIEnv *env, jobject self, jint degree) {
  int w, h, ow, oh;
  unsigned char *px = load(src, &w, &h), *r = px ? img_rotate(px, w, h, degree, &ow, &oh) : NULL;
  free(px);
  return new_source(env, work_jpg(r, ow, oh), loaded_page);
}

/* frame: {"leftTop":{"x","y"},..} or [{"x","y"} x4], leftTop, rightTop, rightBottom, leftBottom */
J(jstring, transformTransform)(JNIEnv *env, jobject self, jstring frame) {
  static const char *keys[4] = {"leftTop", "rightTop", "rightBottom", "leftBottom"};
  char *f = js_utf8(env, frame);
  double q[8];
  int ok = 1, w, h;
  for (int i = 0; i < 4 && ok; i++) {
    sqlite3_stmt *st = sql_prepare("SELECT coalesce(json_extract(?1, '$[' || ?2 || '].x'), json_extract(?1, '$.' || ?3 || '.x')),"
                                   " coalesce(json_extract(?1, '$[' || ?2 || '].y'), json_extract(?1, '$.' || ?3 || '.y'))",
                                   "tit", f, (long long)i, keys[i]);
    ok = st && sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL &&
         sqlite3_column_type(st, 1) != SQLITE_NULL;
    if (ok) q[2 * i] = sqlite3_column_double(st, 0), q[2 * i + 1] = sqlite3_column_double(st, 1);
    sqlite3_finalize(st);
  }
  free(f);
  unsigned char *px = ok ? load(src, &w, &h) : NULL, *out = NULL;
  if (!px) return js_new(env, "");
  double ow = fmax(hypot(q[2] - q[0], q[3] - q[1]), hypot(q[4] - q[6], q[5] - q[7]));
  double oh = fmax(hypot(q[6] - q[0], q[7] - q[1]), hypot(q[4] - q[2], q[5] - q[3]));
  if (ow < 2 || oh < 2) full_quad(w, h, q), ow = w, oh = h; /* no frame: the whole image */
  out = img_warp(px, w, h, q, (int)(ow + .5), (int)(oh + .5));
  free(px);
  set(&crop, work_jpg(out, (int)(ow + .5), (int)(oh + .5)));
  set(&emph, NULL);
  return abs_path(env, crop);
}

J(void, transformUndo)(JNIEnv *env, jobject self) {
  set(&crop, NULL), set(&emph, NULL);
}

J(jstring, emphasisPreview)(JNIEnv *env, jobject self) {
  int w, h, tw, th;
  unsigned char *px = load(crop ? crop : src, &w, &h), *t = px ? img_fit(px, w, h, 240, &tw, &th) : NULL;
  char *thumb[5] = {0}, *json;
  for (int a = 0; a < 5 && t; a++) {
    unsigned char *c = malloc((size_t)tw * th * 3);
    char *rel = c ? (memcpy(c, t, (size_t)tw * th * 3), enhance(c, tw, th, a), work_jpg(c, tw, th)) : NULL;
    thumb[a] = rel ? ps_path(rel) : NULL;
    free(rel);
  }
  json = sql_text("{}", "SELECT json_object('none', ?, 'sharpen', ?, 'highlight', ?, 'gray', ?, 'blackwhite', ?)",
                  "ttttt", thumb[0] ? thumb[0] : "", thumb[1] ? thumb[1] : "", thumb[2] ? thumb[2] : "",
                  thumb[3] ? thumb[3] : "", thumb[4] ? thumb[4] : "");
  jstring r = js_new(env, t ? json : "{}");
  for (int a = 0; a < 5; a++) free(thumb[a]);
  free(px), free(t), free(json);
  return r;
}

J(jstring, emphasis)(JNIEnv *env, jobject self, jstring algorithm) {
  char *name = js_utf8(env, algorithm), *base = crop ? crop : src;
  int a = 4, w, h;
  while (a > 0 && strcmp(name, algos[a])) a--;
  free(name);
  set(&emph, NULL);
  if (a == 0) return abs_path(env, base);
  unsigned char *px = load(base, &w, &h);
  if (px) enhance(px, w, h, a);
  set(&emph, work_jpg(px, w, h));
  return abs_path(env, emph);
}

J(jstring, transformSavePage)(JNIEnv *env, jobject self) {
  const char *res = emph ? emph : crop ? crop : src;
  long long id = 0, book;
  char *rel, *old = NULL, *json;
  if (last_book && !sql_int(0, "SELECT count(*) FROM books WHERE id = ?", "i", last_book)) last_book = 0; /* deleted */
  book = prep_book ? prep_book : last_book;
  if (!res || (!loaded_page && book && !sql_int(0, "SELECT count(*) FROM books WHERE id = ?", "i", book)))
    return js_new(env, "{}");
  rel = ps_new_file("pages", "jpg");
  if (ps_copy_file(res, rel)) {
    if (loaded_page) {
      old = sql_text("", "SELECT image FROM pages WHERE id = ?", "i", loaded_page);
      sql_exec("UPDATE pages SET image = ? WHERE id = ?", "ti", rel, loaded_page);
      id = loaded_page;
    } else {
      if (!book) {
        sql_exec("INSERT INTO books(folder_id, title) VALUES(?, ?)", "it", prep_folder, prep_name ? prep_name : "");
        book = sqlite3_last_insert_rowid(ps_db);
      }
      last_book = book;
      sql_exec("INSERT INTO pages(book_id, idx, image) VALUES(?, (SELECT count(*) FROM pages WHERE book_id = ?), ?)",
               "iit", book, book, rel);
      id = sqlite3_last_insert_rowid(ps_db);
    }
  }
  if (old && *old) { char *o = ps_path(old); remove(o); free(o); }
  free(old), free(rel);
  set(&src, NULL), set(&crop, NULL), set(&emph, NULL), loaded_page = 0;
  json = page_json(id);
  jstring r = js_new(env, json);
  free(json);
  return r;
}
