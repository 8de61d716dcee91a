/*
 * Word-wraps a string into lines that fit the bounds width and paints them with the shared game
 * font, either all at once or one page at a time. setText splits the text into paragraphs at '|',
 * breaks the words from Collision.splitWords into lines, and in paged mode derives pageCount and
 * linesPerPage from bounds.maxY; paint and handleKeys then read those values. Call setPaged before
 * setText, because it sets the static line capacity that setText uses to size its arrays.
 */
package app.ui;

import app.font.BitmapFont;
import game.Collision;
import game.GameCanvas;
import game.input.Input;

import javax.microedition.lcdui.Graphics;

/**
 * 文本显示组件。
 */
public final class TextPanel extends Widget {

	private static int lineCapacity = 15;

	private boolean paged = false;

	private boolean wrapped = false;

	private boolean dirty = false;

	private int selected = -1;

	private short flags;

	private int counter = 0;

	public int pageIndex = 0;

	public int pageCount = 0;

	private int linesPerPage;

	private int scroll = 0;

	private BitmapFont font;

	private String[] lines;

	private int lineCount;

	private String text;

	public final void setPaged(boolean b) {
		// lineCapacity is static, so this changes the capacity used by every panel's next setText.
		paged = b;
		if (paged)
			lineCapacity = 150;
		else {
			lineCapacity = 15;
		}
	}

	public final void setText(String value) {
		this.text = value;
		this.lines = null;
		if (lines == null) {
			lines = new String[lineCapacity];
		}

		String s = text;

		if (lines == null) {
			lines = new String[lineCapacity];
		}
		if (s != null) {
			int start, count, end;
			start = end = count = 0;
			String[] sLines = new String[lineCapacity];

			for (int i = 0; i < s.length(); ++i) {
				// Character code 124 is '|'. At the last character, end is advanced once more so
				// the final segment includes it; for example, "ab|cd" yields "ab" and "cd".
				if (s.charAt(i) == 124 || i == s.length() - 1) {
					if (i == s.length() - 1) {
						++end;
					}
					sLines[count++] = s.substring(start, end);
					start = end + 1;
				}
				++end;
			}

			int totalWidth = 0, lineIndex = 0;

			for (int m = 0; m < sLines.length && sLines[m] != null; ++m) {
				String[] wordArray = Collision.splitWords(sLines[m], ' ');

				if (wordArray != null) {
					for (int n = 0; n < wordArray.length; ++n) {
						int itemWidth = BitmapFont.getTextWidth(wordArray[n]);
						// A word that would pass bounds.width starts the next line, and the
						// running width resets to that word's width; a single word wider than the
						// bounds still goes on one line.
						if (totalWidth + itemWidth > bounds.width) {
							if (lines[lineIndex + 1] == null) {
								lines[++lineIndex] = wordArray[n];
							} else {
								StringBuffer buffer = new StringBuffer();
								lines[++lineIndex] = buffer
										.append(lines[lineIndex]).append(
												wordArray[n]).toString();
							}
							++lineCount;
							totalWidth = itemWidth;
						} else {
							if (lines[lineIndex] == null) {
								lines[lineIndex] = wordArray[n];
							} else {
								StringBuffer buffer = new StringBuffer();
								lines[lineIndex] = buffer.append(
										lines[lineIndex]).append(wordArray[n])
										.toString();
							}
							totalWidth += itemWidth;
						}
					}

					// Each paragraph closes its current line, so the next paragraph starts on a
					// new line.
					++lineIndex;
					++lineCount;
					totalWidth = 0;
				}
			}
			if (paged) {
				int tempHeight = 0, pageIncrement = 0, lineIncrement = 0;
				boolean flag = false;
				for (int r = 0; r < lines.length && lines[r] != null; ++r) {
					if (tempHeight + BitmapFont.getLineHeight() > bounds.maxY) {
						tempHeight = 0;
						pageIncrement++;
						flag = true;
						pageCount = pageIncrement + 1;
					}
					tempHeight += BitmapFont.getLineHeight();
					if (flag == false) {
						lineIncrement++;
						linesPerPage = lineIncrement;
					}
				}
				if (pageCount <= 0) {
					pageCount = 1;
				}
			}
		}
	}

	/**
	 * 绘制文本。
	 * 
	 * @param g
	 *            context of the graphics
	 */
	public final void paint(Graphics g) {
		if ((!(visible)) || (text == null) || (text == "")) {
			return;
		}

		int savedColor = 0;
		// colorIndex, when not -1, becomes the font color for this paint only; the previous color
		// is restored afterwards.
		if (colorIndex != -1) {
			savedColor = font.getColor();
			font.setColor(colorIndex);
		}

		if (!paged) {
			for (int i = 0; (i < lines.length) && (lines[i] != null)
					&& (i <= lineCount); ++i) {
				font.draw(g, lines[i], bounds.x,
						bounds.y + BitmapFont.getLineHeight() * i, 0);
			}
		} else {
			int row = 0;
			// Page p shows lines from p * linesPerPage up to but not including (p + 1) *
			// linesPerPage, each placed by its row on the page.
			for (int i = pageIndex * linesPerPage; i < pageIndex
					* linesPerPage + linesPerPage; ++i) {
				if ((lines[i] != null) && (i <= lineCount)) {
					font.draw(g, lines[i], bounds.x,
							bounds.y + BitmapFont.getLineHeight() * row,
							0);
				}
				++row;
			}
		}
		if (colorIndex != -1)
			font.setColor(savedColor);
	}

	/**
	 * 处理翻页按键。
	 * 
	 * @return if key event handled
	 */
	public final boolean handleKeys() {
		if (paged) {
			// Inputs 1 and 2 are consumed without changing the page; 4 and 8 step back and forward
			// with wrap-around, so going back from page 0 of 3 shows page 2.
			if ((Input.isPressed(1))
					|| (Input.isPressed(2)))
				return true;
			if (Input.isPressed(4)) {
				if (pageIndex - 1 < 0)
					pageIndex = pageCount - 1;
				else
					pageIndex -= 1;
				return true;
			}
			if (Input.isPressed(8)) {
				if (pageIndex + 1 >= pageCount)
					pageIndex = 0;
				else
					pageIndex += 1;
				return true;
			}
		}
		return false;
	}

	public TextPanel() {
		// The font is taken from GameCanvas when the panel is constructed.
		font = GameCanvas.font;
		lineHeight = 3;
		visible = true;
		colorIndex = -1;
		lineCount = 0;
	}
}
