/*
 * Loads the localized text resource chosen by LanguageSelectScreen.selectedIndex into a Hashtable
 * of key/value strings and serves lookups through one shared instance. Loading happens only in the
 * constructor, so the language in effect at the first getInstance call is the one kept.
 */
package app.text;

import game.screen.LanguageSelectScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 游戏字符串资源管理。
 */
public final class TextTable {

	private Hashtable entries;

	private static TextTable instance;

	// 私有构造方法，禁止外部创建。
	private TextTable() {
		load();
	}

	// 加载当前语言的字符串表。
	private void load() {
		if(entries != null)entries.clear();
		entries = new Hashtable(60);
		
		DataInputStream dis = null;
		try {

	
			// Indices 0 to 5 each select one resource under /bin; other values open none.
			switch (LanguageSelectScreen.selectedIndex) {
			case 0:
			
				dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" + "text.prop"));
				break;
			case 1:
				dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" + "text_fr.prop"));
				break;
			case 2:
				dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" + "text_ge.prop"));
				break;
			case 3:
				dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" + "text_it.prop"));
				break;
			case 4:
				dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" + "text_sp.prop"));
				break;
			case 5:
				dis = new DataInputStream("".getClass().getResourceAsStream("/bin/" + "text_pt.prop"));
				break;
			default:

				break;
			}
			
			// The whole stream is buffered before decoding so that multi-byte UTF-8 sequences stay
			// intact.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			for (int b; (b = dis.read()) != -1;) {
				buffer.write(b);
			}
			String s = new String(buffer.toByteArray(), "UTF-8");

			int j = s.length() - 2;
			// Lines are cut at '\n' and split at the first '='. Key and value are trimmed, so "
			// title = Hello \r" gives "title" and "Hello"; lines without '=' are skipped, and a
			// repeated key keeps its last value.
			for (int i = 0; i < j;) {
				String line = "";

				String word = s.substring(i, i + 1);
				i++;
				do {
					if (word.equals("\n")) {
						break;
					}
					line += word;
					word = s.substring(i, i + 1);
					++i;
				} while (i < s.length());

				if (line != null && !line.equals("")) {
					int index = line.indexOf("=");
					if (index != -1) {
						String kw = line.substring(0, index).trim();
						String vw = line.substring(index + 1,
								line.length()).trim();
						entries.put(kw, vw);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
	}

	/**
	 * 获取TextTable单例对象实例。
	 */
	public static TextTable getInstance() {
		if (instance == null) {
			instance = new TextTable();
		}
		return instance;
	}

	public final String getText(String key) {
		entries.containsKey(key);
		// Returns null for a key that is not in the table.
		return (String) entries.get(key);
	}

}
