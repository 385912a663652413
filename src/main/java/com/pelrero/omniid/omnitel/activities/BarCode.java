/*
 * Turns a string into a barcode image: ZXing's MultiFormatWriter writes the contents into a bit
 * matrix, which is then copied pixel by pixel into an ARGB bitmap. Null contents and formats the
 * writer rejects give null, while a WriterException reaches the caller.
 */
package com.pelrero.omniid.omnitel.activities;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

final class BarCode {

    private static final int BLACK = 0xFF000000;
    /**
     * Colour for unset modules: white with alpha 0x46 (70 of 255), so the background is mostly
     * transparent.
     */
    private static final int GRAY_LIGTHER = 0x46FFFFFF;

    /**
     * Encode String to BarCode
     * @param contents content that will be encoded
     * @param format BarCode type
     * @param desiredWidth BarCode image width
     * @param desiredHeight BarCode image height
     * @return generated bitmap
     * @throws com.google.zxing.WriterException exception
     */
    static Bitmap encodeAsBitmap(String contents, BarcodeFormat format,
                                 int desiredWidth, int desiredHeight)
            throws WriterException {
        if (contents == null) {
            return null;
        }
        String contentsToEncode = contents;
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is added only when some character needs it; otherwise hints stay
        // null and the writer's default applies.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The size is read from the matrix rather than taken from the requested values, because
        // the writer may exceed them when the code needs more room.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row: at width 600, module (5, 2) lands at index 2 * 600 + 5
            // = 1205.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : GRAY_LIGTHER;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            // Returns UTF-8 at the first character above 0xFF, which is outside Latin-1. Text that
            // stays within that range gives null.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }


}
