import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public boolean active; //is this sprite being used
	/**
	 * Positions and speeds are in hundredths of a pixel, so a short limits x and y to 327 pixels.
	 */
	public short x, y; // sprite location
	public short dx, dy; // sprite movement speed
	public short width, height; // sprite width and height
	public byte type; // the kind of sprite, which picks its image and behaviour
	public byte frame; // the frame of the image sequence
	public int timer;
	public short extra;

	/**
	 * Every sprite is built for the canvas with no image of its own: draw is handed the image.
	 */
	public Sprite(GameCanvas canvas, Image image) {
	}

	public final void reset(int type, int x, int y, int width,
			int height, int timer) {
		active = true; // activate
		this.timer = timer;
		this.type = (byte) type;
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		frame = 0;
		dx = 0;
		dy = 0;
	} //end of reset() method

	public final void move() {
		x += dx;
		y += dy;
	} //end of move method

	public final void draw(Graphics g, Image image) {
		if (active) {
			// Clip to one frame, then shift the strip left so the current frame lands at x.
			g.setClip(x / 100, y / 100, width, height);
			g.drawImage(image, (x / 100) - (width * frame), y / 100, 0);
		} //end of if statement
	} //end of draw method

}
