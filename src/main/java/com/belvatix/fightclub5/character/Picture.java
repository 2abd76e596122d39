package com.belvatix.fightclub5.character;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.belvatix.fightclub5.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;

/**
 * An image held by a character (Stats.resources), an item (Item.identity) or a note (Note.entries).
 * The bitmap is stored in the app files as "saveImage" + id + ".png" and loaded back on demand.
 */
public class Picture implements Serializable {
    /** Not serialized: the saved state of an editor keeps the id, and getBitmap loads the file. */
    public transient Bitmap bitmap = null;
    /** Id of the stored file; 0 = not assigned yet. */
    public int id = 0;
    /** The bitmap differs from the stored file and must be written on the next save. */
    public boolean dirty = false;
    /** The bitmap is new or in use, so the next save keeps it in memory. */
    public boolean isNew = false;
    /** File the bitmap was last loaded from; null once a new bitmap replaces it. */
    public String path = null;

    public Picture() {
    }

    public Picture(Picture other) {
        bitmap = other.getBitmap();
        id = other.id;
        dirty = other.dirty;
        isNew = other.isNew;
        path = other.path;
    }

    public boolean hasImage() {
        return bitmap != null || id > 0;
    }

    /** Loads the stored file when the bitmap is not in memory. */
    public Bitmap getBitmap() {
        if (bitmap == null && id > 0)
            loadScaled(0, 0);
        return bitmap;
    }

    /**
     * Loads the stored file, subsampled by powers of two while it stays at least width x height
     * (0 = no limit on that side).
     */
    public Bitmap loadScaled(int width, int height) {
        try {
            Context context = AppManager.getContext();
            File file = new File(context.getFilesDir(), "saveImage" + id + ".png");
            if (!file.exists())
                return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int sampleSize = 1;
            while ((width > 0 || height > 0)
                    && (width <= 0 || options.outWidth / (sampleSize * 2) >= width)
                    && (height <= 0 || options.outHeight / (sampleSize * 2) >= height))
                sampleSize *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            path = file.getPath();
            isNew = true;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /** Drops the bitmap from memory; the stored file stays until the id is released. */
    public void clear() {
        bitmap = null;
    }

    public String toXml() {
        return toXml(false);
    }

    /** With withData the bitmap is embedded as base64, as CharacterLoader reads it back. */
    public String toXml(boolean withData) {
        if (!hasImage())
            return "";
        StringBuilder sb = new StringBuilder("<imageData>");
        sb.append("<uid>").append(id).append("</uid>");
        if (withData && getBitmap() != null)
            sb.append("<encoded>").append(encodeBase64(bitmap)).append("</encoded>");
        return sb.append("</imageData>").toString();
    }

    public static Bitmap decode(String base64) {
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
