/*
 * Runs timed game events, queues short display arrays, and tracks per-stage item and trigger
 * state. Events wait in the static activeEvents vector. processEvent takes one event, counts down
 * its delay, then dispatches on kind to a handler. The handler changes roles or the camera,
 * advances a phase counter, or ends the event by removing it from activeEvents or appending it to
 * doneEvents. Combat kinds 28 and 29 copy the event's actors and flags into shared statics that
 * the phase helpers read, and each stage is prepared by loadEvents, loadStageItems and
 * rebuildTriggerGrid.
 */
import java.io.DataInputStream;
import java.util.Vector;

import me.coley.recaf.metadata.InsnComment;

public final class GameEvent {
    /**
     * Events waiting to run. A finished handler either removes its event from here or appends it
     * to doneEvents without removing it, depending on the kind.
     */
    public static Vector activeEvents = new Vector();
    /**
     * Finished events from tickBlink, stepCameraFollow, moveCursor, countdownDone, applyStatChange
     * and finishEvent. No handler here takes them out of activeEvents; clearAll empties both
     * vectors.
     */
    public static Vector doneEvents = new Vector();
    public byte kind;
    public short delay;
    /**
     * The meaning of shortParam and byteParamA to D depends on kind. Kind 7 passes A and
     * shortParam to startLevel, kind 5 uses A and B as cursor coordinates, kind 16 uses A to D as
     * field selectors, comparison and operand, and kind 22 uses A as a round threshold.
     */
    private short shortParam;
    private byte byteParamA;
    private byte byteParamB;
    private byte byteParamC;
    private byte byteParamD;
    /**
     * Amount that finishEvent subtracts from other events whose delay lies in the window from
     * range up to range + 99.
     */
    private int range;
    /**
     * x, y, width and height form the tile rectangle that checkPosition tests, with each upper
     * edge excluded.
     */
    public int x;
    public int y;
    public int height;
    public int width;
    /**
     * Set by scheduleSpecialEffect and cleared by endSpecialEffect once no kind-7 event is left in
     * activeEvents.
     */
    public static boolean busy = false;
    public Role target;
    /**
     * For most kinds this is a repeat count that is decremented each call; for kinds 28 and 29 it
     * is the phase index of the combat sequence.
     */
    public int counter;
    /**
     * Blink parity for kind 1, position within the movement cycle for the movement kinds, and
     * frames still to wait for kinds 28 and 29 (see setLifetime).
     */
    public int step;
    public Role actor = null;
    /**
     * Movement direction for stepMovement: 0 subtracts from pixelY, 1 adds to pixelY, 2 subtracts
     * from pixelX and 3 adds to pixelX.
     */
    private byte mode;
    /**
     * One-way latch: it starts false and is only ever set to true, so stepCameraFollow can detect
     * its first call.
     */
    private boolean toggled;
    /**
     * Call count for tickDelayedStart. cycle, axis, amount and offset parameterise stepMovement.
     */
    private int tick;
    private int cycle;
    private int axis;
    private int amount;
    private int offset;
    /**
     * Display entries: short arrays whose element 0 is a kind code. Their lengths vary from 4 to 7
     * elements, or the stat count plus 3.
     */
    public static Vector shapeList = new Vector();
    /**
     * Copied from flagValue by runEvent. playHitEffect passes it to queueHpPopup as the HP delta.
     */
    public static int savedFlags = 0;
    public int flagValue = 0;
    public static String message = null;
    /**
     * Base position for the left side in startReturn. The right side mirrors it as screenWidth -
     * heroX at the same y.
     */
    public static int heroX;
    public static int heroY;
    /**
     * Animation entries of 4 or 5 shorts. Every add sets animPending.
     */
    public static Vector effectList = new Vector();
    public byte attackType;
    public boolean flagA = false;
    public boolean flagB = false;
    /**
     * runEvent sets leftActor from event.actor and rightActor from event.target;
     * queueHpPopupWithMode overwrites leftActor with Role.activeRole.
     */
    public static Role leftActor;
    public static Role rightActor;
    public static boolean inCombat;
    /**
     * True when the target stands left of the actor, or at the same x when the target's kind is
     * not 2. Decides which side startStrike and startReturn place the roles on.
     */
    public static boolean facingLeft;
    public static boolean waitingFlag;
    public static boolean animState;
    public static boolean pendingAnim = false;
    /**
     * Set true by every queueAnimation call. The sequences hold at their wait phase until it is
     * false again; no code here clears it.
     */
    public static boolean animPending = false;
    public static int stageX;
    public static int stageY;
    public static boolean blockInput = false;
    /**
     * Frames left in the current pause, published by runEvent while it counts event.step down.
     */
    public static int waitFrames = 0;
    public static boolean playerAlive;
    public static boolean targetDefeated;
    public static boolean isRoleUpgrade;
    /**
     * Rows of {type, tile x, tile y, itemId}. pickupItemAt treats type 1 as a gold pile and every
     * other type as an item.
     */
    public static byte[][] mapItems = { { 0, -1, -1, 0 } };
    /**
     * Bit i is set once row i of mapItems has been collected. loadStageItems resets it unless keep
     * is true.
     */
    public static int usedItemMask = 0;
    /**
     * Bit set recorded through setFlag and tested with isFlagSet.
     */
    public static int collectedMask = 0;
    /**
     * Rows of {x, y} for each house tile, in the order rebuildTriggerGrid found them. Bit i of
     * triggerDoneMask refers to row i.
     */
    public static byte[][] triggerGrid = null;
    public static int triggerDoneMask = 0;

    public GameEvent(byte kind) {
        this.kind = kind;
    }

    /**
     * Used for kind-7 special effects. Both int arguments are narrowed, so values outside the byte
     * and short ranges wrap.
     */
    private GameEvent(byte kind, int byteParamA, int shortParam) {
        this.kind = kind;
        this.byteParamA = (byte) byteParamA;
        this.shortParam = (short) shortParam;
    }

    /**
     * Used for the highlight kinds, where counter is the number of calls the effect lasts.
     */
    public GameEvent(byte kind, int delay, int counter, Role target) {
        this.kind = kind;
        this.delay = (short) delay;
        this.counter = counter;
        this.target = target;
    }

    /**
     * Appends a kind-7 event when index is -1 and inserts it at index otherwise. An index greater
     * than the vector size makes Vector.insertElementAt throw. busy is raised even if that insert
     * then fails.
     */
    public static final void scheduleSpecialEffect(int byteParam, int shortParam, int index) {
        busy = true;
        GameEvent event = new GameEvent((byte) 7, byteParam, shortParam);
        if (index != -1) {
            activeEvents.insertElementAt(event, index);
        } else {
            activeEvents.addElement(event);
        }
    }

    public static final void scheduleHighlight(int delay, int counter, Role target) {
        // Does nothing when Role.people_at_xy returns a role for the target's tile.
        if (Role.people_at_xy(target.map_x, target.map_y) != null) {
            return;
        }
        GameEvent event = new GameEvent((byte) 4, delay, counter, target);
        activeEvents.addElement(event);
    }

    /**
     * Unlike scheduleHighlight, this queues the event without checking the tile.
     */
    public static final void scheduleUnhighlight(int delay, int counter, Role target) {
        GameEvent event = new GameEvent((byte) 30, delay, counter, target);
        activeEvents.addElement(event);
    }

    public static final void processEvent(GameEvent event) {
        // Each call lowers a positive delay by one and does nothing else. An event with delay 3
        // reaches its handler on the fourth call.
        if (event.delay > 0) {
            event.delay--;
            return;
        }
        switch (event.kind) {
            case 1:
                tickBlink(event);
                break;
            case 2:
                stepMovement(event);
                break;
            case 3:
                toggleLatch(event);
                break;
            case 4:
                highlightTarget(event);
                break;
            case 5:
                moveCursor(event);
                break;
            case 6:
                stepCameraFollow(event);
                break;
            case 7:
                endSpecialEffect(event);
                break;
            case 9:
                checkEnemiesDefeated(event);
                break;
            case 13:
                finishMovement(event);
                break;
            case 14:
                break;
            case 16:
                checkCondition(event);
                break;
            case 17:
                applyStatChange(event);
                break;
            case 20:
                checkPosition(event);
                break;
            case 22:
                checkRound(event);
                break;
            case 23:
                countdownDone(event);
                break;
            case 28:
                runEvent(event, false);
                break;
            case 29:
                runEvent(event, true);
                break;
            case 30:
                unhighlightTarget(event);
                break;
            // Kind 31 falls into the no-op cases after waitForState. Kinds 8, 10, 11, 12, 14, 15,
            // 18, 19, 21, 24 to 27 and unknown kinds do nothing, and those events stay in
            // activeEvents.
            case 31:
                waitForState(event);
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
            case 18:
            case 19:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            default:
                break;
        }
    }

    /**
     * Counts counter down, alternating step between 1 and 0. The target is hidden on odd steps and
     * shown on even ones, but only while its HP is above zero. With counter 3, calls 1 to 3 toggle
     * the target hidden, shown and hidden, and call 4 finishes the event.
     */
    private static final void tickBlink(GameEvent event) {
        event.counter--;
        if (event.counter < 0) {
            doneEvents.addElement(event);
            return;
        }
        event.step = event.step + 1 & 1;
        if (event.target.current_blood_volume > 0) {
            event.target.visible = event.step == 0;
        }
    }

    private static final void toggleLatch(GameEvent event) {
        if (!event.toggled) {
            event.toggled = !event.toggled;
        }
    }

    /**
     * Moves the actor amount pixels per call in the direction given by mode. The map coordinate
     * moves by offset only on the call where step equals axis, and step wraps to 0 at cycle.
     * Example: amount 4, cycle 6, axis 5, offset 1 and counter 6 move the actor 24 pixels and one
     * tile. Returns true, after removing the event from activeEvents, once counter reaches 0.
     */
    private static final boolean stepMovement(GameEvent event) {
        // A counter that is already 0 or less ends the event without moving anything.
        if (event.counter <= 0) {
            activeEvents.removeElement(event);
            return true;
        }
        switch (event.mode) {
            case 0:
                event.actor.pixelY -= event.amount;
                if (event.step == event.axis) {
                    event.actor.map_y -= event.offset;
                }
                break;
            case 1:
                event.actor.pixelY += event.amount;
                if (event.step == event.axis) {
                    event.actor.map_y += event.offset;
                }
                break;
            case 2:
                event.actor.pixelX -= event.amount;
                if (event.step == event.axis) {
                    event.actor.map_x -= event.offset;
                }
                break;
            case 3:
                event.actor.pixelX += event.amount;
                if (event.step == event.axis) {
                    event.actor.map_x += event.offset;
                }
        }
        // The camera follows the actor on every step, including when mode matches no direction.
        GameCanvas.updateCamera(event.actor.pixelX, event.actor.pixelY);
        event.step++;
        if (event.step >= event.cycle) {
            event.step = 0;
        }
        event.counter--;
        if (event.counter <= 0) {
            activeEvents.removeElement(event);
            return true;
        }
        return false;
    }

    /**
     * After the last step the actor is removed from Role.allRoles, and rebuildRoleArray keeps the
     * role array in step with that vector.
     */
    private static final void finishMovement(GameEvent event) {
        if (stepMovement(event)) {
            Role.allRoles.removeElement(event.actor);
            Role.rebuildRoleArray();
        }
    }

    private static final void stepCameraFollow(GameEvent event) {
        // toggled marks the first call, which snaps the cursor to the acting role once before
        // movement begins.
        if (!event.toggled) {
            if (Role.actingRole != null) {
                Role.setCursorPosition(Role.actingRole.map_x, Role.actingRole.map_y);
            }
            event.toggled = !event.toggled;
        }
        // stepMovement has already removed the event from activeEvents when it returns true; the
        // event is also appended to doneEvents.
        if (stepMovement(event)) {
            doneEvents.addElement(event);
        }
    }

    /**
     * On each call the target becomes the acting role and is made visible. A starting counter of 3
     * removes the event after the third call.
     */
    private static final void highlightTarget(GameEvent event) {
        if (event.target == null) {
            activeEvents.removeElement(event);
            return;
        }
        Role.setActingRoleAndCursor(event.target);
        event.target.visible = true;
        if (--event.counter == 0) {
            activeEvents.removeElement(event);
        }
    }

    /**
     * Mirrors highlightTarget but hides the target on each call.
     */
    private static final void unhighlightTarget(GameEvent event) {
        if (event.target == null) {
            activeEvents.removeElement(event);
            return;
        }
        Role.setActingRoleAndCursor(event.target);
        event.target.visible = false;
        if (--event.counter == 0) {
            activeEvents.removeElement(event);
        }
    }

    private static final void waitForState(GameEvent event) {
        // The event stays queued for as long as Role.selectionIndex equals 18.
        if (Role.selectionIndex != 18) {
            activeEvents.removeElement(event);
        }
    }

    /**
     * Runs once: it moves the cursor to (byteParamA, byteParamB) and finishes.
     */
    private static final void moveCursor(GameEvent event) {
        Role.setCursorPosition(event.byteParamA, event.byteParamB);
        doneEvents.addElement(event);
    }

    /**
     * Starts the level given by byteParamA and shortParam, then drops this event.
     */
    private static final void endSpecialEffect(GameEvent event) {
        GameMIDlet.gameCanvas.startLevel(event.byteParamA, event.shortParam);
        activeEvents.removeElement(event);
        boolean none = true;

        // The scan runs after this event's removal, so this event is not counted. busy stays set
        // while another kind-7 event is queued.
        for (int i = 0; i < activeEvents.size(); i++) {
            GameEvent other = (GameEvent)activeEvents.elementAt(i);
            if (other.kind == 7) {
                none = false;
                break;
            }
        }

        if (none) {
            busy = false;
        }
    }

    /**
     * Finishes on the call where the decremented counter falls to 0 or below. A counter of 1
     * finishes on the first call.
     */
    private static final void countdownDone(GameEvent event) {
        if (--event.counter <= 0) {
            doneEvents.addElement(event);
        }
    }

    private static final void checkCondition(GameEvent event) {
        byte paramA = event.byteParamA;
        byte paramB = event.byteParamB;
        byte paramC = event.byteParamC;
        byte paramD = event.byteParamD;
        // When the field lookup returns 999, the event is finished directly, without calling
        // finishEvent and so without shifting other delays.
        int value = Role.getRoleField(paramA, paramB);
        if (value == 999) {
            doneEvents.addElement(event);
            return;
        }
        boolean matches = false;
        // paramC selects the test of value against paramD: 0 is ==, 1 is !=, 2 is >=, 3 is <=, 4
        // is >, 5 is <. Any other code never matches. Example: value 7 with paramC 2 and paramD 5
        // matches. A non-matching event stays queued and is tested again on its next call.
        switch (paramC) {
            case 0:
                if (value == paramD) {
                    matches = true;
                }
                break;
            case 1:
                if (value != paramD) {
                    matches = true;
                }
                break;
            case 2:
                if (value >= paramD) {
                    matches = true;
                }
                break;
            case 3:
                if (value <= paramD) {
                    matches = true;
                }
                break;
            case 4:
                if (value > paramD) {
                    matches = true;
                }
                break;
            case 5:
                if (value < paramD) {
                    matches = true;
                }
        }

        if (matches) {
            finishEvent(event);
        }
    }

    private static final void applyStatChange(GameEvent event) {
        short shortValue = event.shortParam;
        byte paramA = event.byteParamA;
        byte paramB = event.byteParamB;
        byte paramC = event.byteParamC;
        // The write to the role field selected by paramA and paramC happens only when paramB is 0.
        // The event finishes either way.
        if (paramB == 0) {
            Role.setRoleField(paramA, paramC, shortValue);
        }
        doneEvents.addElement(event);
    }

    private static final void checkPosition(GameEvent event) {
        if (event.target == null) {
            doneEvents.addElement(event);
            return;
        }

        // Example: x 2 and width 3 cover tiles 2, 3 and 4 but not 5.
        if (event.target.map_x >= event.x
                && event.target.map_x < event.x + event.width
                && event.target.map_y >= event.y
                && event.target.map_y < event.y + event.height) {
            finishEvent(event);
        }
    }

    private static final void checkRound(GameEvent event) {
        byte paramA = event.byteParamA;
        // Strictly greater: with byteParamA 3 the event finishes only once the round counter
        // reaches 4.
        if (GameCanvas.round_hui_he > paramA) {
            finishEvent(event);
        }
    }

    /**
     * Finishes once no role in Role.allRoles has camp 0, kind 2 and HP above zero. An empty role
     * list finishes it on the first call.
     */
    private static final void checkEnemiesDefeated(GameEvent event) {
        int size = Role.allRoles.size();
        for (int i = 0; i < size; i++) {
            Role member = (Role) Role.allRoles.elementAt(i);
            if (member.camp == 0 && member.kind == 2 && member.current_blood_volume > 0) {
                return;
            }
        }
        finishEvent(event);
    }

    private static final void finishEvent(GameEvent event) {
        int size = activeEvents.size();
        // Pull forward events whose delay falls within this event's range window
        for (int i = 0; i < size; i++) {
            GameEvent other = (GameEvent) activeEvents.elementAt(i);
            // Example: with range 200, an event with delay 250 drops to 50, while one with delay
            // 310 or 150 is unchanged. A range of 0 changes nothing.
            if (other.delay >= event.range && other.delay < event.range + 100) {
                other.delay -= event.range;
            }
        }
        doneEvents.addElement(event);
    }

    /**
     * Each overload packs its arguments, narrowed to short, into one shapeList entry. The kind
     * comes first and the array length matches the argument count.
     */
    public static final void addShapeData(int kind, int x, int y, int value, int extra) {
        short[] shape = new short[5];
        shape[0] = (short) kind;
        shape[1] = (short) x;
        shape[2] = (short) y;
        shape[3] = (short) value;
        shape[4] = (short) extra;
        shapeList.addElement(shape);
    }

    private static void addShapeData(int kind, int x, int y, int value, int extra, int more) {
        short[] shape = new short[6];
        shape[0] = (short) kind;
        shape[1] = (short) x;
        shape[2] = (short) y;
        shape[3] = (short) value;
        shape[4] = (short) extra;
        shape[5] = (short) more;
        shapeList.addElement(shape);
    }

    private static void addShapeData(int kind, int x, int y, int value, int extra, int more, int last) {
        short[] shape = new short[7];
        shape[0] = (short) kind;
        shape[1] = (short) x;
        shape[2] = (short) y;
        shape[3] = (short) value;
        shape[4] = (short) extra;
        shape[5] = (short) more;
        shape[6] = (short) last;
        shapeList.addElement(shape);
    }

    /**
     * Computes the HP that leftActor would reach after delta, clamped to between 0 and
     * all_blood_volume. Example: 30 of 40 with delta 15 gives 40. It queues a kind-8 entry 24
     * pixels below the actor with the delta, that total and mode 0. leftActor's HP itself is not
     * changed here.
     */
    public static final void queueHpPopup(int delta) {
        int total = leftActor.current_blood_volume + delta;
        if (total < 0) {
            total = 0;
        }

        if (total > leftActor.all_blood_volume) {
            total = leftActor.all_blood_volume;
        }

        addShapeData(8, leftActor.pixelX, leftActor.pixelY + 24, 0, delta, total, 0);
    }

    public static final void queueHpPopupWithMode(int delta, int mode) {
        // Sets leftActor from Role.activeRole first, so later calls that read leftActor see this
        // role.
        leftActor = Role.activeRole;
        if (leftActor == null) {
            return;
        }

        int total = leftActor.current_blood_volume + delta;
        if (total < 0) {
            total = 0;
        }

        if (total > leftActor.all_blood_volume) {
            total = leftActor.all_blood_volume;
        }

        addShapeData(8, leftActor.pixelX, leftActor.pixelY + 24, 0, delta, total, mode);
    }

    public static final void queueRoundText(int kind) {
        // The formatted round text goes into the static message field; the queued entry carries
        // only the kind followed by three zeros.
        message = GameText.formatArg(35, String.valueOf(GameCanvas.round_hui_he));
        short[] shape = new short[4];
        shape[0] = (short) kind;
        shape[1] = 0;
        shape[2] = 0;
        shape[3] = 0;
        shapeList.addElement(shape);
    }

    public static final void queueMessage(int kind, String text, int x, int y, int fg, int bg) {
        // The toast text is set immediately, while the entry records x shifted right by 30 and the
        // two colour values.
        GameCanvas.setToastText(text, GameCanvas.screenWidth);
        short[] shape = new short[6];
        shape[0] = (short) kind;
        shape[1] = (short) (x + 30);
        shape[2] = (short) y;
        shape[3] = 0;
        shape[4] = (short) fg;
        shape[5] = (short) bg;
        shapeList.addElement(shape);
    }

    /**
     * Builds one entry: kind, one short per stat, a 0, then 1 or 0 for flagParam. When flagParam
     * is true the per-stat values are copied from Role.getGrowthRow, which must be at least as
     * long as the chance array. Otherwise each stat is rolled against its chance, and stat indexes
     * above 7 have no cap check.
     */
    @InsnComment(
        At_0 = "人物升级后,在这里增加属性"
    )
    public static final void queueStatDisplay(int kind, Role role, boolean flagParam) {
        // The chance array's length sets how many stat slots the entry has.
        byte[] values = Role.getGrowthChances(role, role.roleId, role.jobId);
        int count = values.length;
        short[] shape = new short[count + 3];
        shape[0] = (short) kind;

        int index;
        if (flagParam) {
            byte[] fixed = Role.getGrowthRow(role.jobId);

            for (index = 0; index < count; index++) {
                shape[index + 1] = (short) fixed[index];
            }
        } else {
            for (index = 0; index < count; index++) {
                // A stat rises by 1 when the roll is within its chance and the stat is below
                // Role.statCaps[index]. Otherwise it shows 0. With values[0]=40, a roll of 25
                // and power_li_liang ≥ statCaps[0], entry 1 becomes 0.
                int roll = GameCanvas.randomRange(1, 100);
                if (roll <= values[index]) {
                    shape[index + 1] = 1;
                    switch (index) {
                        case 0:
                            if (role.power_li_liang >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 1:
                            if (role.technology >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 2:
                            if (role.speed >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 3:
                            if (role.defense_fang_yu >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 4:
                            if (role.magic_mo_li >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 5:
                            if (role.luck_yun_qi >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 6:
                            if (role.all_blood_volume >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                            break;
                        case 7:
                            if (role.move_yi_dong >= Role.statCaps[index]) {
                                shape[index + 1] = 0;
                            }
                    }
                } else {
                    shape[index + 1] = 0;
                }
            }
        }

        shape[count + 1] = 0;
        shape[count + 2] = flagParam ? (short) 1 : (short) 0;
        shapeList.addElement(shape);
    }

    /**
     * Stores a pause in step. runEvent decrements it before each phase, so a value n skips n - 1
     * calls. Example: 5 leaves four calls doing nothing, and the fifth runs the next phase.
     */
    private static void setLifetime(GameEvent event, int value) {
        event.step = value;
    }

    /**
     * For the first nine calls the target's flag follows GameCanvas.blinkOn (0 when on, 1 when
     * off). From the tenth call on, counter advances to the next phase.
     */
    private static void tickDelayedStart(GameEvent event) {
        event.tick++;
        if (event.tick < 10) {
            if (GameCanvas.blinkOn) {
                event.target.flag = 0;
            } else {
                event.target.flag = 1;
            }
        } else {
            event.counter++;
        }
    }

    private static void startRaise(GameEvent event, int value) {
        event.target.flag = 2;
        setLifetime(event, value);
    }

    private static void startVanish(GameEvent event, int value) {
        event.target.flag = -1;
        setLifetime(event, value);
    }

    /**
     * Places the target 53 pixels (48 + 5) from the actor, on the left when facingLeft and on the
     * right otherwise.
     */
    private static void startStrike(GameEvent event, int value) {
        event.target.flag = 3;
        if (facingLeft) {
            event.target.pixelX = event.actor.pixelX - 48 - 5;
        } else {
            event.target.pixelX = event.actor.pixelX + 48 + 5;
        }

        setLifetime(event, value);
    }

    /**
     * Resets both roles' flags and moves them back to fixed positions. With facingLeft the target
     * takes heroX and the actor takes the mirrored x; otherwise the two swap sides. Both use
     * heroY.
     */
    private static void startReturn(GameEvent event, int value) {
        event.target.flag = 0;
        event.actor.flag = 0;
        if (facingLeft) {
            event.target.pixelX = heroX;
            event.target.pixelY = heroY;
            event.actor.pixelX = GameCanvas.screenWidth - heroX;
            event.actor.pixelY = heroY;
        } else {
            event.target.pixelX = GameCanvas.screenWidth - heroX;
            event.target.pixelY = heroY;
            event.actor.pixelX = heroX;
            event.actor.pixelY = heroY;
        }

        setLifetime(event, value);
    }

    private static void playHitEffect(GameEvent event) {
        // The animation sits 24 pixels below leftActor, except in screen mode 12, where it sits at
        // the actor's y and is shifted 24 pixels left when facing left.
        int x = leftActor.pixelX;
        int y = leftActor.pixelY + 24;
        if (GameCanvas.screenMode == 12) {
            x = leftActor.pixelX;
            if (facingLeft) {
                x = leftActor.pixelX - 24;
            }
            y = leftActor.pixelY;
        }

        queueAnimation(event.attackType, x, y, 0);
        if (event.attackType == 2) {
            // When attackType is 2, the sequence waits 25 steps unless rightActor.equippedWeapon is
            // 36 or 37. For those two weapons it shows an HP popup with savedFlags as the delta
            // instead.
            if (rightActor.equippedWeapon != 36 && rightActor.equippedWeapon != 37) {
                setLifetime(event, 25);
            } else {
                queueHpPopup(savedFlags);
                // When waitingFlag is set, the selection index is changed to 5 after the popup is
                // queued.
                if (waitingFlag) {
                    GameCanvas.setSelectedIndex(5);
                    return;
                }
            }
        }
    }

    /**
     * Uses the same position rule as playHitEffect but queues a 5-element entry carrying
     * leftActor's roleId.
     */
    public static final void queueBlood(byte kind) {
        int x = leftActor.pixelX;
        int y = leftActor.pixelY + 24;
        if (GameCanvas.screenMode == 12) {
            x = leftActor.pixelX;
            if (facingLeft) {
                x = leftActor.pixelX - 24;
            }
            y = leftActor.pixelY;
        }

        queueAnimation(kind, x, y, 0, leftActor.roleId);
    }

    /**
     * Any queued animation sets animPending, which the sequences' wait phases poll.
     */
    public static final void queueAnimation(int kind, int x, int y, int value) {
        short[] shape = new short[4];
        shape[0] = (short) kind;
        shape[1] = (short) x;
        shape[2] = (short) y;
        shape[3] = (short) value;
        effectList.addElement(shape);
        animPending = true;
    }

    private static void queueAnimation(int kind, int x, int y, int value, int extra) {
        short[] shape = new short[5];
        shape[0] = (short) kind;
        shape[1] = (short) x;
        shape[2] = (short) y;
        shape[3] = (short) value;
        shape[4] = (short) extra;
        effectList.addElement(shape);
        animPending = true;
    }

    /**
     * Runs one step of a combat sequence and returns true only when the sequence has ended and
     * been removed from activeEvents.
     */
    private static boolean runEvent(GameEvent event, boolean flagParam) {
        GameMIDlet.gameCanvas.clearKeys();
        rightActor = event.target;
        leftActor = event.actor;
        // These statics are copied from the event before any phase helper runs, because
        // startStrike, startReturn, playHitEffect and queueHpPopup read leftActor, rightActor,
        // facingLeft, waitingFlag and savedFlags rather than the event.
        inCombat = event.flagA;
        waitingFlag = event.flagB;
        savedFlags = event.flagValue;
        facingLeft = false;
        if (event.target.pixelX < event.actor.pixelX) {
            facingLeft = true;
        } else if (event.target.pixelX == event.actor.pixelX && event.target.kind != 2) {
            facingLeft = true;
        }

        // While a pause is set, each call shortens it and reports the remaining frames without
        // advancing the phase. Phases resume on the call where step reaches 0.
        if (event.step > 0 && --event.step > 0) {
            waitFrames = event.step;
            return false;
        } else {
            // Screen mode 12 always uses the full sequence. Otherwise kind 29 (flagParam true)
            // takes the simple sequence and kind 28 the standard one.
            if (GameCanvas.screenMode == 12) {
                return runFullSequence(event);
            } else {
                return flagParam ? runSimpleSequence(event) : runSequence(event);
            }
        }
    }

    /**
     * Phases: 0 blocks input and stops drawing, 1 passes, 2 queues animation 12 under leftActor, 3
     * waits for animPending to clear, 4 passes, 5 resets both flags and pauses 2. The next call
     * removes the event. blockInput and canDraw are not restored here.
     */
    private static boolean runSimpleSequence(GameEvent event) {
        switch (event.counter) {
            case 0:
                blockInput = true;
                GameCanvas.canDraw = false;
                ++event.counter;
                break;
            case 1:
                ++event.counter;
                break;
            case 2:
                animState = false;
                queueAnimation(12, leftActor.pixelX, leftActor.pixelY + 24, 0);
                ++event.counter;
                break;
            case 3:
                if (!animPending) {
                    ++event.counter;
                }
                break;
            case 4:
                ++event.counter;
                break;
            case 5:
                event.target.flag = 0;
                event.actor.flag = 0;
                setLifetime(event, 2);
                ++event.counter;
                break;
            default:
                activeEvents.removeElement(event);
                return true;
        }
        return false;
    }

    /**
     * Phases: 0 sets the target flag from blinkOn, 1 raises with a pause of 5, 2 plays the hit
     * effect, 3 waits for the animation, 4 sets flag 2 with a pause of 3, 5 resets flags with a
     * pause of 2. The next call removes the event.
     */
    private static boolean runSequence(GameEvent event) {
        switch (event.counter) {
            case 0:
                blockInput = true;
                GameCanvas.canDraw = false;
                if (GameCanvas.blinkOn) {
                    event.target.flag = 0;
                } else {
                    event.target.flag = 1;
                }
                ++event.counter;
                break;
            case 1:
                animState = event.flagB;
                startRaise(event, 5);
                ++event.counter;
                break;
            case 2:
                animState = false;
                event.target.flag = 3;
                playHitEffect(event);
                ++event.counter;
                break;
            case 3:
                if (!animPending) {
                    ++event.counter;
                }
                break;
            case 4:
                event.target.flag = 2;
                setLifetime(event, 3);
                ++event.counter;
                break;
            case 5:
                event.target.flag = 0;
                event.actor.flag = 0;
                setLifetime(event, 2);
                ++event.counter;
                break;
            default:
                activeEvents.removeElement(event);
                return true;
        }

        return false;
    }

    /**
     * Awards experience to the side whose kind is not 2, measured against the other side. Nothing
     * happens when the player is not alive, when both sides have kind 2, or when the receiver is
     * already at level 19.
     */
    public static final void resolveExpGain() {
        if (!playerAlive) {
            return;
        }

        Role first;
        Role second;
        if (rightActor.kind == 2 && leftActor.kind == 2) {
            return;
        }

        if (rightActor.kind == 2) {
            first = leftActor;
            second = rightActor;
        } else {
            first = rightActor;
            second = leftActor;
        }

        if (first.level == 19) {
            return;
        }

        int expTotal = 0;
        int expval;
        // With these weapons the gain is summed over all GameCanvas.actors: full experience for
        // defeated ones and half for living ones, capped at 199.
        if (first.hasRareWeapon() || first.isHeavyWeapon()) {
            for (int i = 0; i < GameCanvas.actors.size(); i++) {
                Role enemy = (Role) GameCanvas.actors.elementAt(i);
                if (enemy.current_blood_volume <= 0) {
                    expTotal += Role.calculationExp(first, enemy, true);
                } else {
                    expTotal += Role.calculationExp(first, enemy, false) / 2;
                }
            }

            expval = expTotal >= 199 ? 199 : expTotal;
        } else {
            expval = Role.calculationExp(first, second, targetDefeated);
        }

        // Example: expval 30 gives 7, and expval 3 gives 1 because any nonzero gain yields at
        // least 1.
        int zhujin = 0;
        zhujin = expval / 4;
        if (expval != 0 && zhujin < 1) {
            zhujin = 1;
        }

        // expTotal is reused as the new progress within the level. Example: extraByte 80 plus
        // expval 30 shows 10 and flags an upgrade. extraByte itself is not updated in this method.
        expTotal = (first.extraByte + expval) % 100;
        if (first.extraByte + expval >= 100) {
            isRoleUpgrade = true;
        } else {
            isRoleUpgrade = false;
        }

        Role.setActingRoleAndCursor(first);
        addShapeData(5, expTotal, expval, 0, zhujin, first.roleId);
        // On upgrade the level rises by one. A role that passes canAdvanceJob(true) with jobId 2
        // gets a message and becomes Role.activeRole instead of a stat display.
        if (isRoleUpgrade) {
            first.level++;
            if (first.canAdvanceJob(true) && first.jobId == 2) {
                queueMessage(6, first.role_name + GameText.getString(54), 2, 1, 16777215, 16776960);
                Role.activeRole = first;
                return;
            }

            queueStatDisplay(2, first, false);
        }
    }

    /**
     * With attackType 0 the phases run as follows: 0 delayed start, 1 raise, 2 vanish, 3 strike, 4
     * hit effect, 5 wait for the animation, 6 pause 3, 7 vanish, 8 return, and then removal. Phase
     * 0 alone takes ten calls, because tickDelayedStart advances the counter only on its tenth
     * call.
     */
    private static boolean runFullSequence(GameEvent event) {
        switch (event.counter) {
            case 0:
                tickDelayedStart(event);
                break;
            case 1:
                animState = event.flagB;
                startRaise(event, 5);
                ++event.counter;
                // A nonzero attackType jumps from phase 1 straight to phase 4, skipping phases 2
                // and 3 (startVanish and startStrike).
                if (event.attackType != 0) {
                    event.counter += 2;
                }
                break;
            case 2:
                animState = false;
                startVanish(event, 1);
                ++event.counter;
                break;
            case 3:
                animState = false;
                startStrike(event, 2);
                ++event.counter;
                break;
            case 4:
                animState = false;
                event.target.flag = 3;
                playHitEffect(event);
                ++event.counter;
                break;
            // Holds here until animPending is cleared. playHitEffect queues an animation, which
            // sets animPending to true.
            case 5:
                if (!animPending) {
                    ++event.counter;
                }
                break;
            case 6:
                event.target.flag = 2;
                setLifetime(event, 3);
                ++event.counter;
                // A nonzero attackType also skips phase 7 and goes to startReturn in phase 8.
                if (event.attackType != 0) {
                    ++event.counter;
                }
                break;
            case 7:
                startVanish(event, 1);
                ++event.counter;
                break;
            case 8:
                startReturn(event, 6);
                ++event.counter;
                break;
            default:
                activeEvents.removeElement(event);
                return true;
        }

        return false;
    }

    /**
     * Picks the mapItems table for the current stage number, in GameCanvas.duo_shao_guan. Stages
     * 0, 1, 2, 5 and 9 also spawn a role at a tile that tryTrigger later checks for that stage.
     * Any other stage number leaves mapItems as it was. With keep false the collected bits are
     * cleared first, so the bits line up with the new table's rows.
     */
    @InsnComment(
        At_4 = "33 闪电 34暴怒之电 35地震 36治疗\n37远愈 38亚伦 39修理 40传送\n54月之珠 55光之珠 56 星之珠"
    )
    public static final void loadStageItems(boolean keep) {
        System.out.println("--每关访问获取的物品数据在这里-");
        if (!keep) {
            usedItemMask = 0;
        }

        byte[][] table = null;

        switch (GameCanvas.duo_shao_guan) {
            case 0:
                table = new byte[][] { { 0, 2, 3, 35 }, { 0, 3, 3, 56 }, { 0, 6, 3, 35 }, { 0, 7, 3, 56 } };
                Role.spawnEnemy(7, 3, (byte) 1);
                mapItems = table;
                return;
            case 1:
                table = new byte[][] { { 0, 3, 3, 9 }, { 0, 4, 3, 51 }, { 0, 8, 2, 37 }, { 1, 14, 4, 5 },
                        { 0, 16, 4, 19 }, { 0, 8, 8, 54 }, { 0, 1, 11, 43 }, { 0, 2, 11, 47 }, { 0, 17, 15, 53 } };
                Role.spawnEnemy(16, 4, (byte) 1);
                mapItems = table;
                return;
            case 2:
                table = new byte[][] { { 0, 6, 9, 52 }, { 0, 12, 14, 38 }, { 0, 8, 15, 55 }, { 0, 15, 14, 40 },
                        { 0, 15, 5, 53 } };
                Role.spawnEnemy(12, 14, (byte) 1);
                mapItems = table;
                return;
            case 3:
                table = new byte[][] { { 0, 3, 0, 53 }, { 0, 7, 14, 44 }, { 0, 22, 10, 50 }, { 1, 21, 12, 5 },
                        { 0, 23, 13, 56 }, { 0, 8, 4, 48 }, { 0, 14, 8, 49 }, { 0, 0, 0, 39 } };
                mapItems = table;
                return;
            case 4:
                table = new byte[][] { { 0, 10, 1, 20 }, { 0, 3, 7, 51 }, { 0, 16, 7, 47 },
                        { 0, 17, 7, 48 }, { 0, 16, 8, 49 }, { 0, 18, 19, 46 }, { 0, 19, 19, 45 } };
                mapItems = table;
                return;
            case 5:
                table = new byte[][] { { 0, 14, 2, 7 }, { 0, 0, 1, 34 }, { 0, 7, 6, 45 }, { 0, 7, 7, 44 } };
                Role.spawnEnemy(14, 2, (byte) 1);
                mapItems = table;
                return;
            case 6:
                table = new byte[][] { { 0, 1, 16, 45 }, { 0, 7, 16, 43 } };
                mapItems = table;
                return;
            case 7:
                table = new byte[][] { { 1, 5, 3, 100 } };
                mapItems = table;
                return;
            case 8:
                table = new byte[][] { { 0, 9, 13, 44 } };
                mapItems = table;
                return;
            case 9:
                table = new byte[][] { { 0, 0, 7, 46 }, { 0, 0, 18, 8 }, { 0, 15, 15, 48 }, { 0, 15, 17, 47 } };
                Role.spawnEnemy(0, 18, (byte) 1);
                mapItems = table;
                break;
            default:
                break;
        }
    }

    public static final void pickupItemAt(Role role) {
        byte type = 0;
        byte posX = 0;
        byte posY = 0;
        byte itemId = 0;

        // Only the first row on the role's tile is considered; the loop stops there whether or not
        // the item is still available.
        for (int index = 0; index < mapItems.length; index++) {
            type = mapItems[index][0];
            posX = mapItems[index][1];
            posY = mapItems[index][2];
            itemId = mapItems[index][3];
            if (role.map_x != posX || role.map_y != posY) {
                continue;
            }

            if (isItemUnused(index)) {
                // Type 1 entries are gold piles worth itemId * 1000
                if (type == 1) {
                    // Example: itemId 5 pays 5000.
                    int gold = itemId * 1000;
                    rewardMoney(gold);
                    markItemUsed(index);
                } else if (giveItem(role, itemId)) {
                    markItemUsed(index);
                }
            }
            break;
        }
    }

    private static final boolean isItemUnused(int index) {
        return (usedItemMask & 1 << index) == 0;
    }

    private static final void markItemUsed(int index) {
        usedItemMask |= 1 << index;
    }

    private static void rewardMoney(int amount) {
        Role.money += amount;
        queueMessage(6, GameText.getString(55) + String.valueOf(amount) + GameText.getString(56), 2, 0, 16777215,
                16776960);
    }

    /**
     * Ids of 41 and up go to one list on the role, lower ids to its weapon list. If that fails,
     * Role.addToItemStock is tried. Returns false, after queueing a message, only when both fail.
     * The item's name is looked up as text 166 + itemId.
     */
    public static final boolean giveItem(Role role, byte itemId) {
        boolean stocked = false;
        boolean added;
        if (itemId >= 41) {
            System.out.println("--添加到物品列表-2 c.a 访问房子获取物品: ");
            added = role.add_to_other_wuping(itemId);
        } else {
            System.out.println("--添加到武器列表-2 c.a 访问房子获取武器");
            System.out.println("----");
            System.out.println(itemId);
            System.out.println("----");
            System.out.println("--添加到武器列表-2 c.a 砍死boss通关也会走这里");
            added = role.add_to_weapon_list(itemId);
        }

        if (!added) {
            stocked = Role.addToItemStock(itemId);
        }

        if (!added && !stocked) {
            queueMessage(6, GameText.formatArg(59, GameText.getString(45)), 2, 0, 16777215, 16777215);
            return false;
        } else {
            if (added) {
                queueMessage(6, GameText.getString(55) + GameText.getString(166 + itemId), 2, 0, 16777215,
                        16776960);
            }

            if (stocked) {
                queueMessage(6,
                        GameText.getString(55) + GameText.getString(166 + itemId) + "\n" + GameText.getString(57)
                                + "，" + GameText.formatArg(58, GameText.getString(45)),
                        12, 0, 16777215, 16776960);
            }

            return true;
        }
    }

    public static final boolean isFlagSet(int bit) {
        return (collectedMask & 1 << bit) != 0;
    }

    /**
     * Sets the bit at most once. GameCanvas.fadeTarget is set only on the call that actually sets
     * it.
     */
    public static final void setFlag(int bit) {
        if (isFlagSet(bit)) {
            return;
        }
        GameCanvas.fadeTarget = bit;
        collectedMask |= 1 << bit;
    }

    private static final boolean isTriggerPending(int bit) {
        return (triggerDoneMask & 1 << bit) == 0;
    }

    /**
     * Looks for a not-yet-done grid row at (x, y). Returns true when one exists, and false when
     * there is no grid, the tile is not a house, or every matching row is done. With keep true the
     * row is reported but left pending and no level is started.
     */
    public static final boolean tryTrigger(int x, int y, boolean keep) {
        if (triggerGrid == null) {
            return false;
        }

        if (!GameCanvas.isHouseTile(x, y)) {
            return false;
        }

        byte triggerX = 0;
        byte triggerY = 0;
        for (int index = 0; index < triggerGrid.length; index++) {
            triggerX = triggerGrid[index][0];
            triggerY = triggerGrid[index][1];
            if (triggerX != x || triggerY != y || !isTriggerPending(index)) {
                continue;
            }

            if (!keep) {
                // Five stage and tile pairs start a level when triggered; other matches are only
                // marked done.
                if (GameCanvas.duo_shao_guan == 0 && triggerX == 7 && triggerY == 3) {
                    GameMIDlet.gameCanvas.startLevel(19, 13);
                }

                if (GameCanvas.duo_shao_guan == 1 && triggerX == 16 && triggerY == 4) {
                    GameMIDlet.gameCanvas.startLevel(19, 28);
                }

                if (GameCanvas.duo_shao_guan == 2 && triggerX == 12 && triggerY == 14) {
                    GameMIDlet.gameCanvas.startLevel(19, 46);
                }

                if (GameCanvas.duo_shao_guan == 5 && triggerX == 14 && triggerY == 2) {
                    GameMIDlet.gameCanvas.startLevel(19, 79);
                }

                if (GameCanvas.duo_shao_guan == 9 && triggerX == 0 && triggerY == 18) {
                    GameMIDlet.gameCanvas.startLevel(19, 106);
                }

                markTriggerDone(index);
            }

            return true;
        }

        return false;
    }

    private static final void markTriggerDone(int index) {
        triggerDoneMask |= 1 << index;
    }

    /**
     * Collects every house tile row by row, top to bottom and then left to right. This order fixes
     * which bit of triggerDoneMask belongs to which tile. Keeping the mask relies on the rebuilt
     * grid listing the same tiles in the same order.
     */
    public static final void rebuildTriggerGrid(boolean keep) {
        if (!keep) {
            triggerDoneMask = 0;
        }

        Vector vector = new Vector();

        for (int y = 0; y < GameCanvas.mapRows; y++) {
            for (int x = 0; x < GameCanvas.mapCols; x++) {
                if (GameCanvas.isHouseTile(x, y)) {
                    vector.addElement(new byte[] { (byte) x, (byte) y });
                }
            }
        }

        // A map with no house tiles leaves triggerGrid null, and tryTrigger then always returns
        // false.
        if (vector.size() <= 0) {
            triggerGrid = null;
        } else {
            triggerGrid = new byte[vector.size()][];
            vector.copyInto(triggerGrid);
        }
    }

    /**
     * Reads a stage's events block into activeEvents: a count, then for each event its kind,
     * delay, counter, the target and actor role ids (-1 for none), byteParamA to D, shortParam,
     * x, y, width, height, range, mode, cycle, axis, amount, offset, attackType, flagA, flagB and
     * flagValue.
     */
    public static final void loadEvents(DataInputStream dis) throws Exception {
        // The count is a signed byte, so a value above 127 reads as negative and loads nothing.
        // Events are appended after any already queued. toggled, tick and step keep their
        // defaults.
        int count = dis.readByte();
        for (int i = 0; i < count; i++) {
            GameEvent event = new GameEvent(dis.readByte());
            event.delay = dis.readShort();
            event.counter = dis.readShort();
            // Role ids are resolved to roles through Role.findById once, at load time.
            event.target = Role.findById(dis.readByte());
            event.actor = Role.findById(dis.readByte());
            event.byteParamA = dis.readByte();
            event.byteParamB = dis.readByte();
            event.byteParamC = dis.readByte();
            event.byteParamD = dis.readByte();
            event.shortParam = dis.readShort();
            event.x = dis.readByte();
            event.y = dis.readByte();
            event.width = dis.readByte();
            event.height = dis.readByte();
            event.range = dis.readShort();
            event.mode = dis.readByte();
            event.cycle = dis.readByte();
            event.axis = dis.readByte();
            event.amount = dis.readByte();
            event.offset = dis.readByte();
            event.attackType = dis.readByte();
            event.flagA = dis.readBoolean();
            event.flagB = dis.readBoolean();
            event.flagValue = dis.readShort();
            activeEvents.addElement(event);
        }
    }

    /**
     * Empties the four vectors and the two actor references. busy, animPending, the bitmasks,
     * mapItems and triggerGrid keep their values.
     */
    public static final void clearAll() {
        activeEvents.removeAllElements();
        doneEvents.removeAllElements();
        shapeList.removeAllElements();
        effectList.removeAllElements();
        leftActor = null;
        rightActor = null;
        System.gc();
    }
}
