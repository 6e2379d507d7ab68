/*
 * Wraps java.io.File calls for the app's media folders, returning false instead of throwing. It
 * also builds a video thumbnail: jcodec decodes the first frame, which is converted to RGB,
 * cropped, scaled and saved as a JPEG beside the video.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.renberio.camtechfpv.lxCtrlView.lxMvView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * File helpers for the app's media folders.
 */
public class FileUtils {
    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        // Directories and missing paths give false, because isFile must hold before delete is
        // tried.
        return file.isFile() && file.delete();
    }

    public static int copyAsset(Context context, String assetName, String dstPath) {
        return lxMvView.copyAsset(context, assetName, dstPath);
    }

    /** The app's own folder of that name in its external files directory, e.g. "WiFi UAV PIC". */
    public static String getAppDir(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name).getAbsolutePath();
    }

    public static String getMediaDir(Context context, String name) {
        return getAppDir(context, name);
    }

    public static boolean makeDirs(String path) {
        File dir = new File(path);
        // True when the folder already exists or was just made, so repeated calls keep returning
        // true.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Writes the video's first frame as a JPEG next to it, named like the recorder's thumbnail
     * (video path + ".pic"), with the shorter side 480 px. Returns false when the video cannot be
     * decoded.
     */
    public static boolean createVideoThumbnail(String videoPath) {
        try {
            Picture frame = FrameGrab.getFrameFromFile(new File(videoPath), 0);
            if (frame == null) return false;
            // The conversion fills a picture of the full coded size; the crop window is cut out
            // below.
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int w = frame.getCroppedWidth(), h = frame.getCroppedHeight();
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // jcodec keeps samples as value - 128.
                    int i = ((y + frame.getStartY()) * frame.getWidth() + x + frame.getStartX()) * 3;
                    pixels[y * w + x] = 0xff000000 | ((data[i] + 128) << 16) | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
                }
            }
            // The scale sets the shorter side to 480 and keeps the aspect: a 1280x720 crop gives k
            // 0.667 and an 853x480 thumbnail. Smaller videos are scaled up.
            float k = 480f / Math.min(w, h);
            Bitmap thumb = Bitmap.createScaledBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888),
                    Math.round(w * k), Math.round(h * k), true);
            FileOutputStream out = new FileOutputStream(videoPath + ".pic");
            try {
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closing in finally releases the file even when compress throws.
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
