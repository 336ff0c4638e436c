/*
 * Tests FileUtils under Robolectric. It covers writing a message or an exception into a file under
 * external storage and reading image details through a MediaStore images provider kept in memory.
 * It also covers the helpers that judge names, extensions and file names from a path string.
 */
package so.partner.lib.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writeMessageToFileLeavesStackFile() throws Exception {
        // The folder on external storage named after the package.
        File folder = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        FileUtils.writeMessageToFile(context, "");
        // The folder exists after the call, since listFiles would otherwise return null, but it
        // holds no file for an empty message.
        assertEquals(0, folder.listFiles().length);

        // An exception is written as its stack trace to one file ending in .stack.
        FileUtils.writeMessageToFile(context, new IllegalStateException("boom"));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".stack"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("IllegalStateException: boom"));
    }

    @Test
    public void readsImagesFromMediaStore() {
        // Registered under the media authority, so the MediaStore URIs FileUtils queries reach
        // this provider.
        Robolectric.buildContentProvider(MediaStoreImages.class).create("media");

        ArrayList<FileUtils.ImageInfo> images = FileUtils.getAllImages(context);
        assertEquals(2, images.size());
        // b.png, with the larger datetaken and date_added, comes first.
        FileUtils.ImageInfo newest = images.get(0);
        assertEquals("b.png", newest.getName());
        assertEquals("/sdcard/DCIM/b.png", newest.getPath());
        assertEquals("image/png", newest.getMimeType());
        assertEquals(2000, newest.getDateToken());
        assertEquals(20, newest.getDateAdded());
        assertEquals(21, newest.getDateModified());
        assertEquals(200, newest.getSize());
        assertEquals(800, newest.getWidth());
        assertEquals(600, newest.getHeight());
        assertEquals("a.jpg", images.get(1).getName());

        // Looked up by file path; an unknown path gives null.
        assertEquals(640, FileUtils.getImageInfo(context, "/sdcard/DCIM/a.jpg").getWidth());
        assertNull(FileUtils.getImageInfo(context, "/sdcard/DCIM/none.jpg"));
        // Content URI of row 2; the provider maps its last segment to _id.
        Uri b = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 2);
        assertEquals("b.png", FileUtils.getImageInfo(context, b).getName());
        assertEquals("/sdcard/DCIM/b.png", FileUtils.getPathFromUri(context, b));
    }

    @Test
    public void namesAndExtensions() {
        assertTrue(FileUtils.isImage("photo.JPG"));
        assertTrue(FileUtils.isImage(new File("dir/b.png")));
        assertFalse(FileUtils.isImage("notes.txt"));
        // Only the text after the last dot counts, so tar is no image.
        assertFalse(FileUtils.isImage("jpg.tar"));
        // Without a dot the whole name is returned, lowercased.
        assertEquals("readme", FileUtils.getExtension("README"));
        // Only the last extension of a.tar.gz.
        assertEquals("gz", FileUtils.getExtension("a.tar.gz"));
        assertEquals("c.png", FileUtils.getFileName("a/b/c.png"));
        // A name without a slash is returned unchanged.
        assertEquals("c.png", FileUtils.getFileName("c.png"));
    }

    /** MediaStore's images as a provider over an in-memory table with MediaStore's column names. */
    public static class MediaStoreImages extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives as long as the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, mime_type TEXT,"
                    + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER, width INTEGER, height INTEGER)");
            // Two rows with distinct values in every column, so each getter can be matched.
            db.execSQL("INSERT INTO images VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{1, "a.jpg", "/sdcard/DCIM/a.jpg", "image/jpeg", 1000, 10, 11, 100, 640, 480});
            db.execSQL("INSERT INTO images VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{2, "b.png", "/sdcard/DCIM/b.png", "image/png", 2000, 20, 21, 200, 800, 600});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The images collection URI keeps the caller's selection; any other URI is read as a
            // single row whose last segment is its _id, replacing the selection.
            if (!uri.equals(Media.EXTERNAL_CONTENT_URI)) {
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
            }
            // The caller's projection and sort order are passed through, so FileUtils's own
            // ordering is what gets tested.
            return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: type, insert, delete and update do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
