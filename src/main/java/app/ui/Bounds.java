/*
 * Holds a component rectangle as shorts, so larger ints are truncated; maxY starts equal to the
 * height, and TextPanel uses it as the page height limit.
 */
package app.ui;

/**
 * 表示组件的边界矩形。
 */
public final class Bounds {

	short x;

	short y;

	short width;

	short height;

	short maxY;

	public Bounds(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		this.maxY = (short) height;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		this.maxY = (short) height;
	}

}
