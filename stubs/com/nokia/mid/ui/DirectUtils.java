// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
// the one pixel format that the game uses, 4444 (ARGB 4444 in shorts), as a MIDP 2.0 RGB image
// drawn with Graphics.drawImage, which keeps the clip and blends the transparent pixels (the
// host's drawRGB does neither). Manipulations (flips, turns) are not applied; the game asks for
// none.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{

    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics() {

            public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                // format is not checked, so any format is read as 4444, unlike Nokia's drawPixels,
                // which draws each format it supports.
                int rgb[] = new int[width * height];
                for(int row = 0; row < height; row++)
                {
                    for(int col = 0; col < width; col++)
                    {
                        int pixel = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel is widened to 8 bits, so 0xf becomes 0xff.
                        rgb[row * width + col] = (pixel & 0xf000) * 0x11000 | (pixel & 0xf00) * 0x1100 | (pixel & 0xf0) * 0x110 | (pixel & 0xf) * 0x11;
                    }

                }

                graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
