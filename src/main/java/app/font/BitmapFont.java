/*
 * Renders strings from a bitmap font resource into an ARGB pixel buffer and draws that buffer as
 * one image. loadFont reads the glyph height, a sorted table of character codes and the per-glyph
 * bitmaps into static arrays that all instances share. draw measures the string with computeWidth
 * and shifts the position by the anchor bits. It then fills the static pixels buffer glyph by
 * glyph, using findGlyph to locate each bitmap, and passes the buffer to drawPixels. The font must
 * be loaded before any measuring or drawing, and each draw replaces the shared pixels buffer.
 */
package app.font;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体（字库）。
 */
public final class BitmapFont {

	/**
	 * 字块高度（以像素为单位）。
	 */
	private static byte glyphHeight;

	/**
	 * 一行上包含的像素字节数。
	 */
	private static byte rowBytes;

	/**
	 * 字符代码列表（以升序排列）。
	 */
	private static short[] glyphCodes;

	/**
	 * 字块位图数据。
	 */
	private static byte[] glyphData;

	/**
	 * 缺省前景色。
	 */
	private int color = 0x00FF0000;

	/**
	 * 指定背景或阴影颜色。
	 */
	private int shadowColor = 0x00FFFFFF;

	/**
	 * 字符串像素颜色缓冲区。
	 */
	private static int[] pixels;

	/**
	 * 获取字符前景色。
	 *
	 * @return 字符前景色。
	 */
	public final int getColor() {
		return color;
	}

	/**
	 * 设置字符颜色。
	 *
	 * @param c 字符颜色（0xAARRGGBB）。
	 */
	public final void setColor(int c) {
		this.color = c;
	}

	/**
	 * 获取字符串中包含的字符个数。
	 */
	private static int textLength;

	/**
	 * 获取字符串的宽度（以像素为单位）。
	 */
	private static int textWidth;

	/**
	 * 获取当前字符的高度。
	 */
	public static int getGlyphHeight() {
		return glyphHeight;
	}

	/**
	 * 获取当前行高。
	 */
	public static int getLineHeight() {
		// Line height equals the glyph height; no extra spacing is added between lines.
		return glyphHeight;
	}

	/**
	 * 获取指定字符串的总宽度。
	 */
	public static int getTextWidth(String s) {
		return computeWidth(s);
	}

	/**
	 * pixels is first assigned by initPixels during a draw, so each instance built before the
	 * first draw calls loadFont again. The style field is set here, but draw takes its style as a
	 * parameter.
	 */
	public BitmapFont() {
		if (pixels == null) {
			loadFont();
		}

		style = 0;
		color = 0x00FF0000;
		shadowColor = 0x00FFFFFF;
	}

	/**
	 * 加载字库。
	 */
	public static final void loadFont() {
		DataInputStream dis = null;
		try {
			
			// Resource layout: one byte of glyph height, a short glyph count, that many short
			// codes in ascending order, then each glyph's bitmap as glyphHeight rows of rowBytes
			// bytes.
			dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" +"font.bin"));
			
			glyphHeight = dis.readByte();
			// The height is rounded up to whole bytes, so each glyph row is bit-packed. A height
			// of 12 gives ((11 >> 3) + 1) = 2 bytes per row and 24 bytes per glyph.
			rowBytes = (byte) (((glyphHeight - 1) >> 3) + 1); // 按字节对齐

			short count = dis.readShort(); // 读取字符数量
			glyphCodes = new short[count];
			for (int i = 0; i < count; ++i) {
				glyphCodes[i] = dis.readShort();
			}

			glyphData = new byte[count * glyphHeight
					* (((glyphHeight - 1) >> 3) + 1)];
			for (int i = 0; i < count; ++i) {
				// Glyph i starts at byte i * glyphHeight * rowBytes, the same offset the draw
				// loops compute from a findGlyph result.
				dis.readFully(glyphData, i * glyphHeight * rowBytes, glyphHeight * rowBytes);
			}
		} catch (Exception ex) {
			// Failures are only printed; the font fields keep whatever was read before the
			// failure.
			System.out.println("字库初始化失败！");
		} finally {
			try {
				dis.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * 计算指定字符串的总字宽。
	 */
	public static final short computeWidth(String s) {
		short width = 0;
		int letter;
		// Characters below code 127 count as half-width. With glyphHeight 12, "Ab" plus one CJK
		// character measures 8 + 8 + 12 = 28 pixels.
		for (int i = s.length() - 1; i >= 0; --i) {
			letter = s.charAt(i);

			// 字符宽度的特殊处理：半角为字符高度的1/2，全角为其1倍，半角另留出2个像素的字距
			if (letter < 127) {
				width += (glyphHeight >> 1) + 2;
			} else {
				width += glyphHeight;
			}
		}
		return width;
	}

	/**
	 * 将RGB颜色转换为ARGB颜色（不透明的）。
	 */
	private static int toOpaque(int color) {
		// Forcing alpha to 0xFF makes drawn colors opaque. Buffer entries left at 0 stay fully
		// transparent because drawPixels has createRGBImage process alpha; for example, 0x00123456
		// becomes 0xFF123456.
		return 0xFF000000 | (color & 0x00FFFFFF);
	}

	/**
	 * 初始化字符串颜色缓冲区。
	 *
	 * @param length 缓冲区数组长度。
	 */
	private final void initPixels(int length, int color, int shadow) {
		// A fresh array starts all zero, i.e. transparent, and the outline style relies on this to
		// tell empty pixels from drawn ones. The instance colors are overwritten here and restored
		// at the end of draw.
		pixels = null;
		pixels = new int[length];

		this.color = toOpaque(color);
		this.shadowColor = toOpaque(shadow);
	}

	/**
	 * 显示字符。
	 *
	 * @param g Graphics对象。
	 * @param s 字符串。
	 * @param x 屏幕X坐标。
	 * @param y 屏幕Y坐标。
	 * @param anchor 对齐方式。
	 */
	public final void draw(Graphics g, String s, int x, int y, int anchor) {
		// Uses the instance's current colors and the solid style.
		draw(g, s, x, y, anchor, color, shadowColor, STYLE_SOLID);
	}

	public final void draw(Graphics g, String s,
			int x, int y, int anchor, int color, int shadow, byte style) {
		// textLength and textWidth are static, so they describe only the string currently being
		// drawn.
		textLength = s.length();

		if (textLength == 0) {
			return;
		}

		textWidth = computeWidth(s);
		// Saved because initPixels replaces the instance colors with the colors passed to this
		// call; they are put back after the switch.
		int savedColor = this.color, savedShadow = this.shadowColor;

		// Example: with textWidth 28, LEFT moves x left by 14 and RIGHT by 28; LEFT is tested
		// first, so it wins when both bits are set. Vertically, TOP and BASELINE both move up by
		// half the glyph height and BOTTOM by the full height.
		x -= (anchor & LEFT) != 0 ? textWidth >> 1
				: (anchor & RIGHT) != 0 ? textWidth : 0;
		y -= (anchor & TOP) != 0 ? glyphHeight >> 1
				: (anchor & BOTTOM) != 0 ? glyphHeight
						: (anchor & BASELINE) != 0 ? glyphHeight >> 1 : 0;

		switch (style) {
		case STYLE_SOLID:
			/*
			 * 输出单色字符，逻辑为：按照阵点进行标准着色。
			 */
			initPixels(textWidth * glyphHeight, color, 0x00FFFFFF);

			// width is the x offset of the current glyph within the buffer; glyph column x1 of row
			// y1 is stored at x1 + y1 * textWidth + width.
			int width = 0;
			int ch;
			int fontw;
			int bitIndex;
			for (int i = 0; i < textLength; ++i) {
				// The position in glyphCodes doubles as the block index in glyphData.
				ch = findGlyph((short) s.charAt(i));

				// 字符宽度的特殊处理：半角为字符高度的1/2，全角为其1倍，半角另留出2个像素的字距
				if (s.charAt(i) < 127) { // 判断当前字符是否为半角
					fontw = (glyphHeight >> 1) + 2;
				} else {
					fontw = glyphHeight;
				}

				// 获取单个字符的视觉数据。
				for (int y1 = glyphHeight - 1; y1 >= 0; --y1) {
					// Bits are packed most significant first: column 10 reads byte x1 >> 3 = 1
					// with mask 0x80 >> 2 = 0x20. The half-width advance includes the 2 spacing
					// columns, which are read from the bitmap like any other column.
					for (int x1 = fontw - 1; x1 >= 0; --x1) {
						// x * y矩阵中一点在顺序数组bit中的索引为：
						bitIndex = (ch * (glyphHeight * rowBytes)) + (y1 * rowBytes)
								+ (x1 >> 3);

						// 单色显示
						if ((glyphData[bitIndex] & (0x80 >> (x1 & 0x07))) != 0) {
							pixels[x1 + y1 * textWidth + width] = this.color;
						}
					}
				}

				width += fontw;
			}

			// Only set bits become opaque; the rest of the buffer stays transparent, so the
			// background shows through.
			drawPixels(g, pixels, 0, textWidth, x, y, textWidth, glyphHeight);
			break;

		case STYLE_OUTLINE:
			/*
			 * 输出描边类字符，逻辑为：按照阵点寻找背景相邻像素，并进行描边着色。
			 */
			initPixels(textWidth * (glyphHeight + 2), color, shadow);

			// 从第二行开始绘制，为上方描边留出一行
			width = textWidth;

			int index, cssp;

			for (int i = 0; i < textLength; ++i) {
				ch = findGlyph((short) s.charAt(i));

				// 字符宽度的特殊处理：半角为字符高度的1/2，全角为其1倍
				if (s.charAt(i) < 127) { // 判断当前字符是否为半角
					// This advance is half the height without the 2-pixel gap that computeWidth
					// counts, so with half-width characters the unused columns gather at the right
					// end of the buffer.
					fontw = (glyphHeight >> 1);
				} else {
					fontw = glyphHeight;
				}

				// 获取单个字符的视觉数据。
				for (int y1 = glyphHeight - 1; y1 >= 0; --y1) {
					for (int x1 = fontw - 1; x1 >= 0; --x1) {
						// x * y矩阵中一点在顺序数组bit中的索引为：
						index = (ch * (glyphHeight * rowBytes)) + (y1 * rowBytes)
								+ (x1 >> 3);
						// 显示字符主体颜色
						if ((glyphData[index] & (0x80 >> (x1 & 0x07))) != 0) {
							cssp = x1 + y1 * textWidth + width;
							// The glyph color is written unconditionally, so it replaces any
							// outline color a neighbour left there, while outline colors fill only
							// entries that are still 0. Left and right outline pixels stay inside
							// the glyph's own cell, and the one-row offset keeps the up and down
							// neighbours inside the buffer.
							pixels[cssp] = this.color;

							if (x1 > 0) {
								if (pixels[cssp - 1] == 0) {
									pixels[cssp - 1] = this.shadowColor;
								}
							}

							if (x1 < fontw - 1) {
								if (pixels[cssp + 1] == 0) {
									pixels[cssp + 1] = this.shadowColor;
								}
							}

							if (pixels[cssp - textWidth] == 0) {
								pixels[cssp - textWidth] = this.shadowColor;
							}

							if (pixels[cssp + textWidth] == 0) {
								pixels[cssp + textWidth] = this.shadowColor;
							}
						}
					}
				}

				width += fontw;
			}

			// Drawn from y including the extra top row, so the glyph body lands one row lower than
			// in the solid style.
			drawPixels(g, pixels, 0, textWidth, x, y, textWidth, glyphHeight + 2);
			break;

		case STYLE_SHADOW:
			/*
			 * 输出基于渐变色彩排列的字符，逻辑为：读取渐变色彩数组，在每一个阵点着色。
			 */
			initPixels(textWidth * glyphHeight, 0x00FFFFFF, 0x00FFFFFF);

			width = 0;
			int ch_index;
			for (int i = 0; i < textLength; ++i) {
				ch_index = findGlyph((short) s.charAt(i));

				// 字符宽度的特殊处理：半角为字符高度的1/2，全角为其1倍
				if (s.charAt(i) < 127) { // 判断当前字符是否为半角
					fontw = (glyphHeight >> 1);
				} else {
					fontw = glyphHeight;
				}

				// 获取单个字符的视觉数据。
				for (int y1 = glyphHeight - 1; y1 >= 0; --y1) {
					for (int x1 = fontw - 1; x1 >= 0; --x1) {
						// x * y矩阵中一点在顺序数组bit中的索引为：
						bitIndex = (ch_index * (glyphHeight * rowBytes)) + (y1 * rowBytes)
								+ (x1 >> 3);

						if ((glyphData[bitIndex] & (0x80 >> (x1 & 0x07))) != 0) {
							pixels[x1 + y1 * textWidth + width] = palette[y1];
						}
					}
				}

				width += fontw;
			}

			drawPixels(g, pixels, 0, textWidth, x, y, textWidth, glyphHeight);
			break;
			
		case STYLE_DROP_SHADOW:
			/*
			 * 输出带背景的字符，逻辑为：字符阵点着前景色，其余像素着阴影颜色。
			 */
			initPixels(textWidth * glyphHeight, color, shadow);
			width = 0;
			for (int i = 0; i < textLength; ++i) {
				ch = findGlyph((short) s.charAt(i));

				// 字符宽度的特殊处理：半角为字符高度的1/2，全角为其1倍
				if (s.charAt(i) < 127) { // 判断当前字符是否为半角
					fontw = (glyphHeight >> 1);
				} else {
					fontw = glyphHeight;
				}

				// 获取单个字符的视觉数据。
				for (int y1 = glyphHeight - 1; y1 >= 0; --y1) {
					for (int x1 = fontw - 1; x1 >= 0; --x1) {
						// x * y矩阵中一点在顺序数组bit中的索引为：
						bitIndex = (ch * (glyphHeight * rowBytes)) + (y1 * rowBytes)
								+ (x1 >> 3);

						if ((glyphData[bitIndex] & (0x80 >> (x1 & 0x07))) != 0) {
							pixels[x1 + y1 * textWidth + width] = this.color;
						} else {
							pixels[x1 + y1 * textWidth + width] = this.shadowColor;
						}
					}
				}

				width += fontw;
			}

			drawPixels(g, pixels, 0, textWidth, x, y, textWidth,
					glyphHeight);
			break;
		}
		this.color = savedColor;
		this.shadowColor = savedShadow;
	}

	/**
	 * 查找指定字符在代码索引中的位置，采用折半方式。
	 *
	 * @param code 待查找的字符代码。
	 * @return 字符在代码数组中的索引，若未找到，返回最后比较的位置（数组为空时为-1）。
	 */
	private static final int findGlyph(short code) {
		// Binary search over the ascending codes; on a miss it ends on the last pivot, and draw
		// then uses that glyph's bitmap. Example with codes {10, 20, 30} searching 25: pivot 1
		// (20) sets left to 2, pivot 2 (30) sets right to 1, the loop ends and 2 is returned.
		int left = 0;
		int right = glyphCodes.length - 1;
		int index = -1;
		int pivot;
		while (left <= right) {
			pivot = (left + right) >> 1;
			if (glyphCodes[pivot] == code) {
				index = pivot;
				break;
			}

			if (glyphCodes[pivot] > code) {
				right = pivot - 1;
			} else if (glyphCodes[pivot] < code) {
				left = pivot + 1;
			}

			index = pivot;
		}

		return index;
	}

	/**
	 *        将ARGB数据绘制到屏幕（处理透明度）。
	 *	 数据的存储方式为：
	 *	 一个8位的alpha组件
	 *	 一个8位的红色组件
	 *	 一个8位的绿色组件
	 *	 一个8位的蓝色组件
	 *
	 * @param rgbData  以 0xaarrggbb形式排列的RGB值
	 * @param offset  未使用，总是从索引0开始。
	 * @param scanlength  在 rgbData中一幅图像每行像素数
	 * @param x  从x指坐标为水平画起始点
	 * @param y  从y指坐标为垂直画起始点
	 * @param width  被绘制图像的宽度 
	 * @param height  被绘制图像的高度
	 */
	private static final void drawPixels(Graphics g, int[] rgbData,
			int offset, int scanlength, int x, int y,
			int width, int height) {
		// offset and scanlength are not used, so the data is read from index 0 as width * height
		// entries. Each call builds a new image with alpha processing, so zero entries are
		// transparent.
		g.drawImage(Image.createRGBImage(rgbData, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * 渐变调色板，按字符像素行取色。
	 */
	private static final int[] palette = new int[] {
	0xFFBBFF00, 0xFFAAFF11, 0xFF99FF22, 0xFF88FF33, 0xFF77FF44, 0xFF66FF55, 0xFF55FF66,
			0xFF44FF77, 0xFF33FF88, 0xFF22FF99, 0xFF11FFAA, 0xFF00FFBB
	};

	/**
	 * 边宽1像素的描边，描边使用阴影颜色。
	 */
	static final byte STYLE_OUTLINE = 1;

	/**
	 * 按像素行使用渐变调色板着色。
	 */
	static final byte STYLE_SHADOW = 2;

	/**
	 * 单色字符。
	 */
	static final byte STYLE_SOLID = 0;

	/**
	 * 单色字符，其余像素填充阴影颜色。
	 */
	static final byte STYLE_DROP_SHADOW = 3;

	/**
	 * 指定横向坐标为水平中点，即向左移一半字符串宽度。
	 */
	static final int LEFT = 1 << 0;

	/**
	 * 指定纵向坐标为字符垂直中心。
	 */
	static final int TOP = 1 << 1;

	/**
	 * 指定横向坐标为水平右边，即向左移整个字符串宽度。
	 */
	static final int RIGHT = 1 << 3;

	/**
	 * 指定纵向坐标为垂直底端，即向上移动字符高度。
	 */
	static final int BOTTOM = 1 << 5;

	/**
	 * 指定纵向坐标为字符基线，即向上移动一半字符高度。
	 */
	static final int BASELINE = 1 << 6;

	/**
	 * 设置使用的字符显示样式，由STYLE_OUTLINE等常量定义。
	 */
	private byte style;
}
