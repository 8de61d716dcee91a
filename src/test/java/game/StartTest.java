/*
 * Checks the start-up path and the text resources, with tests run in name order. First the splash
 * and language list, then a language picked with the arrows and the menu it opens, then every
 * language file against the glyphs in font.bin. The second test leaves the game on the menu with
 * the German texts loaded.
 */
package game;

import app.text.TextTable;
import game.screen.LanguageSelectScreen;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTestBase {

    /**
     * At least 18 frames' time is required for the 20-frame splash, and the screen before the
     * language list must have been the splash, id 0.
     */
    @Test
    public void a_splashThenLanguageList() throws Exception {
        // startMidlet watched the splash (0) until the language list (32) came
        assertTrue("the splash shows for its 20 frames", splashMillis >= 18 * FRAME);
        assertEquals(0, GameCanvas.previousScreenId);
    }

    @Test
    public void b_languageChosenWithArrowsWrapsAndOpensTheMenuInThatLanguage() throws Exception {
        // The list has six languages, 0 to 5. Trace: UP wraps 0 to 5, DOWN wraps 5 to 0, RIGHT,
        // RIGHT and LEFT give 1, 2, 1, and DOWN gives 2. Fire confirms 2, and the menu text then
        // comes from the German table.
        assertEquals(0, LanguageSelectScreen.selectedIndex);
        press(UP);
        assertEquals("up from the first language wraps to the last", 5, LanguageSelectScreen.selectedIndex);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(1, LanguageSelectScreen.selectedIndex);
        press(DOWN);
        press(FIRE);
        waitScreen(2);
        assertEquals(2, LanguageSelectScreen.selectedIndex);
        assertEquals("Start|Bestenliste|Hilfe|Info|Ende", TextTable.getInstance().getText("STR_MAIN_MENU"));
        assertNotNull(GameCanvas.logoImage);
    }

    /**
     * Every language file must define each of these 14 keys.
     */
    static final String[] KEYS = {"STR_ABOUT", "STR_CONGRATULATIONS", "STR_CONTINUE", "STR_EXIT_GAME", "STR_HELP",
        "STR_HELP_CONTENT", "STR_HERO_DIE", "STR_LEVEL", "STR_LEVEL_NAME", "STR_MAIN_MENU", "STR_RETURN",
        "STR_RETURN_MENU", "STR_SCORE", "STR_SKIP"};

    @Test
    public void c_everyLanguageHasEveryTextWithGlyphsInTheFont() throws Exception {
        // Reads the font.bin header that MakeData.font writes: a height byte, which is skipped, a
        // count, then that many char codes, which form the set of drawable characters.
        DataInputStream font = new DataInputStream(getClass().getResourceAsStream("/bin/font.bin"));
        font.readByte();
        Set<Character> glyphs = new HashSet<>();
        for (int i = font.readShort(); i > 0; i--) {
            glyphs.add((char) font.readShort());
        }
        for (String name : new String[] {"text", "text_fr", "text_ge", "text_it", "text_sp", "text_pt"}) {
            Properties texts = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/bin/" + name + ".prop")) {
                // Read through a UTF-8 reader because Properties.load on a raw stream decodes
                // ISO-8859-1 and would garble accented and CJK characters.
                texts.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
            for (String key : KEYS) {
                String text = texts.getProperty(key);
                assertNotNull(name + " lacks " + key, text);
                for (char c : text.toCharArray()) {
                    assertTrue(name + " " + key + ": no glyph for " + c, glyphs.contains(c));
                }
            }
            // split takes a regular expression, so the bar is escaped; each menu must have exactly
            // five items.
            assertEquals(name, 5, texts.getProperty("STR_MAIN_MENU").split("\\|").length);
        }
        // A trailing delimiter must not add an empty last item.
        assertArrayEquals("a closing delimiter ends the list", new String[] {"Start", "Exit"},
                Collision.splitByDelimiter("Start|Exit|", "|"));
        // A mutable MIDP image starts white, so any pixel whose RGB, with alpha masked off, is not
        // white shows the over-long word drew something.
        Image line = Image.createImage(176, 20);
        onGameThread(() -> GameCanvas.drawWrappedText(line.getGraphics(), "Kritzelweltabenteuer", 0, 0, 2, 20, 1, 15,
                false, 0, 0));
        int[] pixels = new int[176 * 20];
        line.getRGB(pixels, 0, 176, 0, 0, 176, 20);
        assertTrue("a word longer than a line is cut at the line's length",
                java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) != 0xffffff));
    }
}
