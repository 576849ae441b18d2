/*
 * Drives map combat through simulated key presses and scripted dice rolls, then checks the
 * resulting game state. Each test starts a fresh game with Phone.newGameOnMap, positions roles
 * with Phone.place and queues rolls with Phone.dice before acting. The attack helper walks the
 * command menu and waits until GameCanvas settles, so the assertions read finished static state in
 * Role and GameCanvas. Where possible, expected values come from Role's own formulas, read before
 * the action, rather than from fixed numbers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CombatTest {
    /**
     * Roll queued where a check must pass; the tests that use it expect the blow to land.
     */
    static final int HIT = 0;
    /**
     * Roll queued where a check must fail; it shares its value with NO_CRITICAL, and the two
     * differ only in which check they are queued for.
     */
    static final int MISS = 99;
    static final int NO_CRITICAL = 99;

    /** Cursor on the attacker, its attack command, the target chosen, the exchange played out. */
    static void attack(Role attacker, Role target) throws Exception {
        Phone.place(attacker, attacker.map_x, attacker.map_y);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(62));
        // Each RIGHT press moves to the next candidate, for up to four presses; the assert below
        // fails if the target is not among the first five.
        for (int i = 0; i < 4 && Role.actingRole != target; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(target, Role.actingRole);
        Phone.press(Phone.FIRE);
        // Both conditions are needed: mapState leaving 3 alone could still leave work pending, so
        // the assertions would see a half-finished exchange.
        Phone.waitFor("the exchange to end", () -> GameCanvas.mapState != 3 && !GameCanvas.pending());
    }

    static int uses(Role role) {
        // Byte 1 of the first weapon entry, which these tests treat as its remaining uses.
        return ((byte[]) role.weapon_dynamic_array.elementAt(0))[1];
    }

    @Test
    void attackTakesTheRulesDamageWithCounterAndSecondStrikeAndWearsTheWeapon() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Role archer = Role.findById(22);
        Phone.place(hero, 6, 2);
        // The damage is added to current HP, so getAttackDamage yields a signed change; it is read
        // before the fight because the fight alters the HP it depends on.
        int heroHp = hero.current_blood_volume + Role.getAttackDamage(archer, hero, false);
        // Doubled because the hero strikes twice: once at the start of the exchange and again as
        // the second strike.
        int archerHp = archer.current_blood_volume + 2 * Role.getAttackDamage(hero, archer, false);
        int heroUses = uses(hero);
        int archerUses = uses(archer);
        // Three hit and critical pairs, one each for the hero's strike, the archer's counter and
        // the hero's second strike.
        Phone.dice(HIT, NO_CRITICAL, HIT, NO_CRITICAL, HIT, NO_CRITICAL);
        attack(hero, archer);
        assertEquals(archerHp, archer.current_blood_volume);
        assertEquals(heroHp, hero.current_blood_volume);
        // Two swings cost the hero two uses; the archer's single counter costs one.
        assertEquals(heroUses - 2, uses(hero));
        assertEquals(archerUses - 1, uses(archer));
        // Flag 7 marks a unit that has acted; the enemy-phase test shows that a new round clears
        // it.
        assertTrue(hero.hasFlag((byte) 7));
        assertEquals(0, hero.level, "experience short of 100 is no level-up");
    }

    @Test
    void battleSceneWhenAnimationsAreOnThenBackOnTheTiles() throws Exception {
        Phone.newGameOnMap();
        Phone.press(Phone.PAUSE);
        // The option label is built from text 34 with text 42 as its argument, and choosing it
        // switches battle animations on.
        Phone.choose(GameText.formatArg(34, Phone.text(42)));
        Phone.press(Phone.BACK);
        assertTrue(GameCanvas.battleAnim);
        Role hero = Role.findById(0);
        Role archer = Role.findById(22);
        Phone.place(hero, 6, 2);
        Phone.press(Phone.FIRE);
        Phone.choose(Phone.text(62));
        Phone.dice(MISS, MISS, MISS);
        // The key is sent straight to the canvas instead of through the attack helper, because
        // that helper's wait on mapState would not cover the battle scene.
        GameMIDlet.gameCanvas.keyPressed(Phone.FIRE);
        Phone.waitFor("the battle scene", () -> GameCanvas.screenMode == 12);
        Phone.waitFor("the map", () -> GameCanvas.screenMode == 10 && !GameCanvas.pending());
        // Pixel positions are tile times 24, so both units are drawn back on their tiles after the
        // scene: hero at column 6, archer at column 7 and row 2.
        assertEquals(6 * 24, hero.pixelX);
        assertEquals(7 * 24, archer.pixelX);
        assertEquals(2 * 24, archer.pixelY);
    }

    @Test
    void missLeavesHpAndCounterNeedsRange() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Role archer = Role.findById(22);
        Phone.place(hero, 6, 2);
        int archerHp = archer.current_blood_volume;
        Phone.dice(MISS, MISS, MISS);
        attack(hero, archer);
        assertEquals(archerHp, archer.current_blood_volume);

        Role trainee = Role.findById(2);
        Role knight = Role.findById(21);
        // Equipping weapon 5 and standing two tiles off means the knight cannot counter, so only
        // four rolls are needed and the trainee keeps its HP.
        trainee.add_to_weapon_list((byte) 5);
        Role.equipWeapon((byte[]) trainee.weapon_dynamic_array.lastElement(), trainee);
        Phone.place(trainee, 9, 4);
        int traineeHp = trainee.current_blood_volume;
        int knightHp = knight.current_blood_volume;
        Phone.dice(HIT, NO_CRITICAL, HIT, NO_CRITICAL);
        attack(trainee, knight);
        assertEquals(traineeHp, trainee.current_blood_volume, "a lance does not reach two tiles");
        assertTrue(knight.current_blood_volume < knightHp);
    }

    @Test
    void staffHealsAWoundedAlly() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Role cleric = Role.findById(1);
        hero.current_blood_volume = 10;
        Phone.place(hero, 1, 4);
        Phone.place(cleric, 2, 4);
        attack(cleric, hero);
        // The heal is the cleric's magic plus 10; with magic 5 the hero would rise from 10 to 25.
        assertEquals(10 + cleric.magic_mo_li + 10, hero.current_blood_volume);
    }

    @Test
    void areaWeaponStrikesEveryHostileInRange() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        hero.jobMask |= 16;
        hero.add_to_weapon_list((byte) 34);
        Phone.place(hero, 9, 3);
        Role.equipWeapon((byte[]) hero.weapon_dynamic_array.lastElement(), hero);
        int[] before = {Role.findById(20).current_blood_volume, Role.findById(21).current_blood_volume, Role.findById(22).current_blood_volume};
        // No rolls are queued; the area strike is checked without scripted dice.
        Phone.dice();
        attack(hero, Role.findById(20));
        // One actor for each of the three hostiles in reach.
        assertEquals(3, GameCanvas.actors.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(Role.findById(20 + i).current_blood_volume < before[i]);
        }
    }

    @Test
    void bossFelledByAnAreaWeaponHandsItsWeaponToTheAttacker() throws Exception {
        Phone.newGameOnMap();
        // Locking the canvas keeps the game thread from running while the level loads.
        synchronized (GameMIDlet.gameCanvas) {
            GameMIDlet.gameCanvas.startLevel(3, 5);
        }
        Phone.choose(Phone.text(76));
        Role mage = Role.findById(4);
        Role boss = Role.findById(98);
        mage.add_to_weapon_list((byte) 35);
        Role.equipWeapon((byte[]) mage.weapon_dynamic_array.lastElement(), mage);
        Phone.place(boss, 5, 4);
        Phone.place(Role.findById(70), 7, 4);
        Phone.place(mage, 6, 4);
        // At 1 HP, and adjacent to the mage while the chosen target stands on the far side, the
        // boss falls to the area strike alone.
        boss.current_blood_volume = 1;
        Phone.dice();
        attack(mage, Role.findById(70));
        assertEquals(0, boss.current_blood_volume);
        assertEquals(15, ((byte[]) mage.weapon_dynamic_array.lastElement())[0]);
    }

    @Test
    void killGivesExperienceAndTheLevelUpRises() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Role archer = Role.findById(22);
        archer.current_blood_volume = 1;
        hero.extraByte = 90;
        Phone.place(hero, 6, 2);
        // Experience wraps at 100: if the kill gives 30, then 90 + 30 = 120, which leaves 20 and
        // raises the level once.
        int exp = (90 + Role.calculationExp(hero, archer, true)) % 100;
        byte power = hero.power_li_liang;
        byte move = hero.move_yi_dong;
        // One pair of rolls is enough because the kill ends the exchange before any counter.
        Phone.dice(HIT, NO_CRITICAL);
        attack(hero, archer);
        assertEquals(0, archer.current_blood_volume);
        assertFalse(archer.visible);
        assertEquals(exp, hero.extraByte);
        assertEquals(1, hero.level);
        assertEquals(power + 1, hero.power_li_liang);
        assertEquals(move, hero.move_yi_dong, "move has no chance to rise");
    }

    @Test
    void traineeLevelUpAnnouncesTheClassChoice() throws Exception {
        Phone.newGameOnMap();
        Role trainee = Role.findById(2);
        Role archer = Role.findById(22);
        archer.current_blood_volume = 1;
        trainee.extraByte = 90;
        Phone.place(trainee, 6, 2);
        Phone.dice(HIT, NO_CRITICAL);
        attack(trainee, archer);
        // mapState 8 is the class-choice menu, which lists the weapon names as options.
        assertEquals(8, GameCanvas.mapState);
        assertArrayEquals(GameCanvas.text.weaponNames, GameCanvas.menu);
        Phone.choose(GameCanvas.text.weaponNames[1]);
        // Choosing entry 1 sets jobId to 6 and returns the map to state 0.
        assertEquals(6, trainee.jobId);
        assertEquals(0, GameCanvas.mapState);
    }

    @Test
    void enemyPhaseMovesTowardThePlayerAndStrikes() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Role knight = Role.findById(21);
        // 100 HP lets the hero survive the knight's strike, and hiding roles 20 and 22 leaves the
        // knight to act.
        hero.all_blood_volume = 100;
        hero.current_blood_volume = 100;
        Phone.place(Role.findById(1), 0, 9);
        Phone.place(Role.findById(2), 1, 9);
        Role.findById(20).visible = false;
        Role.findById(22).visible = false;
        Phone.place(hero, 9, 5);
        // Manhattan distance from the hero's tile, compared again after the enemy phase.
        int distance = Math.abs(knight.map_x - 9) + Math.abs(knight.map_y - 5);
        Phone.dice();
        Phone.press(Phone.PAUSE);
        // Text 29 ends the player's turn and starts the enemy phase.
        Phone.choose(Phone.text(29));
        Phone.waitFor("round 2", () -> GameCanvas.round_hui_he == 2 && GameCanvas.mapState == 0 && !GameCanvas.pending());
        assertTrue(Math.abs(knight.map_x - 9) + Math.abs(knight.map_y - 5) < distance);
        assertTrue(hero.current_blood_volume < 100);
        assertFalse(hero.hasFlag((byte) 7), "a new round frees the units");
    }

    @Test
    void killingTheLastEnemyLeadsToTheNextStagesPreparation() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        Role archer = Role.findById(22);
        // Zeroing roles 20, 21 and 23 makes the 1 HP archer the last enemy standing.
        Role.findById(20).current_blood_volume = 0;
        Role.findById(21).current_blood_volume = 0;
        Role.findById(23).current_blood_volume = 0;
        archer.current_blood_volume = 1;
        Phone.place(hero, 6, 2);
        Phone.dice(HIT, NO_CRITICAL);
        attack(hero, archer);
        Phone.waitFor("the preparation", () -> GameCanvas.screenMode == 3);
        assertEquals(1, GameCanvas.duo_shao_guan);
        assertEquals(0, GameCanvas.fadeTarget);
        assertTrue(GameEvent.isFlagSet(0));
        // The stage change removes the archer from lookup entirely.
        assertNull(Role.findById(22));
    }

    @Test
    void heroFallingEndsTheGame() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        hero.current_blood_volume = 1;
        // With roles 20 and 21 hidden, only the remaining enemies act, and any strike fells the 1
        // HP hero.
        Role.findById(20).visible = false;
        Role.findById(21).visible = false;
        Phone.place(hero, 4, 2);
        Phone.dice();
        Phone.press(Phone.PAUSE);
        Phone.choose(Phone.text(29));
        Phone.waitFor("the story", () -> GameCanvas.screenMode == 19);
        // Only the first four characters are compared, so the page text only has to start like
        // text 274.
        assertEquals(Phone.text(274).substring(0, 4), GameCanvas.pageLines[0].substring(0, 4));
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.screenMode);
        assertFalse(GameCanvas.inGame);
    }

    @Test
    void moonOrbRaisesTheChancesOfEachLevelUpWithoutAddingUp() throws Exception {
        Phone.newGameOnMap();
        Role hero = Role.findById(0);
        // Item 54 raises the first growth chance by 10 over the base table.
        hero.add_to_other_wuping((byte) 54);
        byte[] first = Role.getGrowthChances(hero, 0, 0);
        byte[] second = Role.getGrowthChances(hero, 0, 0);
        assertEquals(Role.growthChances[0][0] + 10, first[0]);
        // Identical results from two calls show that the bonus is applied to each returned array
        // and is not stored, so it does not build up.
        assertArrayEquals(first, second);
    }
}
