/* pslib: a book's exports (PSLIB.md, "Exports"), files in export/ named after its title: a PDF with the page
 * JPEGs embedded as they are, one JPEG with the title above the pages, an RTF .doc with the title, images, notes. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stb_image.h>
#include "pslib.h"

#define J(type, name) JNIEXPORT type JNICALL Java_com_valdanix_ps2_PSDb_##name

typedef struct { unsigned char *jpg; long n; int w, h, comp; char *note; } page_t;

typedef struct {
  int n;
  page_t *p;
  char *title, *path; /* path: export/<title>.<ext>, absolute */
} book_t;

/* the book's pages in order (JPEG bytes, size, note); n is 0 for an unknown or empty book */
static book_t open_book(long long id, const char *ext) {
  book_t b = {0};
  sqlite3_stmt *st = sql_prepare("SELECT image, note FROM pages WHERE book_id = ? ORDER BY idx", "i", id);
  while (st && sqlite3_step(st) == SQLITE_ROW) {
    page_t p = {0};
    int o;
    char *img = ps_path((const char *)sqlite3_column_text(st, 0));
    p.jpg = file_bytes(img, &p.n);
    free(img);
    if (!p.jpg || !jpeg_info(p.jpg, p.n, &p.w, &p.h, &p.comp, &o) || !p.w || !p.h) { free(p.jpg); continue; }
    p.note = strdup((const char *)sqlite3_column_text(st, 1));
    b.p = realloc(b.p, (b.n + 1) * sizeof *b.p);
    b.p[b.n++] = p;
  }
  sqlite3_finalize(st);
  b.title = sql_text("", "SELECT title FROM books WHERE id = ?", "i", id);
  char *rel = malloc(strlen(b.title) + 40);
  if (*b.title) sprintf(rel, "export/%s.%s", b.title, ext);
  else sprintf(rel, "export/%lld.%s", id, ext);
  for (char *c = rel + 7; *c; c++) if (*c == '/') *c = '_';
  b.path = ps_path(rel);
  free(rel);
  return b;
}

/* the path of the file written (ok), else "" and no file; frees the book */
static jstring close_book(JNIEnv *env, book_t *b, int ok) {
  if (!ok) remove(b->path);
  jstring r = js_new(env, ok ? b->path : "");
  for (int i = 0; i < b->n; i++) free(b->p[i].jpg), free(b->p[i].note);
  free(b->p), free(b->title), free(b->path);
  return r;
}

J(jstring, exportBookToPdf)(JNIEnv *env, jobject self, jlong id) {
  book_t b = open_book(id, "pdf");
  FILE *f = b.n ? fopen(b.path, "wb") : NULL;
  long *off = malloc((3 * b.n + 3) * sizeof(long)), x;
  int ok = f != NULL;
  if (f) {
    fputs("%PDF-1.4\n%\xE2\xE3\xCF\xD3\n", f);
    off[1] = ftell(f), fputs("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n", f);
    off[2] = ftell(f), fprintf(f, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", b.n);
    for (int i = 0; i < b.n; i++) fprintf(f, " %d 0 R", 3 + 3 * i);
    fputs(" ] >>\nendobj\n", f);
    for (int i = 0; i < b.n; i++) { /* a page 595 pt (A4) wide: the page object, its content, its image */
      page_t *p = b.p + i;
      int o = 3 + 3 * i;
      char cs[100];
      double ph = 595.0 * p->h / p->w;
      snprintf(cs, sizeof cs, "q 595 0 0 %.2f 0 0 cm /Im0 Do Q", ph);
      off[o] = ftell(f);
      fprintf(f, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 %.2f] /Resources << /XObject << /Im0 %d 0 R >> >>"
              " /Contents %d 0 R >>\nendobj\n", o, ph, o + 2, o + 1);
      off[o + 1] = ftell(f);
      fprintf(f, "%d 0 obj\n<< /Length %d >>\nstream\n%s\nendstream\nendobj\n", o + 1, (int)strlen(cs), cs);
      off[o + 2] = ftell(f);
      fprintf(f, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /%s /BitsPerComponent 8"
              " /Filter /DCTDecode /Length %ld >>\nstream\n", o + 2, p->w, p->h,
              p->comp == 1 ? "DeviceGray" : p->comp == 4 ? "DeviceCMYK" : "DeviceRGB", p->n);
      fwrite(p->jpg, 1, p->n, f);
      fputs("\nendstream\nendobj\n", f);
    }
    x = ftell(f);
    fprintf(f, "xref\n0 %d\n0000000000 65535 f \n", 3 * b.n + 3);
    for (int i = 1; i < 3 * b.n + 3; i++) fprintf(f, "%010ld 00000 n \n", off[i]);
    fprintf(f, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", 3 * b.n + 3, x);
    ok = !ferror(f) & !fclose(f);
  }
  free(off);
  return close_book(env, &b, ok);
}

/* the text's width at size px, drawn in black from x, baseline y onto a white W x H image when px is set */
static double draw_text(unsigned char *px, int W, int H, const char *s, double size, double x, int y) {
  float sc = stbtt_ScaleForPixelHeight(&ps_font, size);
  double x0 = x;
  for (const unsigned char *p = (const unsigned char *)s; *p;) {
    unsigned c = utf8_next(&p), next;
    const unsigned char *q = p;
    int adv, lsb, bw, bh, xo, yo;
    unsigned char *bm = px ? stbtt_GetCodepointBitmap(&ps_font, sc, sc, c, &bw, &bh, &xo, &yo) : NULL;
    for (int j = 0; bm && j < bh; j++)
      for (int i = 0; i < bw; i++) {
        int X = (int)x + xo + i, Y = y + yo + j;
        if (X >= 0 && X < W && Y >= 0 && Y < H)
          for (int k = 0; k < 3; k++) px[(Y * W + X) * 3 + k] = px[(Y * W + X) * 3 + k] * (255 - bm[j * bw + i]) / 255;
      }
    if (bm) stbtt_FreeBitmap(bm, NULL);
    stbtt_GetCodepointHMetrics(&ps_font, c, &adv, &lsb);
    next = *q ? utf8_next(&q) : 0;
    x += sc * (adv + (next ? stbtt_GetCodepointKernAdvance(&ps_font, c, next) : 0));
  }
  return x - x0;
}

J(jstring, exportBookToImage)(JNIEnv *env, jobject self, jlong id) {
  book_t b = open_book(id, "jpg");
  int W = 0, H, band, y, ok = 0, i;
  double sum = 0, size;
  for (i = 0; i < b.n; i++) W = b.p[i].w > W ? b.p[i].w : W, sum += (double)b.p[i].h / b.p[i].w;
  if (W > 1600) W = 1600;
  if (W * (sum + .125) > 60000) W = (int)(60000 / (sum + .125)); /* within a JPEG's 65535 rows */
  size = W / 16.0, band = (int)(2 * size);
  for (i = 0, H = band; i < b.n; i++) H += (int)((double)W * b.p[i].h / b.p[i].w + .5);
  unsigned char *px = b.n && W > 0 ? malloc((size_t)W * H * 3) : NULL;
  if (px) {
    memset(px, 255, (size_t)W * H * 3);
    if (ps_font_ok) { /* the title centred in the band, narrowed to fit */
      int asc, desc, gap;
      double tw = draw_text(NULL, W, H, b.title, size, 0, 0);
      if (tw > W - size) size *= (W - size) / tw, tw = W - size;
      stbtt_GetFontVMetrics(&ps_font, &asc, &desc, &gap);
      float sc = stbtt_ScaleForPixelHeight(&ps_font, size);
      draw_text(px, W, H, b.title, size, (W - tw) / 2, (int)(band / 2 + (asc + desc) * sc / 2));
    }
    for (i = 0, y = band, ok = 1; i < b.n && ok; i++) {
      int w, h, c, ph = (int)((double)W * b.p[i].h / b.p[i].w + .5);
      double q[8];
      unsigned char *pg = stbi_load_from_memory(b.p[i].jpg, (int)b.p[i].n, &w, &h, &c, 3), *s;
      q[0] = q[1] = q[3] = q[6] = 0, q[2] = q[4] = w, q[5] = q[7] = h;
      s = pg ? img_warp(pg, w, h, q, W, ph) : NULL;
      if ((ok = s != NULL)) memcpy(px + (size_t)y * W * 3, s, (size_t)W * ph * 3);
      y += ph;
      free(pg), free(s);
    }
    ok = ok && img_save_jpg(b.path, px, W, H);
    free(px);
  }
  return close_book(env, &b, ok);
}

/* text as RTF: its specials escaped, lines broken, other than ASCII as {\uN?} (UTF-16, signed; grouped, so that
 * a reader that skips more than the "?" after it loses nothing) */
static void rtf_text(FILE *f, const char *s) {
  for (const unsigned char *p = (const unsigned char *)s; *p;) {
    unsigned c = utf8_next(&p);
    if (c == '\\' || c == '{' || c == '}') fprintf(f, "\\%c", c);
    else if (c == '\n') fputs("\\line ", f);
    else if (c < 0x80) fputc(c, f);
    else if (c < 0x10000) fprintf(f, "{\\u%d?}", (short)c);
    else c -= 0x10000, fprintf(f, "{\\u%d?\\u%d?}", (short)(0xD800 + (c >> 10)), (short)(0xDC00 + (c & 0x3FF)));
  }
}

J(jstring, exportBookToDoc)(JNIEnv *env, jobject self, jlong id) {
  book_t b = open_book(id, "doc");
  FILE *f = b.n ? fopen(b.path, "wb") : NULL;
  int ok = f != NULL;
  if (f) {
    fputs("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\n{\\pard\\qc\\b\\fs36 ", f);
    rtf_text(f, b.title);
    fputs("\\par}\n", f);
    for (int i = 0; i < b.n; i++) { /* each image at most 6.25 in (9000 twips) wide */
      page_t *p = b.p + i;
      double k = p->w * 15 > 9000 ? 9000.0 / (p->w * 15) : 1;
      fprintf(f, "{\\pard\\qc{\\pict\\jpegblip\\picw%d\\pich%d\\picwgoal%d\\pichgoal%d\n", p->w, p->h,
              (int)(p->w * 15 * k), (int)(p->h * 15 * k));
      for (long j = 0; j < p->n; j++) fprintf(f, j % 64 == 63 ? "%02x\n" : "%02x", p->jpg[j]);
      fputs("}\\par}\n{\\pard ", f);
      rtf_text(f, p->note);
      fputs("\\par}\n", f);
    }
    fputs("}\n", f);
    ok = !ferror(f) & !fclose(f);
  }
  return close_book(env, &b, ok);
}
