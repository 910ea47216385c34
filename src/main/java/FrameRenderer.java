import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The palette image decoder behind sprite sheets and font sheets. An image entry (written by
 * src/build/ResourceGenerator.java) is: width and height as two-byte little-endian numbers, the
 * palette count K and the colors per palette C as bytes, K * C colors as four-byte
 * little-endian ARGB (alpha 0 is transparent), then the pixels row by row as runs of (count 1-255,
 * color index). One image is built per palette, the first time that palette is drawn.
 */
public final class FrameRenderer
{
    private int width;
    private int height;
    private int colors;
    private int[] palettes;
    private byte[] pixels;
    private Image[] images;
    private int current;

    public FrameRenderer()
    {
    }

    /**
     * Decodes the entry that starts at offset n of data.
     */
    public void load(byte[] data, int n)
    {
        int pos = n;
        width = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
        height = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
        int count = data[pos + 4] & 0xff;
        colors = data[pos + 5] & 0xff;
        pos += 6;
        palettes = new int[count * colors];
        for (int i = 0; i < palettes.length; i++, pos += 4)
            palettes[i] = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
        pixels = new byte[width * height];
        for (int p = 0; p < pixels.length; pos += 2)
        {
            for (int run = data[pos] & 0xff; run > 0; run--)
                pixels[p++] = data[pos + 1];
        }
        images = new Image[count];
        current = 0;
    }

    /** Selects the palette for the following draws; a number the entry lacks selects palette 0. */
    public void setParam(int p)
    {
        current = p >= 0 && p < images.length ? p : 0;
    }

    public void setPalette(int p)
    {
        setParam(p);
    }

    private Image image()
    {
        if (images[current] == null)
        {
            int[] argb = new int[pixels.length];
            int base = current * colors;
            for (int i = 0; i < argb.length; i++)
                argb[i] = palettes[base + (pixels[i] & 0xff)];
            images[current] = Image.createRGBImage(argb, width, height, true);
        }
        return images[current];
    }

    /** Draws the whole image; anchor 0 counts as top left. */
    public void draw(Graphics g, int x, int y, int anchor)
    {
        g.drawImage(image(), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws the source rectangle (sx, sy, sw, sh), cut to the image, at x, y. Transform bit 1
     * mirrors it horizontally and bit 2 vertically (both together turn it by 180 degrees).
     */
    public void drawTile(Graphics g, int sx, int sy, int sw, int sh, byte transform, int x, int y, int anchor)
    {
        if (sx + sw > width)
            sw = width - sx;
        if (sy + sh > height)
            sh = height - sy;
        if (sw <= 0 || sh <= 0)
            return;
        int trans = Sprite.TRANS_NONE;
        switch (transform & 3)
        {
            case 1:
                trans = Sprite.TRANS_MIRROR;
                break;
            case 2:
                trans = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                trans = Sprite.TRANS_ROT180;
                break;
        }
        g.drawRegion(image(), sx, sy, sw, sh, trans, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
