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
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.maxY = 0;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = (short) 20;
		this.y = (short) 50;
		this.width = (short) 176;
		this.height = (short) 156;
		this.maxY = (short)130;
	}

}
