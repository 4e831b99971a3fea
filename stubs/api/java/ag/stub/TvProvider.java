// Stand-in for the TV's own system TV provider (android.media.tv; the device's part, NOT the app's): keeps the
// channels, preview programs and watch-next programs an app writes through the ContentResolver in an in-memory
// SQLite database, one table per kind, with the columns the app writes; channel logos are taken and dropped.
package ag.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Table of a URI (channel, preview_program, watch_next_program), made on first use. */
    private String table(Uri uri) {
        String t = uri.getPathSegments().get(0);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return t;
    }

    private String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? "_id=" + ContentUris.parseId(uri) : selection;
    }

    /** Adds the columns a write names that the table lacks (read from the schema: a cached SELECT * keeps its old columns). */
    private void columns(String t, ContentValues v) {
        for (String k : v.keySet())
            try (Cursor c = db.rawQuery("SELECT name FROM pragma_table_info(?) WHERE name = ?", new String[]{t, k})) {
                if (!c.moveToFirst()) db.execSQL("ALTER TABLE " + t + " ADD COLUMN " + k);
            }
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        String t = table(uri);
        columns(t, v);
        return ContentUris.withAppendedId(uri, db.insert(t, null, v));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues v, String selection, String[] args) {
        String t = table(uri);
        columns(t, v);
        return db.update(t, v, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A channel logo: written to a scratch file and not kept. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File f = File.createTempFile("tv-logo", ".png");
            f.deleteOnExit();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
