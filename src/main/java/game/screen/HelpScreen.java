/*
 * Help and about page. Load builds a fresh paged TextPanel holding the about text, a separator and
 * the help text, and lazily builds the static bounds and wrapped lines. Update sends the back key
 * to a screen change and every other key to the panel's own paging. Render draws the title, the
 * panel and a "page/total" indicator between two arrows. HelpScreen, MainMenuScreen and the canvas
 * share previousScreenId to decide where back leads.
 */
package game.screen;

import app.text.TextTable;
import app.ui.TextPanel;
import game.Collision;
import game.GameCanvas;
import game.input.Input;
import game.ui.Fonts;

import javax.microedition.lcdui.Graphics;

/**
 * 帮助/关于屏幕 - 显示游戏说明
 */
public final class HelpScreen implements Screen {

    // 文本控件
    private TextPanel view;

	/**
	 * Static, so it is built on the first load and reused by every later HelpScreen instance. It
	 * holds x, y, width and height.
	 */
	private static short[] bounds = null;
	/**
	 * Also static and filled only once, so the wrapping is done for the first instance only, even
	 * though the panel is rebuilt on every load.
	 */
	private static String[] helpLines = null;

	// 保存原始文本
	private static String helpTitle;
	private static String aboutTitle;


	public final void update() {
		if (Input.isPressed(8192)) {
			// If the previous screen was 7, back returns there. Otherwise it falls through to the
			// main menu.
			if (GameCanvas.previousScreenId == 7) {
				GameCanvas.setScreen(7);
			} else {
				// previousScreenId and screenId are written by hand before setScreen(2), the same
				// pattern MainMenuScreen uses when it opens this screen.
				GameCanvas.previousScreenId = GameCanvas.screenId;
				GameCanvas.screenId = 2;
				GameCanvas.setScreen(2);
			}
		} else {
			// Keys other than back go to the panel, which updates pageIndex and pageCount for
			// render.
			view.handleKeys();
		}
	}

	public final void unload() {
	}

	public final void load() {
		// A new panel on every load resets the page position to the first page.
		view = new TextPanel();
		view.bounds.setBounds(20, 50, 156, 130);
		view.setPaged(true);
		// 关于。。。
		helpTitle = TextTable.getInstance().getText("STR_HELP_CONTENT");
		aboutTitle = TextTable.getInstance().getText("STR_ABOUT");
		// 每次都要重置文本
		view.setText(aboutTitle + "| |" + helpTitle);
		view.colorIndex = 0;
		if (bounds == null) {
			// The width and height are computed, giving {20, 35, 146, 160}.
			bounds = new short[]{20, 35, 160 - 14, 200 - 40};
		}
        if (helpLines == null) {
            // Lines are wrapped to bounds[2], which is 146 pixels of the small font.
            helpLines = Collision.wrapText("\u6e38\u620f\u4ecb\u7ecd\uff1a|\u201c\u901f\u5ea6\u201d\uff0c\u4e00\u4e2a\u6f2b\u753b\u4e2d\u7684\u4eba\u7269\uff0c\u4f46\u201c\u901f\u5ea6\u201d\u662f\u7075\u6d3b\u7684\uff0c\u201c\u901f\u5ea6\u201d\u662f\u806a\u660e\u7684\uff0c\u201c\u901f\u5ea6\u201d\u662f\u4e00\u540d\u6218\u58eb\uff0c\u6ca1\u6709\u4ec0\u4e48\u4ec0\u4e48\u5730\u65b9\u53ef\u4ee5\u963b\u788d\u4ed6\u7684\u524d\u8fdb\u3002\u6765\u5427\uff0c\u8fdb\u5165\u201c\u901f\u5ea6\u201d\u7684\u6d82\u9e26\u4e16\u754c\uff0c\u4f53\u9a8c\u4e00\u4e0b\u901f\u5ea6\u4e0e\u6fc0\u60c5\u5427\uff01||\u83dc\u5355\u64cd\u4f5c:|\u5de6\u8f6f\u952e\uff085\u952e\u6216\u4e2d\u95f4\u952e\uff09\uff1a\u786e\u5b9a|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u65b9\u5411\u952e\uff082\u30018\u952e\uff09\uff1a\u79fb\u52a8\u9009\u9879||\u6e38\u620f\u64cd\u4f5c:|\u65b9\u5411\u952e\u5de6\u53f3\uff084\u30016\u952e\uff09\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8;|\u4e2d\u95f4\u952e(5\u952e)\u653b\u51fb|\u65b9\u5411\u952e\u4e0a\uff082\u952e\uff09\u4e0a\u8df3|\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355|\u6e38\u620f\u4e2d\u4eba\u7269\u53ef\u4ee5\u6325\u821e\u624b\u4e2d\u7684\u5229\u5251\u5c06\u602a\u7269\u780d\u6b7b\uff0c\u4e5f\u53ef\u4ee5\u5229\u7528\u8df3\u8dc3\u5c06\u602a\u7269\u8e29\u6b7b,\u4f46\u6709\u4e9b\u5927\u578b\u602a\u7269\u662f\u4e0d\u80fd\u88ab\u8e29\u8e0f\u7684||\u9053\u5177\u8bf4\u660e:|\u978b\u5b50\uff1a\u52a0\u901f|\u76fe\u724c\uff1a\u65e0\u654c\uff0c\u514d\u53d7\u4f24\u5bb3|\u58a8\u6c34\uff1a\u53d8\u8eab\uff0c\u5c0f\u602a\u78b0\u4e4b\u5373\u6b7b\uff0c\u5e76\u6709\u52a0\u901f\u529f\u80fd|\u4efb\u52a1\u76ee\u6807\uff1a|\u73a9\u5bb6\u53ea\u8981\u63a7\u5236\u6e38\u620f\u4eba\u7269\u5728\u6700\u77ed\u65f6\u95f4\u5185\u8fbe\u5230\u7ec8\u70b9\u5373\u53ef\uff0c\u4f46\u662f\u5f53\u6e38\u620f\u4eba\u7269\u8840\u91cf\u52300\u65f6\uff0c\u4efb\u52a1\u5931\u8d25\uff0c\u6e38\u620f\u7ed3\u675f", Fonts.SMALL_FONT, bounds[2]);
            Fonts.SMALL_FONT.getHeight();
        }
	}

    public final void render(Graphics g) {
        GameCanvas.clearScreen(g, 0xFFFFFF);
        GameCanvas.drawWrappedText(g, TextTable.getInstance().getText("STR_HELP"), 0, 63, 5, 20, 1, 15, false, 0, 0);
        view.paint(g);

		GameCanvas.font.draw(g, "<", 53, 220, 33);
		GameCanvas.font.draw(g, ">", 123, 220, 33);
		// pageIndex counts from zero, so the first of three pages shows "1/3".
		String s = String.valueOf(new StringBuffer().append(view.pageIndex + 1).append("/").append(view.pageCount));
		GameCanvas.font.draw(g, s, 88, 220, 33);

		GameCanvas.drawHeroBadge(g);
	}
}
