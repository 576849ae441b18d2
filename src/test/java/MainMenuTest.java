/*
 * Drives the headless phone through the main menu. It checks that the menu labels come from the
 * loaded string table, and that the help page has its key tokens replaced and its lines wrapped to
 * the screen. It also checks that leaving a game for the main menu and continuing returns to the
 * map. Phone starts the MIDlet only once, so all tests share its static state, and each test first
 * puts the game where it needs it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

public class MainMenuTest {
    @Test
    void startShowsTheMainMenuFromTheLoadedTable() throws Exception {
        Phone.toMainMenu();
        // The loaded table must hold exactly 416 strings, so a text.dat with more or fewer entries
        // fails here.
        assertEquals(416, GameText.stringTable.length);
        assertEquals("新游戏", GameCanvas.text.mainMenu[0]);
        assertArrayEquals(GameCanvas.text.mainMenu, GameCanvas.menu);
    }

    @Test
    void helpPageExpandsKeyTokensAndWrapsToTheScreen() throws Exception {
        Phone.toMainMenu();
        // The entry at text 3 opens a submenu, which is mode 2 as the BACK below shows, and text
        // 11 in it shows the help page in mode 1.
        Phone.choose(Phone.text(3));
        Phone.choose(Phone.text(11));
        assertEquals(1, GameCanvas.screenMode);
        String page = String.join("", GameCanvas.pageLines);
        assertFalse(page.contains("%K"), page);
        assertTrue(page.contains("5/中心键"), page);
        assertTrue(page.contains("2/8/4/6/方向键/导航键"), page);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        assertTrue(GameCanvas.pageLines.length > 3);
        for (String line : GameCanvas.pageLines) {
            // Each wrapped line must fit the screen width less 12 pixels, measured in the medium
            // plain system font.
            assertTrue(font.stringWidth(line) <= GameCanvas.screenWidth - 12, line);
        }
        Phone.press(Phone.BACK);
        assertEquals(2, GameCanvas.screenMode);
    }

    @Test
    void continueReturnsToTheGameInProgress() throws Exception {
        Phone.newGameOnMap();
        Phone.press(Phone.PAUSE);
        // From the pause menu, text 22 leads to the main menu (mode 0), and text 0 there brings
        // back the map (mode 10).
        Phone.choose(Phone.text(22));
        assertEquals(0, GameCanvas.screenMode);
        Phone.choose(Phone.text(0));
        assertEquals(10, GameCanvas.screenMode);
    }
}
