// Replaces the MPT-II printer maker's SDK, which no registry serves: a small working stand-in
// written from PrintMPT2Class's calls. Each call becomes ESC/POS bytes, sent through the link
// that Set gave it.
package com.lvrenyang.io;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

public class Pos
{
    private BTPrinting io;

    public void Set(BTPrinting io)
    {
        this.io = io;
    }

    public BTPrinting GetIO()
    {
        return io;
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public void POS_S_Align(int align)
    {
        send(new byte[]{0x1B, 0x61, (byte) align});
    }

    /**
     * ESC ! with the font (0 A, 1 B) and the bold (0x08) and underline (0x80) bits of nFontStyle,
     * GS ! with the width and height times (0 to 7), then the text in US-ASCII, then nFeedLines
     * lines of feed (ESC d) when above 0.
     */
    public void POS_S_TextOut(String text, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle, int nFeedLines)
    {
        send(new byte[]{0x1B, 0x21, (byte) ((nFontType & 1) | (nFontStyle & 0x88))});
        send(new byte[]{0x1D, 0x21, (byte) ((nWidthTimes & 7) << 4 | (nHeightTimes & 7))});
        send(text.getBytes(StandardCharsets.US_ASCII));
        if (nFeedLines > 0) send(new byte[]{0x1B, 0x64, (byte) nFeedLines});
    }

    /**
     * Scales the picture to nWidth dots (rounded up to a multiple of 8), makes each dot black where
     * it is dark and opaque, and sends it as one GS v 0 raster image whose mode byte is nMode
     * (0 normal, 1 double width, 2 double height, 3 both). The last argument is not used.
     */
    public void POS_PrintPicture(Bitmap picture, int nWidth, int nMode, int nUnused)
    {
        int width = (nWidth + 7) / 8 * 8;
        int height = picture.getHeight() * width / picture.getWidth();
        int[] dots = new int[width * height];
        Bitmap.createScaledBitmap(picture, width, height, true).getPixels(dots, 0, width, 0, 0, width, height);

        byte[] raster = new byte[8 + dots.length / 8];
        byte[] head = {0x1D, 0x76, 0x30, (byte) nMode, (byte) (width / 8), (byte) (width / 8 >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, raster, 0, head.length);
        for (int i = 0; i < dots.length; i++)
        {
            int grey = (Color.red(dots[i]) * 30 + Color.green(dots[i]) * 59 + Color.blue(dots[i]) * 11) / 100;
            if (Color.alpha(dots[i]) >= 128 && grey < 128) raster[8 + i / 8] |= (byte) (0x80 >> (i % 8));
        }
        send(raster);
    }

    private void send(byte[] bytes)
    {
        io.Write(bytes, 0, bytes.length);
    }
}
