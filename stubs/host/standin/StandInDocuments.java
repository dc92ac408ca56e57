// Stands in for the phone's documents provider behind the system file picker: the files a person
// picks (name, type, bytes) as content:// Uris, which the module reads through its ContentResolver
// (display name, type, size, content), as it would the picker's results on a device.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class StandInDocuments extends ContentProvider {
    private static final String AUTHORITY = "standin.documents";
    private static final List<Object[]> FILES = new ArrayList<>(); // {name, mime, File}

    /** A file on the phone that the picker can return; its Uri to hand to WhatsAppHost.pickFiles. */
    public static Uri add(String name, String mime, byte[] bytes) throws IOException {
        // Registered again on each call: Robolectric forgets providers between tests.
        Robolectric.setupContentProvider(StandInDocuments.class, AUTHORITY);
        File file = File.createTempFile("picked", null);
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        FILES.add(new Object[]{name, mime, file});
        return Uri.parse("content://" + AUTHORITY + "/document/" + (FILES.size() - 1));
    }

    private static Object[] file(Uri uri) {
        return FILES.get(Integer.parseInt(uri.getLastPathSegment()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Object[] f = file(uri);
        // Selection, its arguments and the sort order are ignored, and any column other than
        // display name and size comes back null in this stub, whereas a device's documents
        // provider also fills columns such as the document's MIME type.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = f[0];
            if (columns[i].equals(OpenableColumns.SIZE)) row[i] = ((File) f[2]).length();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return (String) file(uri)[1];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open((File) file(uri)[2], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
