import javax.microedition.lcdui.Graphics;

/** Placeholder until the image decoder lands. */
public final class FrameRenderer
{
	public void load(byte[] data, int n) { }
	public void setParam(int p) { }
	public void setPalette(int p) { }
	public void draw(Graphics g, int x, int y, int anchor) { }
	public void drawTile(Graphics g, int sx, int sy, int sw, int sh, byte transform, int x, int y, int anchor) { }
}
