/*
 * Plays stage 0 on the map through the headless phone. It covers loaded houses and units, moving
 * within range and undoing, house visits, a full inventory falling back to the shared stock, using
 * items, a refused class item, shop purchases and the unit status page. Each test starts a new
 * game and sets unit positions directly with Phone.place, placing the unit and the cursor
 * together. Menu entries are picked by their string-table labels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StageTest {
    @Test
    void stageLoadsWithItsHousesAndUnits() throws Exception {
        Phone.newGameOnMap();
        assertEquals(0, GameCanvas.duo_shao_guan);
        assertEquals(1, GameCanvas.round_hui_he);
        for (int i = 0; i < GameEvent.mapItems.length; i++) {
            byte[] row = GameEvent.mapItems[i];
            // Each house item row holds its tile x and y at indexes 1 and 2, and that tile must be
            // a house.
            assertTrue(GameCanvas.isHouseTile(row[1], row[2]));
        }
        assertNotNull(GameEvent.triggerGrid);
        assertNotNull(Role.findById(0));
        assertNotNull(Role.findById(20));
        assertEquals(2, Role.findById(20).kind);
        assertEquals(1, Role.findById(19).kind);
    }

    @Test
    void unitMovesWithinItsRangeOnly() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Phone.place(hero, 1, 8);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(61));
        // From (1,8), six UPs put the cursor at (1,2), six tiles away, so FIRE is refused and
        // mapState stays 2. Three DOWNs and a RIGHT then reach (2,5), four tiles away, which the
        // move accepts.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(2, GameCanvas.mapState, "six tiles away is beyond a move of 5");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, hero.map_x);
        assertEquals(5, hero.map_y);
        assertEquals(1, GameCanvas.mapState);
        Phone.press(Phone.BACK);
        assertEquals(1, hero.map_x, "key 0 undoes the move");
        assertEquals(8, hero.map_y);
        // After BACK has undone the move, the entry at text 67 still leaves flag 7 set on the
        // hero.
        Phone.choose(Phone.text(67));
        assertTrue(hero.hasFlag((byte) 7));
    }

    @Test
    void visitHandsOverTheHouseItemAndTheVillagerStory() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        // The house at (2,3) hands over item 35. The second visit, at (7,3), opens a story page
        // whose first three characters must match text 286 (273 + 13).
        Phone.place(hero, 2, 3);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(64));
        assertEquals(35, ((byte[]) hero.weapon_dynamic_array.lastElement())[0]);
        Role other = Role.findById(2);
        Phone.place(other, 7, 3);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(64));
        Phone.waitFor("the story", () -> GameCanvas.screenMode == 19);
        assertEquals(Phone.text(273 + 13).substring(0, 3), GameCanvas.pageLines[0].substring(0, 3));
        Phone.press(Phone.FIRE);
        assertEquals(10, GameCanvas.screenMode);
    }

    @Test
    void fullListFallsBackToTheStock() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        // Adds item 1 until add_to_weapon_list refuses, which the test expects at nine items, so
        // the house item has to go to Role.itemStock.
        while (hero.add_to_weapon_list((byte) 1)) {
        }
        int stock = Role.itemStock.size();
        Phone.place(hero, 2, 3);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(64));
        assertEquals(stock + 1, Role.itemStock.size());
        assertEquals(9, hero.weapon_dynamic_array.size());
    }

    @Test
    void vulneraryRaisesHp() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        // HP 20 plus the vulnerary's heal gives the expected 30. The item's menu label carries its
        // count, 3.
        hero.current_blood_volume = 20;
        Phone.place(hero, 1, 8);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(63));
        Phone.choose(Phone.text(167 + 40) + " 3");
        Phone.choose(Phone.text(17));
        assertEquals(30, hero.current_blood_volume);
        assertTrue(hero.hasFlag((byte) 7));
    }

    @Test
    void droppedWeaponUnequipsItsOwnerWhoeverIsCommanded() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        // Another unit is commanded while the hero drops its first weapon, so unequipping must
        // follow the item's owner, not Role.activeRole.
        Role.activeRole = Role.findById(2);
        hero.removeItem((byte[]) hero.weapon_dynamic_array.elementAt(0));
        assertEquals(0, hero.equippedWeapon);
    }

    @Test
    void classItemRefusedWithoutTheLevel() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        // Item 52 needs a level the hero lacks, so jobId stays 0 and flag 7 stays clear.
        hero.add_to_other_wuping((byte) 52);
        Phone.place(hero, 1, 8);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(63));
        Phone.choose(Phone.text(166 + 52) + " 1");
        Phone.choose(Phone.text(17));
        assertEquals(0, hero.jobId);
        assertFalse(hero.hasFlag((byte) 7));
    }

    @Test
    void shopSellsAtItsPriceIntoTheStock() throws Exception {
        Phone.newGameOnMap();
        Phone.press(Phone.PAUSE, Phone.BACK);
        Phone.press(Phone.PAUSE);
        Phone.choose(Phone.text(2));
        assertEquals(3, GameCanvas.screenMode);
        Phone.choose(Phone.text(78));
        Phone.choose(Phone.text(68));
        int money = Role.money;
        // Shop labels read the item name, then its price. Buying item 41 takes that price from
        // money and puts the item first in the stock.
        Phone.choose(Phone.text(166 + 41) + " " + Role.getWeaponPrice((byte) 41));
        assertEquals(money - Role.getWeaponPrice((byte) 41), Role.money);
        assertEquals(41, ((byte[]) Role.itemStock.elementAt(0))[0]);
        // With only 10 money the same purchase must leave both money and the stock size unchanged.
        Role.money = 10;
        Phone.choose(Phone.text(166 + 41) + " " + Role.getWeaponPrice((byte) 41));
        assertEquals(10, Role.money);
        assertEquals(1, Role.itemStock.size());
    }

    @Test
    void unitStatusShowsSideClassLevelHpStatsAndItems() throws Exception {
        Phone.newGameOnMap();
        Phone.press(Phone.PAUSE);
        Phone.choose(Phone.text(33));
        Phone.choose(GameCanvas.menu[0]);
        String page = String.join("", GameCanvas.pageLines);
        for (String part : new String[] {Phone.text(132), Phone.text(47), Phone.text(154), "35/35", Phone.text(167), Phone.text(207)}) {
            assertTrue(page.contains(part), part + " in " + page);
        }
    }
}
