package net.torbetec.toybox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** PNG work for creator artwork: scaling, Imaginarium composition and the size check. */
final class OfflineCreatorImages {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private OfflineCreatorImages() {
    }

    /** Scales the image to exactly width x height and returns it as PNG. */
    static byte[] resize(byte[] image, int width, int height) throws IOException {
        Bitmap source = decode(image);
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
            try {
                return png(scaled);
            } finally {
                if (scaled != source) scaled.recycle();
            }
        } finally {
            source.recycle();
        }
    }

    /**
     * Draws the portrait into the centre 80x80 of the 240x240 Imaginarium base and returns the
     * 240x240 result as PNG.
     */
    static byte[] imagination(byte[] base, byte[] portrait) throws IOException {
        Bitmap frame = decode(base), face = decode(portrait);
        try {
            Bitmap result = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            try {
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(frame, null, new Rect(0, 0, 240, 240), paint);
                canvas.drawBitmap(face, null, new Rect(80, 80, 160, 160), paint);
                return png(result);
            } finally {
                result.recycle();
            }
        } finally {
            frame.recycle();
            face.recycle();
        }
    }

    /** Requires a PNG file that decodes to exactly width x height. */
    static void validate(byte[] png, int width, int height) throws IOException {
        if (png == null || png.length < SIGNATURE.length) throw new IOException("Creator image is not a PNG");
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (png[i] != SIGNATURE[i]) throw new IOException("Creator image is not a PNG");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        if (bounds.outWidth != width || bounds.outHeight != height)
            throw new IOException("Creator image size " + bounds.outWidth + "x" + bounds.outHeight
                    + " instead of " + width + "x" + height);
    }

    private static Bitmap decode(byte[] image) throws IOException {
        Bitmap value = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (value == null) throw new IOException("Creator image cannot be decoded");
        return value;
    }

    private static byte[] png(Bitmap image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Creator image cannot be encoded");
        return output.toByteArray();
    }
}
