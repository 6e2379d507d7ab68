/*
 * Publishes a file from the app's own storage to the shared media collections on Android 10 (Q)
 * and later. The file's extension sets the MIME type, and the MIME type picks both the images or
 * video collection and the Pictures or Movies folder. A row is inserted as pending, the bytes are
 * streamed into it, and only then is the pending flag cleared, so the gallery never lists a
 * half-written item. On any failure after the insert, the row is deleted again.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Puts a photo or video the app saved in its own folder into the system gallery.
 */
public class MediaStoreUtil {

    /**
     * From Android Q on, copies the file into MediaStore's images or video collection (chosen by
     * its extension), under Pictures/ or Movies/ and a folder named like the file's own folder.
     * Returns false when the file is missing or the copy fails; below Q, where callers send the
     * scan broadcast instead, it returns false too.
     */
    public static boolean insertToGallery(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || file == null || !file.isFile()) {
            return false;
        }
        String mime = mimeTypeOf(file.getName());
        boolean video = mime.startsWith("video/");
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The parent folder's name is reused as a subfolder, so a file such as REC/a.mp4 lands in
        // Movies/REC and a file such as PIC/b.jpg lands in Pictures/PIC.
        String folder = (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                + File.separator + file.getParentFile().getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        // A pending row is hidden from other apps until the copy below finishes and the flag is
        // reset to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(collection, values);
            if (uri == null) {
                return false;
            }
            // The try-with-resources closes both streams before IS_PENDING is cleared, so the item
            // is complete by the time it becomes visible.
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Without this delete, a row inserted before the failure would stay behind as an empty
            // pending entry.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return false;
        }
    }

    /**
     * Matching is done on the lower-cased end of the name, so .MP4 counts as mp4. Any other
     * extension, .jpeg included, falls back to image/jpeg, so only the three listed video types go
     * to the video collection.
     */
    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        if (lower.endsWith(".png")) return "image/png";
        return "image/jpeg";
    }
}
