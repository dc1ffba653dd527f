// Replaces the ZJ printer maker's SDK, which no registry serves: a small working stand-in written
// from ZJMain's calls, turning a logo into ESC/POS raster data and joining command arrays.
package zj.com.customize.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class Other
{
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
    {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Each pixel becomes its grey level, 0.30 red + 0.59 green + 0.11 blue; a transparent one white. */
    public static Bitmap toGrayscale(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            int grey = Color.alpha(p) < 128 ? 255
                    : (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        Bitmap greyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        greyBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return greyBitmap;
    }

    /** One byte a pixel, row after row: 1 where the grey level is below 128 (black), else 0. */
    public static byte[] thresholdToBWPic(Bitmap greyBitmap)
    {
        int width = greyBitmap.getWidth();
        int height = greyBitmap.getHeight();
        int[] pixels = new int[width * height];
        greyBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] dots = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            dots[i] = (byte) (Color.red(pixels[i]) < 128 ? 1 : 0);
        }
        return dots;
    }

    /**
     * A GS v 0 raster image of the one-byte-a-pixel picture, nWidth dots a line packed 8 to a byte,
     * with nMode as its mode byte (0 normal, 1 double width, 2 double height, 3 both).
     */
    public static byte[] eachLinePixToCmd(byte[] dots, int nWidth, int nMode)
    {
        int lineBytes = nWidth / 8;
        int lines = dots.length / nWidth;
        byte[] cmd = new byte[8 + lineBytes * lines];
        byte[] head = {0x1D, 0x76, 0x30, (byte) nMode, (byte) lineBytes, (byte) (lineBytes >> 8), (byte) lines, (byte) (lines >> 8)};
        System.arraycopy(head, 0, cmd, 0, head.length);
        for (int line = 0; line < lines; line++)
        {
            for (int x = 0; x < lineBytes * 8; x++)
            {
                if (dots[line * nWidth + x] == 1) cmd[8 + line * lineBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return cmd;
    }

    public static byte[] byteArraysToBytes(byte[][] arrays)
    {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] array : arrays)
        {
            joined.write(array, 0, array.length);
        }
        return joined.toByteArray();
    }
}
