/*
 * Runs a turn-based tactics game on a MIDP full-screen canvas. A thread in run calls tick about
 * every 50 ms under the canvas lock, then repaints and waits for paint, which takes the same lock.
 * Key presses collect as bit flags in keys; tick takes them once per pass and routes them by
 * screenMode and mapState to the menus, text pages, map commands and shop or item lists. All state
 * is static and shared with GameEvent and Role, whose events, shapes and effects animate the map
 * and battle scene and hold input back while pending is true. A fight is planned whole in
 * startExchange as a queue of strike events, which stepCombat passes to GameEvent one at a time
 * before endExchange returns to the map; the enemy phase acts for at most one living enemy per
 * call, and only when nothing is pending.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and loop. screenMode 0 is the main menu, 1 a text page, 2 the help menu, 3 a
 * stage's preparation, 4 the shop, 5 the shop's list, 6 the unit list, 10 the map, 11 the pause
 * menu, 12 the battle scene and 19 a story text. On the map, mapState 0 is the free cursor, 1 the
 * command menu, 2 the move, 3 the target choice, 4 the unit's items, 5 an item's actions, 6 the
 * stock, 7 the enemy phase and 8 the class choice.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenMode;
    /**
     * Index of the loaded stage, set by loadStage; shown one-based in the preparation title,
     * passed to the shop's item list, and compared with 9 in winStage to choose between the next
     * stage and the ending.
     */
    public static int duo_shao_guan;
    /**
     * Round counter: sortie sets it to 1 and stepEnemyPhase raises it after the last enemy. Each
     * reinforcement row whose first byte equals the new value spawns that round.
     */
    public static int round_hui_he;
    /**
     * Map size in tiles, read as one byte each from the stage file; it bounds getTileType,
     * moveCursor, the reach arrays and the camera clamp.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Canvas size in pixels, refreshed by the constructor, sizeChanged and every paint, so layout
     * code reads the current size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Flips every fourth tick; it drives the blinking free cursor and the two-tone menu highlight.
     */
    public static boolean blinkOn;
    /**
     * While false, drawMap still draws tiles and units but leaves out the move and target frames,
     * cursor, info bar and map menu; tick sets it true again when blockInput lifts.
     */
    public static boolean canDraw = true;
    /**
     * When 0 or more, openPrep adds a first title line from string 15 with fadeTarget + 1; newGame
     * resets it to -1.
     */
    public static int fadeTarget = -1;
    public static Random random = new Random();
    /**
     * The roles struck in the current exchange: the single defender, or for weapons 34 and 35
     * every target findTargets found. endExchange walks it to restore positions and award a fallen
     * boss's weapon.
     */
    public static Vector actors = new Vector();
    public static String playerName = "";
    /**
     * One shift per pose 0..3 for the weapon stroke: swords, lances and axes, each for the
     * player's side and then the enemy's.
     */
    public static byte[][] weaponFrameTable = {{0, 0, -6, 10}, {0, 0, -6, 12}, {0, 0, -4, 8}, {0, 0, -4, 9}, {0, 0, -8, 14}, {0, 0, -8, 15}};
    /**
     * One shift per pose 0..3 for the armour stroke.
     */
    public static byte[][] armorFrameTable = {{0, 0, -1, 2}, {0, 0, -2, 3}, {0, 1, -2, 4}, {0, 0, -1, 3}};
    /**
     * Highlighted row of the current menu; openMenu resets it to 0 and moveHighlight keeps it
     * within 0..menu.length-1.
     */
    public static int selectedIndex;
    /**
     * Pause entry 4 toggles it. When false, startExchange stays on the map instead of switching to
     * the battle scene (screenMode 12).
     */
    public static boolean battleAnim = true;
    public static int mapState;
    /**
     * Set by newGame and cleared when an ending story closes; the main menu's continue entry does
     * nothing while it is false.
     */
    public static boolean inGame;
    /**
     * Wrapped text for the kind-6 shape, set through setToastText.
     */
    private static String[] toastLines = {""};
    /**
     * Indexed tiles[y][x] with one row of mapCols bytes per map row; null until the first stage
     * loads, and getTileType treats null as off-map.
     */
    private static byte[][] tiles;
    /**
     * One row of three bytes per reinforcement: the round it comes in, then the two coordinates
     * passed to Role.add_people.
     */
    private static byte[][] reinforcements = new byte[0][];
    /**
     * Pixel offset of the screen's top-left corner on the map, set only through updateCamera's
     * clamp.
     */
    private static int camX;
    private static int camY;
    /**
     * Bit set from keyPressed: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 back (key 0), 256 key 7,
     * 512 key 9. Several presses between two ticks merge into one value.
     */
    private static int keys;
    private static int ticks;
    static GameText text;
    private static Font font;
    /**
     * Index 0 is the sprite as loaded, 1 a recoloured copy for kind-2 roles and 2 another recolour
     * for roles with flag 7; an entry stays null if loading failed.
     */
    private static Image[] unitImages = new Image[3];
    /**
     * Rows of whichever menu is open; drawMenu, moveHighlight and menuChosen all read it, so every
     * menu screen must set it through openMenu.
     */
    static String[] menu;
    private static String menuTitle;
    /**
     * Maps a command-menu row to its command number (see openCommands); null for the other menus.
     */
    private static int[] menuIds;
    /**
     * Parallel to menu rows in the unit, shop, item and stock lists, holding a Role or an item
     * byte array per row, so a chosen row index selects its object directly.
     */
    private static Vector listItems = new Vector();
    /**
     * Wrapped lines of the open text page; pageTop is the first line shown and pageBack the
     * screenMode that back or fire returns to.
     */
    static String[] pageLines;
    private static int pageTop;
    private static int pageBack;
    /**
     * Screen to return to from help, the unit list and story pages; the value 11 means the pause
     * menu, anything else the main menu or preparation.
     */
    private static int helpBack;
    private static int unitsBack;
    private static int storyBack;
    /**
     * Set by endGame, so closing that story page ends the run, clears all events and returns to
     * the main menu instead of pageBack.
     */
    private static boolean endAfterStory;
    /**
     * Tiles computed by reach when Move is chosen; mapKeys only accepts a destination marked true
     * here.
     */
    private static boolean[][] reachable;
    private static Vector targets = new Vector();
    private static int targetIndex;
    /**
     * The player unit being commanded; moved, fromX and fromY let the command menu's back key
     * return it to the tile it started from.
     */
    private static Role unit;
    private static boolean moved;
    private static int fromX;
    private static int fromY;
    private static byte[] chosenItem;
    /**
     * Planned kind-28 strike events not yet started; stepCombat moves them one at a time into
     * activeEvents.
     */
    private static Vector strikes = new Vector();
    /**
     * True from startExchange until endExchange; while true, pending holds input back and tick
     * leaves win, loss and enemy-phase checks aside.
     */
    private static boolean fighting;
    private static Role fightAttacker;
    private static Role fightDefender;
    /**
     * Enemies still to act this enemy phase, filled by startEnemyPhase and emptied one per
     * stepEnemyPhase call.
     */
    private static Vector enemyQueue = new Vector();
    /**
     * Set when the kind-9 event added by sortie finishes; tick calls winStage once animations are
     * done.
     */
    private static boolean stageWon;
    /**
     * Which shop list was opened last (true for the list chosen by entry 1), so buy can rebuild
     * the same list.
     */
    private static boolean listKind;
    /**
     * 10 after leaving the map through the pause menu, so the main menu's continue entry returns
     * to the map; otherwise continue opens the preparation menu.
     */
    private static int resumeMode;
    /**
     * 0 for the player's phase and 1 for the enemy's; drawShape uses it to pick the round banner's
     * team line.
     */
    private static int phase;
    /**
     * The mapState to restore after the class choice (state 8), since that choice can open from
     * the player's turn or from the enemy phase.
     */
    private static int classBack;

    /**
     * Loads the strings and unit sprite; any failure is printed and the canvas still opens the
     * main menu, leaving the failed images null.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        try {
            GameText.loadStrings("/text.dat");
            InputStream in = getClass().getResourceAsStream("/unit.png");
            // The whole PNG is read into one array because the two recolours below work on raw
            // bytes before each image is decoded.
            byte[] png = new byte[in.available()];
            new DataInputStream(in).readFully(png);
            in.close();
            unitImages[0] = Image.createImage(png, 0, png.length);
            // The enemy copy is recoloured on a clone, so the original bytes stay intact for the
            // third recolour.
            byte[] red = (byte[]) png.clone();
            GameText.recolorPng(red, 16);
            unitImages[1] = Image.createImage(red, 0, red.length);
            // This runs only after image 0 is decoded from the same array, so that image keeps the
            // unchanged colours.
            GameText.recolorPng(png, -1);
            unitImages[2] = Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        text = new GameText();
        openMainMenu();
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Both ends are inclusive: randomRange(1, 100) gives 1..100. max must not be below min, since
     * nextInt needs a positive bound.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Two roles are hostile when exactly one of them has kind 2: kinds 0 and 1 are on one side.
     * For example kinds 0 and 1 give false, 0 and 2 give true, 2 and 2 false.
     */
    public static boolean isHostileToPerson(Role a, Role b) {
        return (a.kind == 2) != (b.kind == 2);
    }

    /**
     * Off-map squares report 5, which tileMoveCost prices at 99, so reach never steps outside the
     * map.
     */
    public static int getTileType(int x, int y) {
        if (tiles == null || x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return 5;
        }
        return tiles[y][x];
    }

    /**
     * Plain 1, forest 2, hill 3, house 1, water and wall 99 (more than any move), fort and castle
     * 1.
     */
    public static int tileMoveCost(int type) {
        // Example: with 4 move points, a type-1 tile leaves 2, a type-2 tile after it would need
        // 3, so the walk stops there.
        switch (type) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 4:
            case 5:
                return 99;
            default:
                return 1;
        }
    }

    /**
     * Type 3 is also the tile drawMap marks with a roof triangle.
     */
    public static boolean isHouseTile(int x, int y) {
        return getTileType(x, y) == 3;
    }

    /**
     * Centres the 24-pixel tile at px, py and clamps to the map edges. With a 240-pixel width and
     * a 20-column (480-pixel) map, px 0 gives 12-120, clamped to 0; px 456 gives 348, clamped to
     * 240. A map narrower than the screen always gives 0.
     */
    public static void updateCamera(int px, int py) {
        camX = Math.max(0, Math.min(px + 12 - screenWidth / 2, mapCols * 24 - screenWidth));
        camY = Math.max(0, Math.min(py + 12 - screenHeight / 2, mapRows * 24 - screenHeight));
    }

    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * The text is wrapped 16 pixels narrower than width, leaving room for the box drawShape draws
     * around kind-6 shapes.
     */
    public static void setToastText(String message, int width) {
        toastLines = GameText.wrapText(message, width - 16, font);
    }

    /**
     * Gives the keypad digit for a single flag, the reverse of keyPressed's numeric mapping;
     * combined or unknown flags give an empty string.
     */
    public String keyFlagName(int flag) {
        switch (flag) {
            case 1:
                return "2";
            case 2:
                return "8";
            case 4:
                return "4";
            case 8:
                return "6";
            case 16:
                return "5";
            case 32:
                return "0";
            case 256:
                return "7";
            case 512:
                return "9";
            default:
                return "";
        }
    }

    public void clearKeys() {
        keys = 0;
    }

    /**
     * Called on the event thread. The flag is ORed in rather than stored, so a press made between
     * two ticks is kept until tick reads it.
     */
    protected void keyPressed(int keyCode) {
        int flag = 0;
        switch (keyCode) {
            case KEY_NUM2:
                flag = 1;
                break;
            case KEY_NUM8:
                flag = 2;
                break;
            case KEY_NUM4:
                flag = 4;
                break;
            case KEY_NUM6:
                flag = 8;
                break;
            case KEY_NUM5:
                flag = 16;
                break;
            case KEY_NUM0:
                flag = 32;
                break;
            case KEY_NUM7:
                flag = 256;
                break;
            case KEY_NUM9:
                flag = 512;
                break;
            default:
                // Other keys go through getGameAction, which can throw for a code the device does
                // not define; such keys then add no flag.
                try {
                    int action = getGameAction(keyCode);
                    flag = action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 4 : action == RIGHT ? 8 : action == FIRE ? 16 : 0;
                } catch (Exception e) {
                    flag = 0;
                }
        }
        keys |= flag;
    }

    /**
     * Held keys keep adding the same flag, so menus and the cursor step on while a key is held.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * The loop ends once GameMIDlet.gameCanvas points to another canvas, or on interrupt.
     * serviceRepaints waits for paint, so each frame shows a finished tick before the next sleep.
     */
    public void run() {
        while (GameMIDlet.gameCanvas == this) {
            synchronized (this) {
                tick();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * An event due this many ticks out or more is held, not counted down, until a condition pulls
     * it forward (finishEvent's window is 100 ticks wide).
     */
    private static final int HELD = 100;

    /**
     * Shapes, effects, strikes, the enemy phase and moving events hold the input back.
     */
    static boolean pending() {
        if (GameEvent.blockInput || GameEvent.busy || fighting || !strikes.isEmpty() || !GameEvent.shapeList.isEmpty()
                || !GameEvent.effectList.isEmpty()) {
            return true;
        }
        // Events are checked only on the map and battle screens. Those with delay at HELD or more
        // are parked and do not block, while any nearer event of the listed kinds does.
        for (int i = 0; (screenMode == 10 || screenMode == 12) && i < GameEvent.activeEvents.size(); i++) {
            GameEvent event = (GameEvent) GameEvent.activeEvents.elementAt(i);
            int kind = event.kind;
            if (event.delay < HELD && (kind == 1 || kind == 2 || kind == 4 || kind == 6 || kind == 7 || kind == 13 || kind == 28 || kind == 29 || kind == 30)) {
                return true;
            }
        }
        return false;
    }

    private void tick() {
        ticks++;
        if (ticks % 4 == 0) {
            blinkOn = !blinkOn;
        }
        // Keys are read and cleared together, so presses made while input is blocked or during the
        // enemy phase are dropped rather than replayed later.
        int k = keys;
        keys = 0;
        if (k != 0 && !pending() && !(screenMode == 10 && mapState == 7)) {
            handleKeys(k);
        }
        if (screenMode == 10 || screenMode == 12) {
            // The copy fixes the set of events that run this tick, whatever the processing adds to
            // or removes from activeEvents; parked events (delay at HELD or more) are left out.
            Vector snapshot = new Vector();
            for (int i = 0; i < GameEvent.activeEvents.size(); i++) {
                GameEvent event = (GameEvent) GameEvent.activeEvents.elementAt(i);
                if (event.delay < HELD) {
                    snapshot.addElement(event);
                }
            }
            for (int i = 0; i < snapshot.size(); i++) {
                GameEvent.processEvent((GameEvent) snapshot.elementAt(i));
            }
            // Finished events leave activeEvents only after the whole pass, and a finished kind 9
            // marks the stage as won.
            for (int i = 0; i < GameEvent.doneEvents.size(); i++) {
                GameEvent done = (GameEvent) GameEvent.doneEvents.elementAt(i);
                if (done.kind == 9) {
                    stageWon = true;
                }
                GameEvent.activeEvents.removeElement(done);
            }
            GameEvent.doneEvents.removeAllElements();
        }
        ageShapes();
        ageEffects();
        // Input unblocks once no exchange is running and no kind-28 or kind-29 event is active,
        // which also turns drawing of map overlays back on.
        if (GameEvent.blockInput && !fighting && !hasEvent(28) && !hasEvent(29)) {
            GameEvent.blockInput = false;
            canDraw = true;
        }
        if (screenMode == 10 || screenMode == 12) {
            stepCombat();
            // Outcomes wait until every animation has ended and no class choice is open. The hero
            // (role id 0) at 0 HP is checked before stageWon, so losing the hero wins over
            // clearing the stage in the same tick.
            if (!fighting && strikes.isEmpty() && GameEvent.shapeList.isEmpty() && GameEvent.effectList.isEmpty()
                    && mapState != 8 && !GameEvent.busy) {
                Role hero = Role.findById(0);
                if (hero != null && hero.current_blood_volume <= 0) {
                    endGame(1);
                } else if (stageWon) {
                    winStage();
                } else if (mapState == 7 && !pending()) {
                    stepEnemyPhase();
                }
            }
        }
    }

    /**
     * The first shape is the one shown; its counter (element 3, or the one before the last for
     * the stat rise) ages, and its effect applies when it first shows.
     */
    private static void ageShapes() {
        if (GameEvent.shapeList.isEmpty()) {
            return;
        }
        short[] shape = (short[]) GameEvent.shapeList.elementAt(0);
        // For kind 2 the counter sits before the last element, after the eight stat rises in
        // elements 1 to 8; for all other kinds it is element 3.
        int t = shape[0] == 2 ? shape.length - 2 : 3;
        // The effect applies while the counter is still 0, before the increment below, so it
        // happens once, on the first tick the shape shows.
        if (shape[t] == 0) {
            switch (shape[0]) {
                case 8:
                    // Kind 8 writes the HP value carried in element 5 into the left actor; a value
                    // of 0 or less also schedules that actor's unhighlight.
                    GameEvent.leftActor.current_blood_volume = (byte) shape[5];
                    if (shape[5] <= 0) {
                        GameEvent.scheduleUnhighlight(0, 6, GameEvent.leftActor);
                    }
                    break;
                case 5:
                    Role role = Role.findById(shape[5]);
                    if (role != null) {
                        role.extraByte = (byte) shape[1];
                    }
                    break;
                case 2:
                    Role r = Role.actingRole;
                    r.power_li_liang += shape[1];
                    r.technology += shape[2];
                    r.speed += shape[3];
                    r.defense_fang_yu += shape[4];
                    r.magic_mo_li += shape[5];
                    r.luck_yun_qi += shape[6];
                    r.all_blood_volume += shape[7];
                    r.move_yi_dong += shape[8];
                    break;
            }
        }
        shape[t]++;
        // Kinds 6 and 2 stay 30 ticks, all others 16, about 1.5 s and 0.8 s at the 50 ms pause.
        // Only the head of the list ages, so shapes show one after another.
        int life = shape[0] == 6 || shape[0] == 2 ? 30 : 16;
        if (shape[t] >= life) {
            GameEvent.shapeList.removeElementAt(0);
        }
    }

    /**
     * When a strike's effect (kinds 0 to 2) ends, the struck unit's blood and HP popup follow,
     * except for the staves that show theirs in playHitEffect.
     */
    private static void ageEffects() {
        // The list is walked backwards so removing an element does not skip the next one.
        for (int i = GameEvent.effectList.size() - 1; i >= 0; i--) {
            short[] effect = (short[]) GameEvent.effectList.elementAt(i);
            effect[3]++;
            if (effect[3] >= 8) {
                GameEvent.effectList.removeElementAt(i);
                // Four-element effects of kinds 0 to 2 that end during a strike (a kind-28 event
                // active) queue the struck unit's blood and HP popup. The value passed to
                // queueBlood is chosen by the sign of savedFlags.
                if (effect.length == 4 && effect[0] <= 2 && hasEvent(28)
                        && !(effect[0] == 2 && (GameEvent.rightActor.equippedWeapon == 36 || GameEvent.rightActor.equippedWeapon == 37))) {
                    GameEvent.queueBlood((byte) (GameEvent.savedFlags < 0 ? 3 : 4));
                    GameEvent.queueHpPopup(GameEvent.savedFlags);
                }
            }
        }
        // Once no effect remains, animPending is cleared.
        if (GameEvent.effectList.isEmpty()) {
            GameEvent.animPending = false;
        }
    }

    private static boolean hasEvent(int kind) {
        for (int i = 0; i < GameEvent.activeEvents.size(); i++) {
            if (((GameEvent) GameEvent.activeEvents.elementAt(i)).kind == kind) {
                return true;
            }
        }
        return false;
    }

    // ---- menus and pages

    private static void openMenu(int mode, String title, String[] entries, int[] ids) {
        // Every menu opens with its first row highlighted; callers that need another row set
        // selectedIndex afterwards.
        screenMode = mode;
        menuTitle = title;
        menu = entries;
        menuIds = ids;
        selectedIndex = 0;
    }

    private static void openMainMenu() {
        openMenu(0, null, text.mainMenu, null);
    }

    private static void openPage(String body, int back) {
        // The wrap width is 12 pixels under the screen width, matching the 6-pixel left margin
        // drawPage uses.
        pageLines = GameText.wrapText(body, screenWidth - 12, font);
        pageTop = 0;
        pageBack = back;
        screenMode = 1;
    }

    private static void openHelp(int back) {
        helpBack = back;
        openMenu(2, null, text.helpMenu, null);
    }

    private static void openUnits(int back) {
        unitsBack = back;
        listItems.removeAllElements();
        Vector names = new Vector();
        for (int i = 0; i < Role.allRoles.size(); i++) {
            Role role = (Role) Role.allRoles.elementAt(i);
            // Only kind-0 roles are listed, and listItems holds them in the same order as the
            // rows, so menuChosen can open the status of the chosen row.
            if (role.kind == 0) {
                listItems.addElement(role);
                names.addElement(role.role_name + " " + role.jobName + " " + role.current_blood_volume + "/" + role.all_blood_volume);
            }
        }
        openMenu(6, GameText.getString(77), toArray(names), null);
    }

    private static String[] toArray(Vector v) {
        String[] array = new String[v.size()];
        v.copyInto(array);
        return array;
    }

    private static void openPrep() {
        // The stage shows one-based: stage index 0 appears as 1.
        String title = GameText.formatArg(9, String.valueOf(duo_shao_guan + 1));
        if (fadeTarget >= 0) {
            title = GameText.formatArg(15, String.valueOf(fadeTarget + 1)) + "\n" + title;
        }
        openMenu(3, title, text.dialogNames, null);
    }

    private static void openShop() {
        // Three entries: rows 0 and 1 open the two shop lists (row 1 passes true to openShopList)
        // and row 2 returns to preparation.
        openMenu(4, text.shopNames[0] + "\n" + GameText.formatArg(8, String.valueOf(Role.money)),
                new String[] {text.shopNames[1], text.shopNames[2], text.shopNames[5]}, null);
    }

    private static void openShopList(boolean items) {
        Vector list = Role.buildItemList((byte) duo_shao_guan, items);
        // A null list from Role.buildItemList becomes an empty menu.
        listItems = list == null ? new Vector() : list;
        String[] names = new String[listItems.size()];
        for (int i = 0; i < names.length; i++) {
            byte id = ((byte[]) listItems.elementAt(i))[0];
            // Each row is the item's name (string 166 + id) followed by its price.
            names[i] = GameText.getString(166 + id) + " " + Role.getWeaponPrice(id);
        }
        openMenu(5, GameText.formatArg(8, String.valueOf(Role.money)), names, null);
    }

    /**
     * Side, class, level, experience, HP, the stats, then the weapons and items.
     */
    private static String statusText(Role role) {
        StringBuffer sb = new StringBuffer(GameText.formatArgs(43, new String[] {role.role_name, text.unitNames[role.kind],
                role.jobName, String.valueOf(role.level), String.valueOf(role.extraByte), String.valueOf(role.current_blood_volume),
                String.valueOf(role.all_blood_volume), String.valueOf(role.power_li_liang), String.valueOf(role.technology),
                String.valueOf(role.speed), String.valueOf(role.defense_fang_yu), String.valueOf(role.magic_mo_li),
                String.valueOf(role.luck_yun_qi), String.valueOf(role.move_yi_dong)}));
        sb.append('\n').append(GameText.getString(44));
        appendItems(sb, role.weapon_dynamic_array);
        sb.append('\n').append(GameText.getString(74));
        appendItems(sb, role.other_wuping_dynamic_array);
        return sb.toString();
    }

    private static void appendItems(StringBuffer sb, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            byte[] item = (byte[]) list.elementAt(i);
            // Each item shows its name and, in parentheses, the second byte of its array.
            sb.append(' ').append(GameText.getString(166 + item[0])).append('(').append(item[1]).append(')');
        }
    }

    private static void message(String body) {
        GameEvent.queueMessage(6, body, 2, 0, 16777215, 16776960);
    }

    // ---- game flow

    private static void newGame() {
        // Starts a new run: roles reset, collected items cleared, input unblocked, then stage 0's
        // preparation.
        Role.resetGame(true);
        GameEvent.collectedMask = 0;
        GameEvent.blockInput = false;
        GameEvent.busy = false;
        fadeTarget = -1;
        inGame = true;
        enterPrep(0);
    }

    /**
     * Reads the stage: tiles, roles, events and reinforcement points; then its houses and items.
     */
    private static void loadStage(int stage) throws Exception {
        duo_shao_guan = stage;
        // Stage file layout: column and row counts as single bytes, then rows of tile bytes, then
        // roles and events read by Role and GameEvent, then a count byte and three bytes per
        // reinforcement.
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/stage" + stage + ".dat"));
        mapCols = in.readByte();
        mapRows = in.readByte();
        tiles = new byte[mapRows][mapCols];
        for (int y = 0; y < mapRows; y++) {
            in.readFully(tiles[y]);
        }
        // Events are cleared before the stage's own events are read, so none from the previous
        // stage remain.
        GameEvent.clearAll();
        Role.loadRoles(in);
        GameEvent.loadEvents(in);
        reinforcements = new byte[in.readByte()][3];
        for (int i = 0; i < reinforcements.length; i++) {
            in.readFully(reinforcements[i]);
        }
        in.close();
        // Stage items and the trigger grid are built last, after roles and events, which is the
        // order this method keeps.
        GameEvent.loadStageItems(false);
        GameEvent.rebuildTriggerGrid(false);
    }

    private static void enterPrep(int stage) {
        try {
            // A failed load is printed and the preparation menu opens anyway.
            loadStage(stage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        openPrep();
    }

    private static void sortie() {
        stageWon = false;
        round_hui_he = 1;
        // This kind-9 event marks stageWon when it finishes (see tick).
        GameEvent.activeEvents.addElement(new GameEvent((byte) 9));
        // Every role gets its flag reset for round 1, the list is sorted by row and the cursor is
        // placed on the hero (id 0).
        Role.setFlagForAllRoles(true);
        Role.sortRolesByY();
        screenMode = 10;
        mapState = 0;
        Role.setActingRoleAndCursor(Role.findById(0));
        roundBanner(0);
    }

    /**
     * The side picks the team line of the banner drawn by drawShape.
     */
    private static void roundBanner(int side) {
        phase = side;
        GameEvent.queueRoundText(1);
    }

    private static void winStage() {
        stageWon = false;
        mapState = 0;
        GameEvent.setFlag(duo_shao_guan);
        // Only kind-0 roles are kept, and the role array is rebuilt to match, so the next stage
        // loads its own enemies and allies.
        for (int i = Role.allRoles.size() - 1; i >= 0; i--) {
            if (((Role) Role.allRoles.elementAt(i)).kind != 0) {
                Role.allRoles.removeElementAt(i);
            }
        }
        Role.rebuildRoleArray();
        // Stages 0 to 8 continue with a special effect carrying the next stage index; after stage
        // 9, ending story 2 is shown.
        if (duo_shao_guan < 9) {
            GameEvent.scheduleSpecialEffect(3, duo_shao_guan + 1, -1);
        } else {
            endGame(2);
        }
    }

    /**
     * Story 1 follows the hero's defeat and 2 the last stage; endAfterStory makes closing the
     * story return to the main menu.
     */
    private static void endGame(int story) {
        stageWon = false;
        endAfterStory = true;
        mapState = 0;
        GameEvent.scheduleSpecialEffect(19, story, -1);
    }

    /**
     * 19 shows story text param (string 273 + param), 3 the preparation of stage param and 0 the
     * main menu.
     */
    public void startLevel(int mode, int param) {
        if (mode == 19) {
            // storyBack is taken only when coming from another screen, so chained story pages all
            // return to the screen that came before the first of them.
            if (screenMode != 19) {
                storyBack = screenMode;
            }
            openPage(GameText.getString(273 + param), storyBack);
            // screenMode is set after openPage, which sets 1, so key handling can tell a story
            // apart from a plain page.
            screenMode = 19;
        } else if (mode == 3) {
            enterPrep(param);
        } else {
            openMainMenu();
        }
    }

    // ---- keys

    private void handleKeys(int k) {
        switch (screenMode) {
            case 1:
            case 19:
                // Up is tested before down, so pressing both scrolls up. Fire or back (mask 48)
                // closes the page.
                if ((k & 1) != 0 && pageTop > 0) {
                    pageTop--;
                } else if ((k & 2) != 0 && pageTop < pageLines.length - 1) {
                    pageTop++;
                } else if ((k & 48) != 0) {
                    if (screenMode == 19 && endAfterStory) {
                        endAfterStory = false;
                        inGame = false;
                        GameEvent.clearAll();
                        openMainMenu();
                    } else {
                        // Going back to 0 also reopens the main menu, restoring its entries and
                        // highlight; other modes keep the menu that was open before the page.
                        screenMode = pageBack;
                        if (pageBack == 0) {
                            openMainMenu();
                        }
                    }
                }
                return;
            case 10:
                mapKeys(k);
                return;
            // Keys do nothing on the battle scene.
            case 12:
                return;
            default:
                if (moveHighlight(k)) {
                    return;
                } else if ((k & 16) != 0 && menu.length > 0) {
                    menuChosen(selectedIndex);
                } else if ((k & 32) != 0) {
                    menuBack();
                }
        }
    }

    /**
     * Up and down move the highlight, wrapping at either end.
     */
    private static boolean moveHighlight(int k) {
        if (menu.length == 0 || (k & 3) == 0) {
            return false;
        }
        // Adds length-1 for up, which steps back one row and wraps: with 5 rows, up from 0 gives 4
        // and down from 4 gives 0. Up wins when both bits are set.
        selectedIndex = (selectedIndex + ((k & 1) != 0 ? menu.length - 1 : 1)) % menu.length;
        return true;
    }

    private void menuBack() {
        switch (screenMode) {
            case 2:
                if (helpBack == 11) {
                    openPause();
                } else {
                    openMainMenu();
                }
                return;
            case 3:
                // Leaving preparation for the main menu sets resumeMode to 3, so continue reopens
                // preparation.
                resumeMode = 3;
                openMainMenu();
                return;
            case 11:
                screenMode = 10;
                return;
            case 4:
                openPrep();
                return;
            case 5:
                openShop();
                return;
            case 6:
                if (unitsBack == 11) {
                    openPause();
                } else {
                    openPrep();
                }
                return;
        }
    }

    private void menuChosen(int index) {
        switch (screenMode) {
            case 0:
                mainMenuChosen(index);
                return;
            case 2:
                // Help row 2 is back; rows 0 and 1 show texts 13 and 14, which return to help.
                if (index == 2) {
                    menuBack();
                } else {
                    openPage(GameText.getText(13 + index, true), 2);
                }
                return;
            case 3:
                if (index == 0) {
                    sortie();
                } else if (index == 1) {
                    openUnits(3);
                } else {
                    openShop();
                }
                return;
            case 4:
                if (index == 2) {
                    openPrep();
                } else {
                    openShopList(index == 1);
                    // listKind is recorded so buy can rebuild the same list.
                    listKind = index == 1;
                }
                return;
            case 5:
                buy((byte[]) listItems.elementAt(index));
                return;
            case 6:
                // The status page returns to mode 6, where menu and listItems still hold the unit
                // list.
                openPage(statusText((Role) listItems.elementAt(index)), 6);
                return;
            case 11:
                pauseChosen(index);
                return;
        }
    }

    private void mainMenuChosen(int index) {
        switch (index) {
            case 0:
                newGame();
                return;
            case 1:
                // Continue resumes the map only after the pause menu's exit; otherwise it opens
                // preparation, and with no game running it does nothing.
                if (inGame && resumeMode == 10) {
                    screenMode = 10;
                } else if (inGame) {
                    openPrep();
                }
                return;
            case 2:
                openPage(GameText.getText(10, false), 0);
                return;
            case 3:
                openHelp(0);
                return;
            case 4:
                // The address comes from the application property; when it is absent no request is
                // made and the page shows the text null.
                String url = GameMIDlet.instance.getAppProperty("Community-URL");
                try {
                    if (url != null) {
                        GameMIDlet.instance.platformRequest(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                openPage(GameText.formatArg(16, String.valueOf(url)), 0);
                return;
            case 5:
                openPage(GameText.getString(75), 0);
                return;
            case 6:
                GameMIDlet.instance.destroyApp(true);
                return;
        }
    }

    private static void openPause() {
        // The entries are copied so setting row 4 does not change text.pauseMenu.
        String[] entries = new String[text.pauseMenu.length];
        System.arraycopy(text.pauseMenu, 0, entries, 0, entries.length);
        // Row 4 shows the current battle animation setting, string 41 when on and 42 when off.
        entries[4] = GameText.formatArg(34, GameText.getString(battleAnim ? 41 : 42));
        openMenu(11, null, entries, null);
    }

    private void pauseChosen(int index) {
        switch (index) {
            case 0:
                screenMode = 10;
                return;
            case 1:
                screenMode = 10;
                // Row 1 ends the player's phase at once, whatever units have not acted.
                startEnemyPhase();
                return;
            case 2:
                openUnits(11);
                return;
            case 3:
                newGame();
                return;
            case 4:
                battleAnim = !battleAnim;
                openPause();
                // After the toggle the menu reopens with row 4 still highlighted.
                selectedIndex = 4;
                return;
            case 5:
                openHelp(11);
                return;
            case 6:
                resumeMode = 10;
                openMainMenu();
                return;
        }
    }

    private static void buy(byte[] entry) {
        int price = Role.getWeaponPrice(entry[0]);
        // Money is checked first and deducted only after the stock accepts the item, so a full
        // stock costs nothing.
        if (Role.money < price) {
            message(GameText.getString(18));
        } else if (!Role.addToItemStock(entry[0])) {
            message(GameText.formatArg(59, GameText.getString(45)));
        } else {
            Role.money -= price;
            message(GameText.getString(55) + GameText.getString(166 + entry[0]));
        }
        // The list is rebuilt to show the new balance in its title, and the highlight is put back
        // on the same row.
        int keep = selectedIndex;
        openShopList(listKind);
        selectedIndex = keep;
    }

    // ---- the map

    private void mapKeys(int k) {
        switch (mapState) {
            case 0:
                // In free mode, fire opens commands only for a living kind-0 unit without flag 7;
                // key 7 opens pause and key 9 shows the status of any unit under the cursor.
                if ((k & 15) != 0) {
                    moveCursor(k);
                } else if ((k & 16) != 0) {
                    Role role = Role.people_at_xy(Role.cursor.map_x, Role.cursor.map_y);
                    if (role != null && role.kind == 0 && !role.hasFlag((byte) 7) && role.current_blood_volume > 0) {
                        unit = role;
                        moved = false;
                        openCommands();
                    }
                } else if ((k & 256) != 0) {
                    openPause();
                } else if ((k & 512) != 0) {
                    Role role = Role.people_at_xy(Role.cursor.map_x, Role.cursor.map_y);
                    if (role != null) {
                        openPage(statusText(role), 10);
                    }
                }
                return;
            case 2:
                if ((k & 15) != 0) {
                    moveCursor(k);
                } else if ((k & 16) != 0) {
                    int x = Role.cursor.map_x;
                    int y = Role.cursor.map_y;
                    Role there = Role.people_at_xy(x, y);
                    // The target must be reachable and either empty or the unit's own tile, which
                    // lets the unit stay where it is.
                    if (reachable[y][x] && (there == null || there == unit)) {
                        // The start tile is kept so back in the command menu can undo the move.
                        fromX = unit.map_x;
                        fromY = unit.map_y;
                        Role.setPendingMove(x, y);
                        Role.executeMove(unit);
                        Role.clearPendingMove();
                        moved = true;
                        openCommands();
                    }
                } else if ((k & 32) != 0) {
                    // Back cancels the move and puts the cursor on the unit again.
                    Role.setActingRoleAndCursor(unit);
                    openCommands();
                }
                return;
            case 3:
                if ((k & 15) != 0) {
                    // Up or left (mask 5) steps to the previous target and right or down to the
                    // next, wrapping: with 3 targets, left from 0 gives 2.
                    targetIndex = (targetIndex + ((k & 5) != 0 ? targets.size() - 1 : 1)) % targets.size();
                    Role.setActingRoleAndCursor((Role) targets.elementAt(targetIndex));
                } else if ((k & 16) != 0) {
                    Role target = (Role) targets.elementAt(targetIndex);
                    // mapState goes to 0 before the exchange, so endExchange and endAction start
                    // from the free state.
                    mapState = 0;
                    startExchange(unit, target);
                } else if ((k & 32) != 0) {
                    Role.setActingRoleAndCursor(unit);
                    openCommands();
                }
                return;
            default:
                if (moveHighlight(k)) {
                    return;
                } else if ((k & 16) != 0 && menu.length > 0) {
                    mapMenuChosen(selectedIndex);
                } else if ((k & 32) != 0) {
                    mapMenuBack();
                }
        }
    }

    private static void moveCursor(int k) {
        // Left wins over right and up over down; a step that would leave the map is ignored.
        int x = Role.cursor.map_x + ((k & 4) != 0 ? -1 : (k & 8) != 0 ? 1 : 0);
        int y = Role.cursor.map_y + ((k & 1) != 0 ? -1 : (k & 2) != 0 ? 1 : 0);
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            Role.setCursorPosition(x, y);
        }
    }

    /**
     * Map menus keep screenMode 10 so drawMap draws the menu over the map; mapState chooses the
     * handler.
     */
    private static void openMapMenu(int state, String title, String[] entries, int[] ids) {
        openMenu(10, title, entries, ids);
        mapState = state;
    }

    /**
     * The command menu from sectNames: move (until moved), attack, items, visit (on a pending
     * house), stock, status, wait.
     */
    private static void openCommands() {
        Vector names = new Vector();
        int[] ids = new int[7];
        // ids maps each row to its command number. Example: after a move with no house to visit,
        // commands 1, 2, 4, 5 and 6 remain, so row 0 runs command 1.
        int n = 0;
        for (int cmd = 0; cmd < 7; cmd++) {
            if ((cmd == 0 && moved) || (cmd == 3 && !GameEvent.tryTrigger(unit.map_x, unit.map_y, true))) {
                continue;
            }
            names.addElement(text.sectNames[cmd + 1]);
            ids[n++] = cmd;
        }
        Role.setActingRoleAndCursor(unit);
        openMapMenu(1, text.sectNames[0], toArray(names), ids);
    }

    private static void openItems() {
        listItems = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < unit.weapon_dynamic_array.size(); i++) {
            byte[] item = (byte[]) unit.weapon_dynamic_array.elementAt(i);
            listItems.addElement(item);
            // The E mark appears only when the first weapon is the equipped one. Weapons are
            // listed before other items, and listItems follows the same order.
            names.addElement((item[0] == unit.equippedWeapon && i == 0 ? "E " : "") + GameText.getString(166 + item[0]) + " " + item[1]);
        }
        for (int i = 0; i < unit.other_wuping_dynamic_array.size(); i++) {
            byte[] item = (byte[]) unit.other_wuping_dynamic_array.elementAt(i);
            listItems.addElement(item);
            names.addElement(GameText.getString(166 + item[0]) + " " + item[1]);
        }
        openMapMenu(4, text.sectNames[3], toArray(names), null);
    }

    private static void openStock() {
        listItems = new Vector();
        String[] names = new String[Role.itemStock.size()];
        for (int i = 0; i < names.length; i++) {
            byte[] item = (byte[]) Role.itemStock.elementAt(i);
            listItems.addElement(item);
            names[i] = GameText.getString(166 + item[0]) + " " + item[1];
        }
        openMapMenu(6, GameText.getString(45), names, null);
    }

    private static void mapMenuBack() {
        switch (mapState) {
            case 1:
                // Back from the command menu after a move returns the unit to its start tile and
                // reopens the menu with Move offered again; without a move it returns to the free
                // cursor.
                if (moved) {
                    Role.setPendingMove(fromX, fromY);
                    Role.executeMove(unit);
                    Role.clearPendingMove();
                    moved = false;
                    openCommands();
                } else {
                    mapState = 0;
                }
                return;
            case 4:
            case 6:
                openCommands();
                return;
            case 5:
                openItems();
                return;
        }
    }

    private void mapMenuChosen(int index) {
        switch (mapState) {
            case 1:
                command(menuIds[index]);
                return;
            case 4:
                chosenItem = (byte[]) listItems.elementAt(index);
                openMapMenu(5, GameText.getString(166 + chosenItem[0]), text.skillNames, null);
                return;
            case 5:
                itemAction(index);
                return;
            case 6:
                byte[] item = (byte[]) listItems.elementAt(index);
                // Ids under 41 go to the weapon list, others to the item list; the stock loses the
                // item only when the unit accepts it, otherwise string 57 is shown.
                if (item[0] < 41 ? unit.add_to_weapon_list(item) : unit.add_to_other_wuping(item)) {
                    Role.itemStock.removeElement(item);
                } else {
                    message(GameText.getString(57));
                }
                openStock();
                return;
            case 8:
                // The chosen row is stored in selectedIndex before changeJob runs. After the class
                // change the saved state returns, and outside the enemy phase the unit's action
                // ends.
                setSelectedIndex(index);
                Role.activeRole.changeJob(true);
                Role.activeRole = null;
                mapState = classBack;
                if (classBack != 7) {
                    endAction();
                }
                return;
        }
    }

    private static void command(int cmd) {
        switch (cmd) {
            case 0:
                // Move works out the reachable tiles, then mapState 2 lets the cursor choose among
                // them.
                reachable = reach(unit);
                mapState = 2;
                return;
            case 1:
                // With no target, string 20 is shown and the command menu stays open.
                findTargets(unit);
                if (targets.isEmpty()) {
                    message(GameText.getString(20));
                } else {
                    targetIndex = 0;
                    mapState = 3;
                    Role.setActingRoleAndCursor((Role) targets.elementAt(0));
                }
                return;
            case 2:
                openItems();
                return;
            case 3:
                // Visiting picks up any item on the tile, fires the tile's trigger and ends the
                // unit's action.
                GameEvent.pickupItemAt(unit);
                GameEvent.tryTrigger(unit.map_x, unit.map_y, false);
                endAction();
                return;
            case 4:
                openStock();
                return;
            case 5:
                openPage(statusText(unit), 10);
                return;
            // Wait, command 6, ends the action.
            default:
                endAction();
        }
    }

    /**
     * Use, equip, deposit or discard the chosen item. Class items need canAdvanceJob and
     * hasJobItem.
     */
    private static void itemAction(int action) {
        Role.activeRole = unit;
        Role.setActingRoleAndCursor(unit);
        byte id = chosenItem[0];
        switch (action) {
            case 0:
                // Ids 51 to 53 are the class items that also need canAdvanceJob and hasJobItem.
                boolean classItem = id >= 51 && id <= 53;
                if (!unit.isUsableItem(id) || (classItem && !(unit.canAdvanceJob(false) && unit.hasJobItem(id)))) {
                    message(GameText.getString(19));
                } else if (unit.useItem(chosenItem)) {
                    endAction();
                    return;
                }
                break;
            case 1:
                if (!Role.equipWeapon(chosenItem, unit)) {
                    message(GameText.getString(28));
                }
                break;
            case 2:
                // A negative result from insertItemStock means the stock refused the item, and the
                // unit keeps it.
                if (Role.insertItemStock(chosenItem) < 0) {
                    message(GameText.formatArg(59, GameText.getString(45)));
                } else {
                    unit.removeItem(chosenItem);
                }
                break;
            default:
                unit.removeItem(chosenItem);
        }
        openItems();
    }

    private static void endAction() {
        // Flag 7 marks the unit as done for this round. The enemy phase starts once no living,
        // visible kind-0 unit is left without flag 7.
        unit.setFlag((byte) 7);
        mapState = 0;
        Role.setActingRoleAndCursor(unit);
        for (int i = 0; i < Role.allRoles.size(); i++) {
            Role role = (Role) Role.allRoles.elementAt(i);
            if (role.kind == 0 && role.visible && role.current_blood_volume > 0 && !role.hasFlag((byte) 7)) {
                return;
            }
        }
        startEnemyPhase();
    }

    /**
     * The tiles a role reaches with move_yi_dong points, paying tileMoveCost for each tile and
     * never passing a hostile unit.
     */
    static boolean[][] reach(Role role) {
        // left holds the most move points left on arrival at each tile, -1 for tiles not reached.
        // A tile is queued again whenever a later path reaches it with more points.
        int[][] left = new int[mapRows][mapCols];
        boolean[][] result = new boolean[mapRows][mapCols];
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                left[y][x] = -1;
            }
        }
        // The start tile is always in the result, with the role's full move.
        left[role.map_y][role.map_x] = role.move_yi_dong;
        Vector open = new Vector();
        open.addElement(new int[] {role.map_x, role.map_y});
        while (!open.isEmpty()) {
            int[] p = (int[]) open.elementAt(0);
            open.removeElementAt(0);
            result[p[1]][p[0]] = true;
            for (int d = 0; d < 4; d++) {
                int x = p[0] + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int y = p[1] + (d == 2 ? 1 : d == 3 ? -1 : 0);
                int rest = left[p[1]][p[0]] - tileMoveCost(getTileType(x, y));
                // Example: with 4 points, a tile costing 1 leaves 3, and a tile costing 3 after it
                // leaves 0, which is still reachable; any step beyond that goes below 0.
                if (rest < 0 || rest <= left[y][x]) {
                    continue;
                }
                // Allied units can be passed through; whether the final tile is free is checked by
                // the callers.
                Role other = Role.people_at_xy(x, y);
                if (other != null && isHostileToPerson(role, other)) {
                    continue;
                }
                left[y][x] = rest;
                open.addElement(new int[] {x, y});
            }
        }
        return result;
    }

    private static int distance(Role a, Role b) {
        // Manhattan distance: (1,1) to (3,2) is 3.
        return Math.abs(a.map_x - b.map_x) + Math.abs(a.map_y - b.map_y);
    }

    private static boolean inRange(Role striker, Role struck) {
        int d = distance(striker, struck);
        // Weapon 0 means no weapon and never reaches. Otherwise the distance must be 1 up to the
        // weapon's range, so a range-2 weapon strikes at 1 or 2 and a unit never targets itself.
        return striker.equippedWeapon != 0 && d >= 1 && d <= Role.getWeaponRange(striker.equippedWeapon);
    }

    private static boolean isStaff(Role role) {
        return Role.getWeaponMask(role.equippedWeapon) == 32;
    }

    /**
     * Hostile units in range, or wounded allies for a staff.
     */
    private static void findTargets(Role role) {
        targets.removeAllElements();
        for (int i = 0; i < Role.allRoles.size(); i++) {
            Role other = (Role) Role.allRoles.elementAt(i);
            // Units with a camp other than 0, hidden, dead or out of range are skipped.
            if (other.camp != 0 || !other.visible || other.current_blood_volume <= 0 || !inRange(role, other)) {
                continue;
            }
            if (isStaff(role) ? !isHostileToPerson(role, other) && other.current_blood_volume < other.all_blood_volume
                    : isHostileToPerson(role, other)) {
                targets.addElement(other);
            }
        }
    }

    // ---- combat

    /**
     * Plans the exchange: the strike, the counter when the attacker stands in the defender's
     * range, and a second strike for the faster one; area weapons strike every hostile in range.
     * Each strike becomes a kind-28 event, played one after another.
     */
    static void startExchange(Role attacker, Role defender) {
        fightAttacker = attacker;
        fightDefender = defender;
        fighting = true;
        actors.removeAllElements();
        // Weapons 34 and 35 strike every target findTargets returns, in list order.
        if (attacker.equippedWeapon == 34 || attacker.equippedWeapon == 35) {
            findTargets(attacker);
            for (int i = 0; i < targets.size(); i++) {
                actors.addElement(targets.elementAt(i));
            }
        } else {
            actors.addElement(defender);
        }
        // hp tracks each struck unit's HP through the planned strikes, so later strikes in the
        // same exchange start from earlier results.
        int[] hp = new int[actors.size()];
        int attackerHp = attacker.current_blood_volume;
        for (int i = 0; i < hp.length; i++) {
            Role struck = (Role) actors.elementAt(i);
            hp[i] = struck.current_blood_volume;
            hp[i] = plannedHp(attacker, struck, hp[i]);
            // Staves and area strikes get one strike each, with no counter or follow-up.
            if (isStaff(attacker) || actors.size() > 1) {
                continue;
            }
            // The counter needs the defender alive, the attacker within its range and no staff on
            // the defender.
            if (hp[i] > 0 && inRange(struck, attacker) && !isStaff(struck)) {
                attackerHp = plannedHp(struck, attacker, attackerHp);
            }
            // With both alive, a faster attacker strikes again; otherwise a faster defender in
            // range counters again. Example: defender at 20 HP, strikes of 8 leave 12, then 4
            // after the follow-up.
            if (hp[i] > 0 && attackerHp > 0) {
                if (Role.canOutspeed(attacker, struck)) {
                    hp[i] = plannedHp(attacker, struck, hp[i]);
                } else if (Role.canOutspeed(struck, attacker) && inRange(struck, attacker) && !isStaff(struck)) {
                    attackerHp = plannedHp(struck, attacker, attackerHp);
                }
            }
        }
        if (battleAnim) {
            screenMode = 12;
            // Fighters stand at one fifth of the width from either edge: on a 240-pixel screen at
            // 48 and 192. The one further left on the map takes the left, with the player's side
            // on the left when both share a column.
            GameEvent.heroX = screenWidth / 5;
            GameEvent.heroY = screenHeight / 2;
            boolean left = attacker.pixelX < defender.pixelX || (attacker.pixelX == defender.pixelX && attacker.kind != 2);
            attacker.pixelX = left ? GameEvent.heroX : screenWidth - GameEvent.heroX;
            defender.pixelX = left ? screenWidth - GameEvent.heroX : GameEvent.heroX;
            attacker.pixelY = GameEvent.heroY;
            defender.pixelY = GameEvent.heroY;
        }
    }

    /**
     * One strike: hit when randomRange(1, 100) is within getHitChance, doubled within
     * getHitRate; a staff always heals. Returns the struck unit's HP after it.
     */
    private static int plannedHp(Role striker, Role struck, int hp) {
        GameEvent strike = new GameEvent((byte) 28, 0, 0, striker);
        strike.actor = struck;
        int type = striker.getAttackType();
        // Attack types 2 and above count as 2.
        strike.attackType = (byte) (type >= 2 ? 2 : type);
        int delta = 0;
        if (isStaff(striker)) {
            delta = Role.getAttackDamage(striker, struck, false);
            strike.flagA = true;
        } else if (randomRange(1, 100) <= Role.getHitChance(striker, struck)) {
            boolean critical = randomRange(1, 100) <= Role.getHitRate(striker);
            delta = Role.getAttackDamage(striker, struck, critical);
            strike.flagA = true;
            strike.flagB = critical;
        }
        strike.flagValue = delta;
        strikes.addElement(strike);
        if (striker.equippedWeapon != 0) {
            // The weapon is used once per planned strike, at planning time.
            striker.useWeapon(0);
        }
        hp += delta;
        // delta is added and the sum clamped to 0..all_blood_volume: a delta of -8 on 5 HP gives
        // 0, and a delta of 10 on 25 of 30 HP gives 30.
        return hp < 0 ? 0 : hp > struck.all_blood_volume ? struck.all_blood_volume : hp;
    }

    private static void stepCombat() {
        // One strike plays at a time: the next waits until no kind-28 event is active, and the
        // exchange ends only after the last strike's shapes and effects are gone.
        if (!fighting || hasEvent(28)) {
            return;
        }
        if (!strikes.isEmpty()) {
            GameEvent.activeEvents.addElement(strikes.elementAt(0));
            strikes.removeElementAt(0);
            return;
        }
        if (!GameEvent.shapeList.isEmpty() || !GameEvent.effectList.isEmpty()) {
            return;
        }
        endExchange();
    }

    /**
     * Back on the map: positions restored, experience, a fallen boss's weapon, the attacker done.
     */
    private static void endExchange() {
        fighting = false;
        Role attacker = fightAttacker;
        Role defender = fightDefender;
        if (screenMode == 12) {
            screenMode = 10;
        }
        Role.updatePixelPosition(attacker);
        // Flag 0 returns the fighters from their battle poses; updatePixelPosition puts their
        // pixels back on their map tiles.
        attacker.flag = 0;
        for (int i = 0; i < actors.size(); i++) {
            Role struck = (Role) actors.elementAt(i);
            Role.updatePixelPosition(struck);
            struck.flag = 0;
        }
        GameEvent.blockInput = false;
        canDraw = true;
        // player and enemy are the non-kind-2 and the kind-2 fighter, whichever side attacked.
        Role player = attacker.kind == 2 ? defender : attacker;
        Role enemy = attacker.kind == 2 ? attacker : defender;
        GameEvent.rightActor = attacker;
        GameEvent.leftActor = defender;
        GameEvent.playerAlive = player.current_blood_volume > 0;
        GameEvent.targetDefeated = enemy != player && enemy.current_blood_volume <= 0;
        // activeRole is cleared before resolveExpGain, so a value set afterwards comes from it; a
        // role with jobId 2 then gets the class choice (mapState 8).
        Role.activeRole = null;
        GameEvent.resolveExpGain();
        if (attacker.kind == 0) {
            unit = attacker;
        }
        if (Role.activeRole != null && Role.activeRole.jobId == 2) {
            classBack = mapState;
            openMapMenu(8, GameText.getString(21), text.weaponNames, null);
        }
        // The loop runs one step past the struck list to check the attacker too, so a boss that
        // fell to a counter also leaves its weapon to the player's side.
        for (int i = 0; i <= actors.size(); i++) {
            Role fallen = i < actors.size() ? (Role) actors.elementAt(i) : attacker;
            if (fallen.kind == 2 && fallen.current_blood_volume <= 0 && fallen.isBoss() && fallen.equippedWeapon != 0) {
                GameEvent.giveItem(player, fallen.equippedWeapon);
            }
        }
        attacker.setFlag((byte) 7);
        Role.sortRolesByY();
        // A player attack ends that unit's action here unless the class choice is open; in that
        // case mapMenuChosen ends it after the choice.
        if (attacker.kind == 0 && mapState != 8) {
            endAction();
        }
    }

    // ---- the enemy's turn

    private static void startEnemyPhase() {
        // Every kind-2 role is queued, even dead or hidden ones, which stepEnemyPhase skips; tick
        // then calls stepEnemyPhase on each quiet tick.
        mapState = 7;
        enemyQueue.removeAllElements();
        for (int i = 0; i < Role.allRoles.size(); i++) {
            Role role = (Role) Role.allRoles.elementAt(i);
            if (role.kind == 2) {
                enemyQueue.addElement(role);
            }
        }
        roundBanner(1);
    }

    /**
     * Each living enemy moves to its reachable tile with the best threat score, then strikes the
     * weakest hostile in range. After the last, the next round and its reinforcements.
     */
    private static void stepEnemyPhase() {
        while (!enemyQueue.isEmpty()) {
            Role enemy = (Role) enemyQueue.elementAt(0);
            enemyQueue.removeElementAt(0);
            // Dead, hidden or removed enemies are skipped without returning, so one call can pass
            // several of them.
            if (!enemy.visible || enemy.current_blood_volume <= 0 || !Role.allRoles.contains(enemy)) {
                continue;
            }
            boolean[][] tilesReached = reach(enemy);
            // Hidden while its tiles are scored, so that the score weighs the others alone.
            enemy.visible = false;
            int bestX = enemy.map_x;
            int bestY = enemy.map_y;
            // Staying put is scored first and a tile must score strictly higher to be chosen, so
            // ties stay; among equal tiles the first in row order wins.
            int best = Role.getThreatScore(enemy, bestX, bestY);
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    if (tilesReached[y][x] && Role.people_at_xy(x, y) == null) {
                        int score = Role.getThreatScore(enemy, x, y);
                        if (score > best) {
                            best = score;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }
            enemy.visible = true;
            Role.setPendingMove(bestX, bestY);
            Role.executeMove(enemy);
            Role.clearPendingMove();
            findTargets(enemy);
            Role weakest = null;
            for (int i = 0; i < targets.size(); i++) {
                Role target = (Role) targets.elementAt(i);
                // Lowest current HP wins; on a tie the first target found stays.
                if (weakest == null || target.current_blood_volume < weakest.current_blood_volume) {
                    weakest = target;
                }
            }
            if (weakest != null) {
                startExchange(enemy, weakest);
            }
            enemy.setFlag((byte) 7);
            // After one living enemy the call returns, so its exchange plays before the next enemy
            // acts.
            return;
        }
        round_hui_he++;
        Role hero = Role.findById(0);
        for (int i = 0; i < reinforcements.length; i++) {
            // Each reinforcement of the new round adds a random role built from the hero at its
            // stored coordinates.
            if (reinforcements[i][0] == round_hui_he) {
                Role.add_people(Role.createRandomRole(hero), reinforcements[i][1], reinforcements[i][2]);
            }
        }
        // The new round resets every role's flag, puts the cursor on the hero and shows the
        // player's banner.
        Role.setFlagForAllRoles(true);
        mapState = 0;
        Role.setActingRoleAndCursor(hero);
        roundBanner(0);
    }

    // ---- drawing

    protected void paint(Graphics g) {
        // Painting holds the same lock as tick, so a frame never shows a half-updated state.
        synchronized (this) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            switch (screenMode) {
                case 1:
                case 19:
                    drawPage(g);
                    break;
                case 10:
                    drawMap(g);
                    break;
                case 12:
                    drawBattle(g);
                    break;
                default:
                    drawMenu(g, menuTitle, menu, 20);
            }
            // Effects and the current shape are drawn after every screen, so they overlay menus
            // and pages as well as the map.
            drawEffects(g);
            drawShape(g);
        }
    }

    private static void drawMenu(Graphics g, String title, String[] entries, int top) {
        int h = font.getHeight() + 4;
        int y = top;
        if (title != null) {
            String[] lines = GameText.wrapText(title, screenWidth - 8, font);
            g.setColor(0x202060);
            g.fillRect(0, y - 2, screenWidth, lines.length * h + 4);
            g.setColor(0xFFFF00);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenWidth / 2, y + i * h, Graphics.TOP | Graphics.HCENTER);
            }
            y += lines.length * h + 6;
        }
        int rows = Math.max(1, (screenHeight - y) / h);
        // Keeps the highlighted row near the middle. With 10 entries and 4 visible rows, row 7
        // shows rows 5 to 8 and row 9 shows rows 6 to 9; with fewer entries than rows, the list
        // starts at 0.
        int first = Math.max(0, Math.min(selectedIndex - rows / 2, entries.length - rows));
        g.setColor(0x101030);
        g.fillRect(4, y - 2, screenWidth - 8, Math.min(rows, entries.length) * h + 4);
        for (int i = first; i < entries.length && i < first + rows; i++) {
            int rowY = y + (i - first) * h;
            if (i == selectedIndex) {
                g.setColor(blinkOn ? 0x4060E0 : 0x3050C0);
                // The highlight bar shifts 2 pixels every four ticks.
                g.fillRect(6 + (ticks % 8 < 4 ? 0 : 2), rowY - 1, screenWidth - 12, h);
            }
            g.setColor(0xFFFFFF);
            g.drawString(entries[i], screenWidth / 2, rowY + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawPage(Graphics g) {
        int h = font.getHeight() + 2;
        g.setColor(0xFFFFFF);
        // Lines are drawn from pageTop until the next would pass the bottom edge.
        for (int i = pageTop; i < pageLines.length && (i - pageTop + 1) * h < screenHeight; i++) {
            g.drawString(pageLines[i], 6, 4 + (i - pageTop) * h, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One colour per tile type from 0 to 7, indexed by the tile byte itself.
     */
    private static final int[] TILE_COLORS = {0x60A040, 0x206020, 0x907050, 0xC08040, 0x3060D0, 0x505050, 0xA0A0A0, 0xE0E0E0};

    private static void drawMap(Graphics g) {
        // Only the tiles under the screen are drawn, starting at the tile that contains camX,
        // camY.
        for (int y = camY / 24; y < mapRows && y * 24 < camY + screenHeight; y++) {
            for (int x = camX / 24; x < mapCols && x * 24 < camX + screenWidth; x++) {
                int type = tiles[y][x];
                int px = x * 24 - camX;
                int py = y * 24 - camY;
                g.setColor(TILE_COLORS[type]);
                g.fillRect(px, py, 24, 24);
                if (type == 3) {
                    g.setColor(0x803020);
                    g.fillTriangle(px + 2, py + 10, px + 12, py + 2, px + 22, py + 10);
                }
                // Reachable tiles get a blue frame while moving and tiles holding a target a red
                // frame while choosing.
                if (canDraw && ((mapState == 2 && reachable[y][x]) || (mapState == 3 && targets.contains(Role.people_at_xy(x, y))))) {
                    g.setColor(mapState == 2 ? 0x80A0FF : 0xFF6060);
                    g.drawRect(px + 1, py + 1, 21, 21);
                }
            }
        }
        if (Role.roleArray != null) {
            for (int i = 0; i < Role.roleArray.length; i++) {
                Role role = Role.roleArray[i];
                // Roles with flag 1 or -1, hidden or dead roles are not drawn; flag 3 shifts the
                // sprite 3 pixels right and flag 2 lifts it 3 pixels.
                if (role.visible && role.flag != 1 && role.flag != -1 && role.current_blood_volume > 0) {
                    int image = role.hasFlag((byte) 7) ? 2 : role.kind == 2 ? 1 : 0;
                    int px = role.pixelX - camX + (role.flag == 3 ? 3 : 0);
                    int py = role.pixelY - camY - (role.flag == 2 ? 3 : 0);
                    if (unitImages[image] != null) {
                        g.drawImage(unitImages[image], px, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (!canDraw) {
            return;
        }
        // The cursor blinks only in free mode and stays lit in every other state.
        if (blinkOn || mapState != 0) {
            g.setColor(0xFFFF00);
            g.drawRect(Role.getCursorPixelX() - camX, Role.getCursorPixelY() - camY, 23, 23);
        }
        Role under = Role.people_at_xy(Role.cursor.map_x, Role.cursor.map_y);
        // The bar at the bottom names the unit under the cursor, except during the enemy phase.
        if (under != null && mapState != 7) {
            String line = under.role_name + " " + under.jobName + " " + under.current_blood_volume + "/" + under.all_blood_volume;
            g.setColor(0x000040);
            g.fillRect(0, screenHeight - font.getHeight() - 4, screenWidth, font.getHeight() + 4);
            g.setColor(0xFFFFFF);
            g.drawString(line, 4, screenHeight - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }
        // Menu states draw their menu 8 pixels from the top, over the map.
        if (mapState == 1 || mapState == 4 || mapState == 5 || mapState == 6 || mapState == 8) {
            drawMenu(g, menuTitle, menu, 8);
        }
    }

    /**
     * The two fighters at the pixels the phases set, in the pose of their flag, each with its
     * weapon and armour strokes at the shift of that pose.
     */
    private static void drawBattle(Graphics g) {
        g.setColor(0x304070);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x506030);
        g.fillRect(0, GameEvent.heroY + 24, screenWidth, screenHeight);
        drawFighter(g, fightAttacker, 4);
        drawFighter(g, fightDefender, 4 + font.getHeight() + 2);
    }

    private static void drawFighter(Graphics g, Role role, int barY) {
        // A fighter left of centre faces right; dir mirrors every offset for the one on the right.
        boolean left = role.pixelX < screenWidth / 2;
        g.setColor(0xFFFFFF);
        g.drawString(role.role_name + " " + role.current_blood_volume + "/" + role.all_blood_volume, left ? 4 : screenWidth - 4, barY,
                Graphics.TOP | (left ? Graphics.LEFT : Graphics.RIGHT));
        int pose = role.flag;
        // Negative poses, pose 1 and hidden fighters show only their name and HP line.
        if (pose < 0 || pose == 1 || !role.visible) {
            return;
        }
        int x = role.pixelX;
        int y = role.pixelY - (pose == 2 ? 4 : 0);
        int dir = left ? 1 : -1;
        g.drawImage(unitImages[role.kind == 2 ? 1 : 0], x, y, Graphics.TOP | Graphics.LEFT);
        if (role.armorFrames != null) {
            g.setColor(0xC0C0C0);
            g.drawRect(x + 6 + dir * role.armorFrames[pose], y + 8, 11, 9);
        }
        if (role.weaponFrames != null) {
            g.setColor(0xFFFFFF);
            // Example: with weaponFrames {0, 0, -6, 10}, pose 3 puts the stroke at x + 34 facing
            // right and x - 10 facing left.
            int wx = x + 12 + dir * (12 + role.weaponFrames[pose]);
            g.drawLine(wx, y + 12, wx + dir * 10, y + 2);
        }
    }

    private static void drawEffects(Graphics g) {
        // Map effects are shifted by the camera; battle scene coordinates are already screen
        // pixels.
        int dx = screenMode == 12 ? 0 : camX;
        int dy = screenMode == 12 ? 0 : camY;
        for (int i = 0; i < GameEvent.effectList.size(); i++) {
            short[] e = (short[]) GameEvent.effectList.elementAt(i);
            // The ring grows 2 pixels per tick, from radius 4 when new to 18 at age 7, the last
            // before ageEffects drops it.
            int r = 4 + e[3] * 2;
            g.setColor(e[0] == 3 ? 0xFF2020 : e[0] == 2 ? 0xC060FF : e[0] == 11 ? 0x60FF60 : 0xFFFFFF);
            g.drawArc(e[1] + 12 - dx - r, e[2] - 12 - dy - r, 2 * r, 2 * r, 0, 360);
        }
    }

    private static void drawShape(Graphics g) {
        if (GameEvent.shapeList.isEmpty()) {
            return;
        }
        // Only the head of the list is drawn, the same shape that ageShapes is ageing.
        short[] s = (short[]) GameEvent.shapeList.elementAt(0);
        String[] lines;
        switch (s[0]) {
            case 8:
                int dx = screenMode == 12 ? 0 : camX;
                int dy = screenMode == 12 ? 0 : camY;
                g.setColor(s[4] < 0 ? 0xFF4040 : 0x40FF40);
                // Kind 8 is a number that rises with its counter, red when negative and green
                // otherwise, with string 89 when it is 0.
                g.drawString(s[4] == 0 ? GameText.getString(89) : (s[4] > 0 ? "+" : "") + s[4], s[1] + 12 - dx, s[2] - 30 - dy - s[3],
                        Graphics.TOP | Graphics.HCENTER);
                return;
            case 6:
                lines = toastLines;
                break;
            case 5:
                lines = new String[] {GameText.formatArgs(79, new String[] {String.valueOf(s[1]), String.valueOf(s[2])})};
                break;
            case 2:
                lines = new String[4];
                for (int i = 0; i < 4; i++) {
                    // Kind 2 shows its eight rises in four lines of two, labelled by strings 80 to
                    // 87 in order.
                    lines[i] = GameText.getString(80 + 2 * i) + "+" + s[1 + 2 * i] + "  " + GameText.getString(81 + 2 * i) + "+" + s[2 + 2 * i];
                }
                break;
            default:
                lines = new String[] {GameEvent.message, text.teamNames[phase]};
        }
        int h = font.getHeight() + 2;
        // Every boxed shape is centred vertically, with a box coloured by whether it is a toast
        // (kind 6).
        int top = (screenHeight - lines.length * h) / 2;
        g.setColor(s[0] == 6 ? 0x000060 : 0x402000);
        g.fillRect(4, top - 4, screenWidth - 8, lines.length * h + 8);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], screenWidth / 2, top + i * h, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
