/*
 * Base component state: bounds, a colorIndex of -1 meaning no color override, and visibility.
 */
package app.ui;

/**
 * 界面组件基类。
 */
public class Widget {

	public int colorIndex = -1;

	public Bounds bounds;

	public int lineHeight;

	public boolean visible;

	public Widget() {
		this.bounds = new Bounds(0, 0, 0, 0);
		lineHeight = 3;
		visible = true;
	}

}
