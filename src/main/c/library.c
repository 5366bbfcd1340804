/* pslib library: folders, books, pages, tags, files and rating, kept in ps.db and pages/ under the root. */
#include "pslib.h"
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_valdanix_ps2_PSDb_##name
#define FOLDER_J "json_object('id', id, 'parentId', parent_id, 'name', name)"
#define BOOK_J "json_object('id', id, 'folderId', folder_id, 'title', title, " \
    "'pageCount', (SELECT count(*) FROM pages p WHERE p.book_id = books.id), " \
    "'cover', coalesce((SELECT ps_path(image) FROM pages p WHERE p.book_id = books.id ORDER BY idx LIMIT 1), ''))"
#define PAGE_J "json_object('id', id, 'bookId', book_id, 'index', idx, 'image', ps_path(image), 'note', note)"
#define TAG_J "json_object('id', id, 'title', title)"
/* the folder ?1 and every folder beneath it */
#define SUB "WITH RECURSIVE sub(id) AS (SELECT id FROM folders WHERE id = ?1 " \
    "UNION SELECT f.id FROM folders f JOIN sub ON f.parent_id = sub.id) "
#define IN_SUB "(SELECT id FROM books WHERE folder_id IN sub)"

/* hands s to Java and frees it */
static jstring ret(JNIEnv *env, char *s) {
    jstring r = js_new(env, s);
    free(s);
    return r;
}

static char *folder_json(long long id) { return sql_text("{}", "SELECT " FOLDER_J " FROM folders WHERE id = ?", "i", id); }
char *book_json(long long id) { return sql_text("{}", "SELECT " BOOK_J " FROM books WHERE id = ?", "i", id); }
char *page_json(long long id) { return sql_text("{}", "SELECT " PAGE_J " FROM pages WHERE id = ?", "i", id); }

static char *books_json(long long folder) {
    return sql_text("[]", "SELECT json_group_array(json(j)) FROM (SELECT " BOOK_J " j FROM books WHERE folder_id = ? ORDER BY id)", "i", folder);
}

static int folder_ok(long long id) { return id == 0 || sql_int(0, "SELECT 1 FROM folders WHERE id = ?", "i", id); }

/* deletes the image file of each page that the query (one id parameter) selects */
static void unlink_images(const char *sql, long long id) {
    sqlite3_stmt *st = sql_prepare(sql, "i", id);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        char *p = ps_path((const char *) sqlite3_column_text(st, 0));
        unlink(p);
        free(p);
    }
    sqlite3_finalize(st);
}

/* copies an image into pages/ as JPEG (re-encoding what is no JPEG): its relative path, or NULL */
static char *import_image(const char *src) {
    if (!*src) return NULL;
    char *rel = ps_new_file("pages", "jpg"), *p = ps_path(src), *d = ps_path(rel);
    unsigned char head[2] = {0};
    FILE *f = fopen(p, "rb");
    if (f) { fread(head, 1, 2, f); fclose(f); }
    int ok = 0, w, h;
    if (head[0] == 0xFF && head[1] == 0xD8) ok = ps_copy_file(p, d);
    else if (f) {
        unsigned char *px = img_load(p, &w, &h);
        ok = px && img_save_jpg(d, px, w, h);
        free(px);
    }
    if (!ok) { unlink(d); free(rel); rel = NULL; }
    free(p);
    free(d);
    return rel;
}

/* writes src turned by degree to dest; nonzero on success */
static int rotate_to(const char *src, int degree, const char *dest) {
    int w, h, ow, oh, ok = 0;
    unsigned char *px = img_load(src, &w, &h), *o;
    if (px) {
        o = img_rotate(px, w, h, degree, &ow, &oh);
        ok = img_save_jpg(dest, o, ow, oh);
        free(o);
        free(px);
    }
    return ok;
}

/* folders */

J(jstring, createFolder)(JNIEnv *env, jobject self, jlong parent, jstring name) {
    if (!folder_ok(parent)) return js_new(env, "{}");
    char *n = js_utf8(env, name);
    long long id = sql_int(0, "INSERT INTO folders(parent_id, name) VALUES(?, ?) RETURNING id", "it", (long long) parent, n);
    free(n);
    return ret(env, folder_json(id));
}

J(jstring, updateFolder)(JNIEnv *env, jobject self, jlong id, jstring name) {
    char *n = js_utf8(env, name);
    sql_exec("UPDATE folders SET name = ? WHERE id = ?", "ti", n, (long long) id);
    free(n);
    return ret(env, folder_json(id));
}

J(jstring, loadFolder)(JNIEnv *env, jobject self, jlong id) { return ret(env, folder_json(id)); }

J(jstring, loadFolders)(JNIEnv *env, jobject self, jlong parent) {
    return ret(env, sql_text("[]", "SELECT json_group_array(json(j)) FROM (SELECT " FOLDER_J " j FROM folders WHERE parent_id = ? ORDER BY id)", "i", (long long) parent));
}

J(void, deleteFolder)(JNIEnv *env, jobject self, jlong id) {
    unlink_images(SUB "SELECT image FROM pages WHERE book_id IN " IN_SUB, id);
    sql_exec(SUB "DELETE FROM pages WHERE book_id IN " IN_SUB, "i", (long long) id);
    sql_exec(SUB "DELETE FROM books WHERE folder_id IN sub", "i", (long long) id);
    sql_exec(SUB "DELETE FROM folders WHERE id IN sub", "i", (long long) id);
}

/* the folder id (0: the root) with its folders and books nested; *full tells whether it holds a book anywhere */
static char *tree(long long id, int exclude, int *full) {
    char *books = books_json(id), *self = id ? folder_json(id) : strdup("{\"id\":0,\"parentId\":0,\"name\":\"\"}");
    size_t len = 2;
    char *subs = strdup("[");
    *full = strcmp(books, "[]") != 0;
    sqlite3_stmt *st = sql_prepare("SELECT id FROM folders WHERE parent_id = ? ORDER BY id", "i", id);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        int f;
        char *t = tree(sqlite3_column_int64(st, 0), exclude, &f);
        *full |= f;
        if (f || !exclude) {
            subs = realloc(subs, len + strlen(t) + 1);
            sprintf(subs + len - 1, "%s%s", len > 2 ? "," : "", t);
            len = strlen(subs) + 1;
        }
        free(t);
    }
    sqlite3_finalize(st);
    strcat(subs = realloc(subs, len + 1), "]");
    char *r = sql_text("{}", "SELECT json_set(?, '$.folders', json(?), '$.books', json(?))", "ttt", self, subs, books);
    free(books);
    free(self);
    free(subs);
    return r;
}

J(jstring, getFolderTree)(JNIEnv *env, jobject self, jboolean excludeBlank) {
    int full;
    return ret(env, tree(0, excludeBlank, &full));
}

/* books */

J(jstring, createBook)(JNIEnv *env, jobject self, jlong folder, jstring title) {
    if (!folder_ok(folder)) return js_new(env, "{}");
    char *t = js_utf8(env, title);
    long long id = sql_int(0, "INSERT INTO books(folder_id, title) VALUES(?, ?) RETURNING id", "it", (long long) folder, t);
    free(t);
    return ret(env, book_json(id));
}

J(jstring, updateBook)(JNIEnv *env, jobject self, jlong id, jstring title) {
    char *t = js_utf8(env, title);
    sql_exec("UPDATE books SET title = ? WHERE id = ?", "ti", t, (long long) id);
    free(t);
    return ret(env, book_json(id));
}

J(jstring, loadBook)(JNIEnv *env, jobject self, jlong id) { return ret(env, book_json(id)); }

J(jstring, loadBooks)(JNIEnv *env, jobject self, jlong folder) { return ret(env, books_json(folder)); }

J(void, deleteBook)(JNIEnv *env, jobject self, jlong id) {
    unlink_images("SELECT image FROM pages WHERE book_id = ?", id);
    sql_exec("DELETE FROM pages WHERE book_id = ?", "i", (long long) id);
    sql_exec("DELETE FROM books WHERE id = ?", "i", (long long) id);
}

J(void, moveBook)(JNIEnv *env, jobject self, jlong id, jlong folder) {
    if (folder_ok(folder)) sql_exec("UPDATE books SET folder_id = ? WHERE id = ?", "ii", (long long) folder, (long long) id);
}

/* pages */

J(jstring, createPage)(JNIEnv *env, jobject self, jlong book, jstring attrs) {
    char *a = js_utf8(env, attrs), *src = sql_text("", "SELECT json_extract(?, '$.image')", "t", a), *img = NULL;
    long long id = 0;
    if (sql_int(0, "SELECT 1 FROM books WHERE id = ?", "i", (long long) book) && (img = import_image(src)))
        id = sql_int(0, "INSERT INTO pages(book_id, idx, image, note) VALUES(?1, (SELECT count(*) FROM pages WHERE book_id = ?1), ?2, "
            "coalesce(json_extract(?3, '$.note'), '')) RETURNING id", "itt", (long long) book, img, a);
    free(a);
    free(src);
    free(img);
    return ret(env, page_json(id));
}

J(jstring, updatePage)(JNIEnv *env, jobject self, jlong id, jstring attrs) {
    char *a = js_utf8(env, attrs), *src = sql_text("", "SELECT json_extract(?, '$.image')", "t", a);
    char *old = sql_text("", "SELECT image FROM pages WHERE id = ?", "i", (long long) id), *img;
    if (*old) {
        sql_exec("UPDATE pages SET note = coalesce(json_extract(?, '$.note'), note) WHERE id = ?", "ti", a, (long long) id);
        if (*src && (img = import_image(src))) {
            sql_exec("UPDATE pages SET image = ? WHERE id = ?", "ti", img, (long long) id);
            char *p = ps_path(old);
            unlink(p);
            free(p);
            free(img);
        }
    }
    free(a);
    free(src);
    free(old);
    return ret(env, page_json(id));
}

J(jstring, updatePageNote)(JNIEnv *env, jobject self, jlong id, jstring note) {
    char *n = js_utf8(env, note);
    sql_exec("UPDATE pages SET note = ? WHERE id = ?", "ti", n, (long long) id);
    free(n);
    return ret(env, page_json(id));
}

J(jstring, loadPage)(JNIEnv *env, jobject self, jlong id) { return ret(env, page_json(id)); }

J(jstring, loadPages)(JNIEnv *env, jobject self, jlong book) {
    return ret(env, sql_text("[]", "SELECT json_group_array(json(j)) FROM (SELECT " PAGE_J " j FROM pages WHERE book_id = ? ORDER BY idx)", "i", (long long) book));
}

/* takes page id out of its book's order: the later pages move up one index */
static void close_gap(long long id) {
    sql_exec("UPDATE pages SET idx = idx - 1 WHERE book_id = (SELECT book_id FROM pages WHERE id = ?1) "
        "AND idx > (SELECT idx FROM pages WHERE id = ?1)", "i", id);
}

J(void, deletePage)(JNIEnv *env, jobject self, jlong id) {
    unlink_images("SELECT image FROM pages WHERE id = ?", id);
    close_gap(id);
    sql_exec("DELETE FROM pages WHERE id = ?", "i", (long long) id);
}

J(void, movePage)(JNIEnv *env, jobject self, jlong id, jlong book, jboolean up) {
    long long idx = sql_int(-1, "SELECT idx FROM pages WHERE id = ? AND book_id = ?", "ii", (long long) id, (long long) book);
    long long to = up ? idx - 1 : idx + 1;
    long long other = sql_int(0, "SELECT id FROM pages WHERE book_id = ? AND idx = ?", "ii", (long long) book, to);
    if (idx < 0 || !other) return;
    sql_exec("UPDATE pages SET idx = ? WHERE id = ?", "ii", idx, other);
    sql_exec("UPDATE pages SET idx = ? WHERE id = ?", "ii", to, (long long) id);
}

J(void, movePageToBookTail)(JNIEnv *env, jobject self, jlong id, jlong book) {
    if (!sql_int(0, "SELECT 1 FROM books WHERE id = ?", "i", (long long) book)) return;
    close_gap(id);
    sql_exec("UPDATE pages SET book_id = ?1, idx = (SELECT count(*) FROM pages WHERE book_id = ?1 AND id <> ?2) WHERE id = ?2",
        "ii", (long long) book, (long long) id);
}

J(jstring, rotatePage)(JNIEnv *env, jobject self, jlong id, jint degree) {
    char *img = sql_text("", "SELECT image FROM pages WHERE id = ?", "i", (long long) id);
    if (*img && degree % 360) rotate_to(img, degree, img);
    free(img);
    return ret(env, page_json(id));
}

/* tags */

J(jstring, createTag)(JNIEnv *env, jobject self, jstring title) {
    char *t = js_utf8(env, title);
    long long id = sql_int(0, "INSERT INTO tags(title) VALUES(?) RETURNING id", "t", t);
    free(t);
    return ret(env, sql_text("{}", "SELECT " TAG_J " FROM tags WHERE id = ?", "i", id));
}

J(jstring, loadTags)(JNIEnv *env, jobject self) {
    return ret(env, sql_text("[]", "SELECT json_group_array(json(j)) FROM (SELECT " TAG_J " j FROM tags ORDER BY id)", ""));
}

J(void, updateTag)(JNIEnv *env, jobject self, jlong id, jstring title) {
    char *t = js_utf8(env, title);
    sql_exec("UPDATE tags SET title = ? WHERE id = ?", "ti", t, (long long) id);
    free(t);
}

J(void, deleteTag)(JNIEnv *env, jobject self, jlong id) { sql_exec("DELETE FROM tags WHERE id = ?", "i", (long long) id); }

/* files */

J(jboolean, fileExists)(JNIEnv *env, jobject self, jstring path) {
    char *s = js_utf8(env, path), *p = ps_path(s);
    jboolean r = *s && access(p, F_OK) == 0;
    free(s);
    free(p);
    return r;
}

J(jstring, getFile)(JNIEnv *env, jobject self, jstring path) {
    char *s = js_utf8(env, path), *p = ps_path(s), *slash = strrchr(p, '/');
    struct stat sb;
    int ok = *s && stat(p, &sb) == 0;
    char *r = sql_text("{}", "SELECT json_object('path', ?, 'name', ?, 'size', ?, 'exists', json(?))", "ttit",
        p, slash ? slash + 1 : p, ok ? (long long) sb.st_size : 0LL, ok ? "true" : "false");
    free(s);
    free(p);
    return ret(env, r);
}

J(void, deleteFile)(JNIEnv *env, jobject self, jstring path) {
    char *s = js_utf8(env, path), *p = ps_path(s);
    if (*s) unlink(p);
    free(s);
    free(p);
}

J(jstring, rotateFile)(JNIEnv *env, jobject self, jstring path, jint degree, jstring dest) {
    char *s = js_utf8(env, path), *d = js_utf8(env, dest);
    int ok = *s && *d && rotate_to(s, degree, d);
    free(s);
    if (!ok) *d = 0;
    return ret(env, d);
}

J(void, fileOptimize)(JNIEnv *env, jobject self) {
    const char *dirs[] = {"pages", "work"};
    for (int i = 0; i < 2; i++) {
        char *dir = ps_path(dirs[i]), rel[1024];
        DIR *d = opendir(dir);
        struct dirent *e;
        while (d && (e = readdir(d))) {
            snprintf(rel, sizeof rel, "%s/%s", dirs[i], e->d_name);
            if (e->d_name[0] == '.' || sql_int(0, "SELECT 1 FROM pages WHERE image = ?", "t", rel)) continue;
            char *p = ps_path(rel);
            unlink(p);
            free(p);
        }
        if (d) closedir(d);
        free(dir);
    }
    sql_exec("VACUUM", "");
}

/* rating */

J(jboolean, checkCanRating)(JNIEnv *env, jobject self) {
    return !sql_int(0, "SELECT 1 FROM config WHERE k = 'rated' AND v = '1'", "");
}

J(void, markRating)(JNIEnv *env, jobject self) {
    sql_exec("INSERT OR REPLACE INTO config(k, v) VALUES('rated', '1')", "");
    Java_com_valdanix_ps2_PSDb_configSave(env, self);
}
