/*
 * Models units on a tile grid, and keeps shared state in static fields: the master allRoles list,
 * its array snapshot roleArray, a cursor role, a sorted item stock and money. loadRoles,
 * add_people and spawnEnemy add roles to allRoles and then call rebuildRoleArray, so that
 * findById, people_at_xy and sortRolesByY see them; createRandomRole only builds and returns a
 * role. Each new role passes through initializeRole, which derives current blood, names, sprites
 * and a starting inventory. Inventory entries are byte[2] arrays of {id, remaining uses}: ids 1-40
 * are weapons looked up in weaponStats at row id-1, and ids from 41 up are other items. Static
 * formulas turn stats plus the equipped weapon into hit chance, damage, experience and a role
 * value, and getThreatScore sums role values to score a tile.
 */
import java.io.DataInputStream;
import java.util.Vector;

import me.coley.recaf.metadata.InsnComment;

/**
 * The constructor only creates the two inventories and sets camp. A role built directly therefore
 * needs initializeRole, as add_people, loadRoles, createRandomRole and spawnEnemy arrange, before
 * it has current blood, names, sprites or inventory entries.
 */
public final class Role {
    public byte team;
    /**
     * Set from the constructor argument. people_at_xy, setFlagForAllRoles and getThreatScore only
     * look at roles whose camp is 0. The shared cursor is built with camp 2.
     */
    public byte camp;
    /**
     * The range picks the name, the sprite and boss status. Ids 0-8 each have their own name and
     * image, 19 is the single spawnEnemy slot, 74-89 are handed out by findFreeRoleId, 90-100
     * count as bosses and 101-104 come from createRandomRole.
     */
    public byte roleId;
    /**
     * Indexes new_role_init_values (rows 0-12) and selects the job mask, the job name (text
     * jobId+154), the growth row and the next jobs.
     */
    public byte jobId;
    /**
     * createRandomRole scales growth by this value, canAdvanceJob needs at least 7, and a
     * selecting changeJob resets it to 0.
     */
    public byte level;
    public byte reservedValue;
    /**
     * When this is 2, updateWeaponSprites picks the alternate frame rows and getHitRate drops
     * rates of 10 or less to 0. createRandomRole sets it to 2, and spawnEnemy stores its jobId
     * argument here.
     */
    public byte kind;
    public byte power_li_liang;
    public byte technology;
    public byte speed;
    public byte defense_fang_yu;
    public byte magic_mo_li;
    /**
     * The maximum that current_blood_volume is refilled to by initializeRole and reviveRole. Item
     * 49 raises it by 5, up to 60.
     */
    public byte all_blood_volume;
    public byte luck_yun_qi;
    public byte move_yi_dong;
    /**
     * The move left for the current turn. initializeRole, clearTempPower and item 50 reset it to
     * move_yi_dong.
     */
    public byte currentMove;
    public byte current_blood_volume;
    public byte imageId;
    /**
     * Kept equal to map_x * 24 (and pixelY to map_y * 24) by every position helper, so a tile is
     * 24 pixels; siftDown orders roles by pixelY.
     */
    public int pixelX;
    public int pixelY;
    public Role leader;
    public byte map_x;
    public byte map_y;
    /**
     * Hidden roles are skipped by people_at_xy, setFlagForAllRoles and getThreatScore.
     * findFreeRoleId reuses the id of a hidden role whose blood is 0 or less.
     */
    public boolean visible = true;
    /**
     * A weapon id from 1 to 40, or 0 for none. The weapon getters read weaponStats[id - 1] and
     * return 0 for 0.
     */
    public byte equippedWeapon;
    /**
     * sideItem and spareItem are only read by initializeRole, which files each one into the weapon
     * list or the other list by whether its id is 41 or more.
     */
    public byte sideItem;
    public byte spareItem;
    /**
     * Bits match the groups of getWeaponMask. A role may use a weapon only if the two masks share
     * a bit. getJobMask or the data stream sets it.
     */
    public int jobMask;
    /**
     * Holds flags 1 to 8, with flag n stored at bit 1 << (n-1).
     */
    public byte statusBits;
    public byte tempFlags;
    /**
     * Rises by one in useWeapon. getUseBonus turns it into up to 99 points of hit rate and
     * accuracy.
     */
    public short useCount;
    public byte extraBonusA;
    /**
     * clearTempPower subtracts this from power_li_liang and then zeroes it, so it must equal
     * whatever was added to power.
     */
    public byte tempPowerBonus;
    public byte extraBonusB;
    public byte extraBonusC;
    /**
     * Filled by updateRoleName from the role id, the equipped weapon and the stage; spawnEnemy
     * overwrites it afterwards.
     */
    public String role_name;
    public String jobName;
    /**
     * A row of GameCanvas.weaponFrameTable chosen by updateWeaponSprites, or null when the job
     * cannot use the equipped weapon's group.
     */
    public byte[] weaponFrames;
    /**
     * Only assigned for some weapon groups and jobs in updateWeaponSprites, so otherwise it keeps
     * its earlier row.
     */
    public byte[] armorFrames;
    public byte reservedState;
    /**
     * Stays -1 unless assignSpriteIds gives the role id its own sprite (0, 19, 97, 98 and 100).
     */
    public byte spriteId = -1;
    public byte flag;
    public byte extraByte;
    public static byte selectionIndex = -1;
    public static byte pendingSlot = 0;
    /**
     * Cap per stat column, in the same order as new_role_init_values.
     */
    public static final byte[] statCaps = {30, 30, 30, 30, 30, 30, 60, 10};
    /**
     * One row per weapon id 1-40, read at row id-1. The columns are: 0 power, 1 accuracy, 2 a
     * bonus added to hit rate, 3 type, 4 range, 5 a value subtracted from speed, and 6 starting
     * uses. For example, id 1 gives power 6, accuracy 70 and 50 uses.
     */
    public static final byte[][] weaponStats = {{6, 70, 0, 1, 1, 4, 50}, {9, 60, 0, 1, 1, 6, 50}, {12, 80, 0, 1, 1, 4, 30}, {7, 90, 20, 1, 1, 3, 24}, {8, 65, 0, 1, 2, 7, 23}, {14, 80, 0, 1, 1, 3, 30}, {12, 85, 0, 1, 1, 3, 30}, {15, 100, 10, 1, 1, 3, 55}, {10, 75, 0, 1, 1, 5, 40}, {8, 85, 0, 1, 1, 7, 60}, {14, 100, 0, 1, 1, 6, 32}, {10, 100, 20, 1, 1, 7, 32}, {10, 68, 0, 1, 2, 9, 30}, {17, 100, 0, 1, 1, 13, 30}, {12, 80, 0, 1, 1, 8, 50}, {9, 60, 0, 1, 1, 9, 88}, {14, 50, 0, 1, 1, 13, 52}, {10, 54, 0, 1, 2, 7, 32}, {17, 37, 0, 1, 1, 17, 28}, {20, 78, 0, 1, 1, 15, 40}, {14, 70, 0, 1, 1, 11, 50}, {6, 70, 0, 2, 2, 5, 40}, {10, 65, 0, 2, 2, 8, 40}, {13, 80, 0, 2, 2, 6, 28}, {6, 65, 0, 2, 3, 10, 40}, {7, 100, 20, 2, 2, 14, 23}, {16, 80, 0, 2, 3, 10, 30}, {10, 70, 0, 2, 2, 8, 40}, {8, 70, 0, 1, 2, 6, 30}, {11, 54, 0, 1, 2, 10, 25}, {7, 80, 20, 1, 2, 4, 30}, {10, 75, 0, 1, 2, 8, 30}, {6, 84, 0, 2, 3, 5, 30}, {7, 70, 0, 2, 3, 16, 14}, {1, 55, 0, 0, 100, 20, 10}, {10, 100, 0, 1, 1, 4, 22}, {10, 100, 0, 1, 100, 4, 15}, {5, 100, 0, 1, 1, 4, 18}, {6, 100, 0, 1, 1, 4, 4}, {6, 100, 0, 1, 1, 4, 15}};
    /**
     * 56 prices read at index id-1, so unlike weaponStats they also cover item ids 41-56;
     * getWeaponPrice(1) returns 1000.
     */
    public static final short[] weapon_prices = {1000, 1500, 3000, 3880, 3450, 8000, 8000, 12000, 7000, 1200, 3200, 4500, 1500, 15000, 6400, 880, 1560, 2560, 5000, 18000, 4500, 1200, 2000, 2800, 5500, 2300, 9000, 4800, 2400, 3000, 3500, 4000, 2400, 8000, 8880, 2200, 4500, 10000, 10000, 10000, 1200, 3000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000};
    /**
     * Holds at most 9 entries of {id, uses}. equipWeapon and equipBestWeapon move the equipped
     * entry to index 0.
     */
    public Vector weapon_dynamic_array;
    /**
     * Non-weapon entries (ids 41 and up), also at most 9. findJobItemIndex, getGrowthChances and
     * useWeapon scan it for ids 51-56.
     */
    public Vector other_wuping_dynamic_array;
    /**
     * The master list of roles. roleArray is only a snapshot of it, taken by rebuildRoleArray.
     */
    public static Vector allRoles = new Vector();
    /**
     * Null until the first rebuildRoleArray, and findById and people_at_xy return null until then.
     * sortRolesByY reorders only this array, not allRoles.
     */
    public static Role[] roleArray;
    /**
     * A role used only as the grid cursor. Its map and pixel position are moved by the cursor and
     * move helpers.
     */
    public static Role cursor = new Role((byte)2);
    public static Role selectedRole;
    public static boolean inBattle = false;
    public static Role activeRole;
    /**
     * When non-null, getCursorPixelX and getCursorPixelY report this role's pixels instead of the
     * cursor's.
     */
    public static Role actingRole;
    public static Role targetRole;
    /**
     * A shared list of {id, uses} entries, kept in ascending id order and capped at 40 by
     * addToItemStock and insertItemStock.
     */
    public static Vector itemStock = new Vector();
    public static byte[][] shopItems = null;
    /**
     * Starting money. resetGame(true) puts it back to 30000.
     */
    public static int money = 30000;
    /**
     * Ten rows read by getGrowthRow at index jobId-3, so they cover jobs 3 to 12.
     */
    public static final byte[][] classStats = {{3, 4, 3, 3, 2, 2, 4,1},{0, 3, 4, 2, 3, 4, 3, 1},{1, 1, 0, 1, 0, 1, 2, 0},{0, 0, 1, 0, 2, 3, 1, 0},{0, 0, 0, 1, 1, 2, 2, 0},{1, 0, 0, 1, 0, 1, 3, 2},
    {2, 4, 3, 4, 2, 2, 4, 1}, {0, 3, 3, 3,3, 4, 4,1},{2, 3, 3, 4, 3, 2, 4,1},
    {3,4,5,3,2,2, 4,1}};
    /**
     * Percent chances per stat column, in the order power, technology, speed, defense, magic,
     * luck, blood, move. getGrowthChances picks a row by role id or job and copies it.
     */
    public static final byte[][] growthChances = {{35,50,40,22,5,30,65,0},
    {0,40,45,10,40,35,45,0},
    {35,25,30,30,5,15,90,0},
    {0,40,35,15,25,15,45,0},
    {15,35,35,15,25,55,40,0},
    {35,25,20,25,15,25,60,0},
    {30,55,35,25,20,25,55,0},
    {40,30,55,18,10,35,55,10},
    {0,35,45,11,30,40,35,0}};
    /**
     * Base stats for jobs 0-12, in the same column order as growthChances. For example, job 5
     * starts at power 7, blood 28 and move 4.
     */
    public static final byte[][] new_role_init_values = {
            {6,7,19,5,0,4,35,5},
            {0,4,7,2,6,7,20,4},
            {5,7,7,5,2,2,25,4},
            {11,13,13,7,2,6,29,6},
            {0,7,12,4,11,13,23,5},
            {7,5,3,7,0,2,28,4},
            {0,7,6,4,8,8,20,4},
            {5,6,10,5,4,3,22,4},
            {8,4,5,5,0,6,22,6},
            {12,8,5,16,0,2,33,5},
            {0,11,11,6,14,12,23,5},
            {8,10,16,8,7,4,26,5},
            {14,9,8,10,2,8,28,7}};
    /**
     * selectedX and selectedY hold the target tile of a pending move, and -1 in either means none.
     */
    public static byte selectedX;
    public static byte selectedY;
    public static int limitA = 1100;
    /**
     * createRandomRole sets this to 1700 plus the new role's getRoleValue.
     */
    public static int limitB = 1700;
    public static boolean experimental = false;
    public static int counter = 0;
    public static Role lastCreated;

    // Constructor
    public Role(byte ownerId) {
        // Each role gets its own two vectors. Every other field keeps its Java default, except
        // visible (true) and spriteId (-1).
        this.weapon_dynamic_array = new Vector();
        this.other_wuping_dynamic_array = new Vector();
        this.camp = ownerId;
    }

    // Find role by ID
    public static final Role findById(int targetId) {
        // Scans roleArray linearly and returns the first match. targetId is narrowed to a byte
        // first, so it is compared the same way a byte roleId was stored.
        Role result = null;
        if (roleArray == null) {
            return null;
        }
        for (int i = 0; i < roleArray.length; i++) {
            Role role = roleArray[i];
            if (role != null && role.roleId == (byte)targetId) {
                result = role;
                break;
            }
        }
        return result;
    }

    // Check flag bit
    public final boolean hasFlag(byte bit) {
        // Flag numbers run from 1 to 8. For example, flag 7 tests mask 64.
        return (this.statusBits & (1 << (bit - 1))) != 0;
    }

    // Set flag bit
    public final void setFlag(byte bit) {
        this.statusBits = (byte)(this.statusBits | (1 << (bit - 1)));
    }

    // Clear flag bit
    public final void clearFlag(byte bit) {
        this.statusBits = (byte)(this.statusBits & ~(1 << (bit - 1)));
    }

    // Clear or set flag 7 for all visible camp 0 roles
    public static final void setFlagForAllRoles(boolean enable) {
        // true clears flag 7 and false sets it, on visible camp 0 roles only. Other roles keep
        // their bit.
        int count = allRoles.size();
        for (int i = 0; i < count; i++) {
            Role role = (Role)allRoles.elementAt(i);
            if (role.camp == 0 && role.visible) {
                if (enable) {
                    role.clearFlag((byte)7);
                } else {
                    role.setFlag((byte)7);
                }
            }
        }
    }

    // Get weapon power
    public static final int getWeaponPower(byte weaponId) {
        // Id 0 or below gives 0. Ids must not exceed 40, the number of rows in weaponStats.
        return weaponId <= 0 ? 0 : weaponStats[weaponId - 1][0];
    }

    // Get weapon accuracy
    public static final int getWeaponAccuracy(byte weaponId) {
        return weaponId <= 0 ? 0 : weaponStats[weaponId - 1][1];
    }

    // Get weapon special
    public static final int getWeaponSpecial(byte weaponId) {
        return weaponId <= 0 ? 0 : weaponStats[weaponId - 1][2];
    }

    // Get weapon type
    public static final int getWeaponType(byte weaponId) {
        return weaponId <= 0 ? 0 : weaponStats[weaponId - 1][3];
    }

    // Get weapon range
    public static final int getWeaponRange(byte weaponId) {
        return weaponId <= 0 ? 0 : weaponStats[weaponId - 1][4];
    }

    // Get weapon attack speed
    private static int getWeaponSpeed(byte weaponId) {
        return weaponId <= 0 ? 0 : weaponStats[weaponId - 1][5];
    }

    // Get starting uses
    public static final int getStartingUses(byte itemId) {
        // Ids of 41 and up are items and take their count from getItemStartingUses. The result
        // becomes an entry's second byte, which each use counts down.
        if (itemId >= 41) {
            return getItemStartingUses(itemId);
        }
        // For example, weapon 9 reads row 8, column 6, and starts with 60 uses.
        return itemId <= 0 ? 0 : weaponStats[itemId - 1][6];
    }

    // Value for item ids 41 and above
    private static final int getItemStartingUses(byte itemId) {
        // Ids 41 and 42 start with 3 uses and 43 to 53 with 1. Every other id, including 54 to 56,
        // gives 0.
        switch (itemId) {
            case 41:
            case 42:
                return 3;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                return 1;
            case 51:
            case 52:
            case 53:
                return 1;
            case 54:
            case 55:
            case 56:
                return 0;
            default:
                return 0;
        }
    }

    // Get weapon price
    public static final int getWeaponPrice(byte weaponId) {
        // Id 1 costs 1000, and ids up to 56 are covered.
        return weaponId <= 0 ? 0 : weapon_prices[weaponId - 1];
    }

    // Add weapon to list by id
    public final boolean add_to_weapon_list(byte weaponId) {
        // The capacity is checked first. Id 0 is turned away, so initializeRole can pass empty
        // equip, side or spare slots without adding blank entries.
        if (this.weapon_dynamic_array.size() >= 9) {
            return false;
        }
        if (weaponId == 0) {
            return false;
        }
        byte[] weapon = new byte[2];
        weapon[0] = weaponId;
        weapon[1] = (byte)getStartingUses(weaponId);
        this.weapon_dynamic_array.addElement(weapon);
        return true;
    }

    // Add weapon to list (byte[] by reference)
    @InsnComment(At_0="添加到武器")
    public final boolean add_to_weapon_list(byte[] weapon) {
        // Stores the given array as it is, so the entry keeps its current remaining uses instead
        // of starting over.
        if (this.weapon_dynamic_array.size() >= 9) {
            return false;
        }
        if (weapon == null) {
            return false;
        }
        this.weapon_dynamic_array.addElement(weapon);
        return true;
    }

    // Add item to another inventory by id
    public final boolean add_to_other_wuping(byte itemId) {
        // Same rules as add_to_weapon_list: at most 9 entries, id 0 turned away, uses taken from
        // getStartingUses.
        if (this.other_wuping_dynamic_array.size() >= 9) {
            return false;
        }
        if (itemId == 0) {
            return false;
        }
        byte[] item = new byte[2];
        item[0] = itemId;
        item[1] = (byte)getStartingUses(itemId);
        this.other_wuping_dynamic_array.addElement(item);
        return true;
    }

    // Add item to another inventory (byte[] by reference)
    @InsnComment(At_0="添加其他物品")
    public final boolean add_to_other_wuping(byte[] item) {
        // Stores the caller's array, keeping its remaining uses.
        if (this.other_wuping_dynamic_array.size() >= 9) {
            return false;
        }
        if (item == null) {
            return false;
        }
        this.other_wuping_dynamic_array.addElement(item);
        return true;
    }

    // Equip weapon
    public static final boolean equipWeapon(byte[] weapon, Role role) {
        // The weapon's group mask must share a bit with the role's jobMask. On success, the entry
        // is moved to the front of the list. removeElement matches arrays by identity, so the same
        // array object held in the list must be passed.
        if (weapon == null) {
            return false;
        }
        byte weaponId = weapon[0];
        int mask = getWeaponMask(weaponId);
        if (role.hasJobMask(mask)) {
            role.equippedWeapon = weaponId;
            updateWeaponSprites(role);
            role.weapon_dynamic_array.removeElement(weapon);
            role.weapon_dynamic_array.insertElementAt(weapon, 0);
            return true;
        }
        return false;
    }

    // Equip first usable weapon
    public static final boolean equipBestWeapon(Role role, boolean skipSpecial) {
        // An empty list unequips. Otherwise the first entry in list order that the job can use
        // wins; since the equipped entry sits at index 0, a still-usable current weapon is kept.
        // With skipSpecial, ids 34 and 35 are passed over.
        if (role.weapon_dynamic_array.size() <= 0) {
            role.equippedWeapon = 0;
            updateWeaponSprites(role);
            return false;
        }
        for (int i = 0; i < role.weapon_dynamic_array.size(); i++) {
            byte[] weapon = (byte[])role.weapon_dynamic_array.elementAt(i);
            byte weaponId = weapon[0];
            if (!skipSpecial || 
                (!isRareWeaponId(weaponId) && !isHeavyWeaponId(weaponId))) {
                if (role.hasJobMask(getWeaponMask(weaponId))) {
                    role.equippedWeapon = weaponId;
                    updateWeaponSprites(role);
                    role.weapon_dynamic_array.removeElement(weapon);
                    role.weapon_dynamic_array.insertElementAt(weapon, 0);
                    return true;
                }
            }
        }
        role.equippedWeapon = 0;
        updateWeaponSprites(role);
        return false;
    }

    // Get job weapon mask
    private static byte getJobMask(byte jobId) {
        // The returned bits follow getWeaponMask's groups (1: ids 1-9, 2: 10-15, 4: 16-21, 8:
        // 22-28, 16: 29-35, 32: 36-40). Jobs 5 and 9 get 5 = 1 | 4, so they use ids 1-9 and 16-21.
        // Any unlisted job gets 0 and can equip nothing.
        switch (jobId) {
            case 0:
                return 1;
            case 1:
                return 32;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 32;
            case 5:
                return 5;
            case 6:
                return 16;
            case 7:
                return 8;
            case 8:
                return 2;
            case 9:
                return 5;
            case 10:
                return 16;
            case 11:
                return 8;
            case 12:
                return 2;
            default:
                return 0;
        }
    }

    // Check if has job mask
    public final boolean hasJobMask(int mask) {
        // getWeaponMask returns -1 for weapon id 0. -1 has every bit set, so it passes for any
        // nonzero jobMask.
        return (this.jobMask & mask) != 0;
    }

    // Check if equipped weapon is long-range
    public final boolean isLongRange() {
        // Ids 9, 15, 21 and 28 are the last id of each of the first four weapon groups in
        // getWeaponMask.
        return this.equippedWeapon == 9 || this.equippedWeapon == 15 || this.equippedWeapon == 21 || this.equippedWeapon == 28;
    }

    // Check if equipped weapon is heavy
    public final boolean isHeavyWeapon() {
        return this.equippedWeapon == 34;
    }

    // Check if weapon ID is heavy
    private static boolean isHeavyWeaponId(byte weaponId) {
        return weaponId == 34;
    }

    // Check if weapon ID is rare
    public static boolean isRareWeaponId(byte weaponId) {
        return weaponId == 35;
    }

    // Check if equipped weapon is rare
    public final boolean hasRareWeapon() {
        return this.equippedWeapon == 35;
    }

    // Always true
    public static final boolean is_hui_he_3_bei() {
        return true;
    }

    // Check if equipped weapon is id 7, which doubles experience
    private boolean hasDoubleExpWeapon() {
        return this.equippedWeapon == 7;
    }

    // Check for ids 8, 14, 20 and 27
    private static boolean isUsableWeapon(byte weaponId) {
        // These ids can also be used as healing items in useItem, which heals by the weapon's
        // power; id 8 heals 15. getAttackScore gives them a 1.5x bonus.
        return weaponId == 8 || weaponId == 14 || weaponId == 20 || weaponId == 27;
    }

    // Check if can advance job
    public final boolean canAdvanceJob(boolean strict) {
        // Job 2 can advance only at level 1, with no item needed. Any other job needs a job item
        // and level 7 or more, and with strict the level must be exactly 7.
        boolean result = false;
        if (this.jobId != 2) {
            if (findJobItemIndex() == -1) {
                return false;
            }
            if (this.level < 7) {
                return false;
            }
            if (strict && this.level != 7) {
                result = false;
            } else {
                result = true;
            }
        } else if (this.level == 1) {
            result = true;
        }
        return result;
    }

    // Find job item index
    public final int findJobItemIndex() {
        // Returns the index of the first entry that the job accepts. Because of the fall-through,
        // jobs 0, 5 and 7 accept items 52, 53 or 51; jobs 1 and 6 accept 53 or 51; job 8 accepts
        // only 51; every other job accepts none.
        for (int i = 0; i < this.other_wuping_dynamic_array.size(); i++) {
            byte[] item = (byte[])this.other_wuping_dynamic_array.elementAt(i);
            byte itemId = item[0];
            // cases fall through to the later checks
            switch (this.jobId) {
                case 0:
                case 5:
                case 7:
                    if (itemId == 52) {
                        return i;
                    }
                case 1:
                case 6:
                    if (itemId == 53) {
                        return i;
                    }
                case 8:
                    if (itemId == 51) {
                        return i;
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    // Check has job item
    public final boolean hasJobItem(int itemId) {
        boolean result = false;
        // Unlike findJobItemIndex, this matches exact pairs only: 52 for jobs 0, 5 and 7; 53 for
        // jobs 1 and 6; 51 for job 8.
        if (itemId == 52 && (this.jobId == 0 || this.jobId == 5 || this.jobId == 7)) {
            result = true;
        }
        if (itemId == 53 && (this.jobId == 1 || this.jobId == 6)) {
            result = true;
        }
        if (itemId == 51 && this.jobId == 8) {
            result = true;
        }
        return result;
    }

    // Check if item is usable
    public final boolean isUsableItem(byte itemId) {
        // Below 41, only ids 8, 14, 20 and 27 count. Ids 41 to 53 are usable, and 54 to 56, 57 and
        // anything above 57 are not.
        if (itemId < 41) {
            return isUsableWeapon(itemId);
        }
        if (itemId > 57) {
            return false;
        }
        boolean result = false;
        switch (itemId) {
            case 41:
            case 42:
                result = true;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                result = true;
                break;
            case 51:
            case 52:
            case 53:
                result = true;
                break;
            case 54:
            case 55:
            case 56:
                result = false;
        }
        return result;
    }

    // Use item
    public final boolean useItem(byte[] item) {
        // Returns false without spending a use when the item is refused. This happens for a weapon
        // id outside 8, 14, 20 and 27, or for a heal (those weapons or items 41 and 42) while
        // blood is already full. An accepted weapon heals by its power and then goes on to the
        // shared use countdown at the end.
        byte itemId = item[0];
        if (itemId < 41) {
            if (!isUsableWeapon(itemId)) {
                return false;
            }
            if (this.current_blood_volume == this.all_blood_volume) {
                GameEvent.queueMessage(6, GameText.getString(53), 2, 0, 16777215, -1);
                return false;
            }
            GameEvent.queueAnimation(11, this.pixelX, this.pixelY + 24, 0);
            GameEvent.queueHpPopupWithMode(getWeaponPower(itemId), 1);
        }
        if (itemId > 57) {
            return false;
        }
        switch (itemId) {
            case 41:
                if (this.current_blood_volume == this.all_blood_volume) {
                    GameEvent.queueMessage(6, GameText.getString(53), 2, 0, 16777215, -1);
                    return false;
                }
                GameEvent.queueAnimation(11, this.pixelX, this.pixelY + 24, 0);
                GameEvent.queueHpPopupWithMode(10, 1);
                break;
            case 42:
                if (this.current_blood_volume == this.all_blood_volume) {
                    GameEvent.queueMessage(6, GameText.getString(53), 2, 0, 16777215, -1);
                    return false;
                }
                // Item 42 heals the whole missing amount. For example, 20 of 35 blood queues a
                // popup of 15, while item 41 always passes 10.
                int diff = this.all_blood_volume - this.current_blood_volume;
                GameEvent.queueAnimation(11, this.pixelX, this.pixelY + 24, 0);
                GameEvent.queueHpPopupWithMode(diff, 1);
                break;
            case 43:
                // Items 43 to 48 each add 3 to one stat and cap it at 99, so 97 becomes 100 and
                // then 99.
                this.power_li_liang += 3;
                this.power_li_liang = this.power_li_liang >= 99 ? (byte)99 : this.power_li_liang;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(265), 2, 0, 16777215, 16776960);
                break;
            case 44:
                this.technology += 3;
                this.technology = this.technology >= 99 ? (byte)99 : this.technology;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(266), 2, 0, 16777215, 16776960);
                break;
            case 45:
                this.speed += 3;
                this.speed = this.speed >= 99 ? (byte)99 : this.speed;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(267), 2, 0, 16777215, 16776960);
                break;
            case 46:
                this.luck_yun_qi += 3;
                this.luck_yun_qi = this.luck_yun_qi >= 99 ? (byte)99 : this.luck_yun_qi;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(268), 2, 0, 16777215, 16776960);
                break;
            case 47:
                this.defense_fang_yu += 3;
                this.defense_fang_yu = this.defense_fang_yu >= 99 ? (byte)99 : this.defense_fang_yu;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(269), 2, 0, 16777215, 16776960);
                break;
            case 48:
                this.magic_mo_li += 3;
                this.magic_mo_li = this.magic_mo_li >= 99 ? (byte)99 : this.magic_mo_li;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(270), 2, 0, 16777215, 16776960);
                break;
            case 49:
                // Raises only the maximum, by 5 up to 60, so 58 becomes 60. Current blood is left
                // as it is.
                this.all_blood_volume += 5;
                this.all_blood_volume = this.all_blood_volume >= 60 ? (byte)60 : this.all_blood_volume;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(271), 2, 0, 16777215, 16776960);
                break;
            case 50:
                this.move_yi_dong += 2;
                this.move_yi_dong = this.move_yi_dong >= 10 ? (byte)10 : this.move_yi_dong;
                // Copied so that the extra move counts this turn.
                this.currentMove = this.move_yi_dong;
                GameEvent.queueMessage(6, role_name + "\n" + GameText.getString(272), 2, 0, 16777215, 16776960);
                break;
            case 51:
            case 52:
            case 53:
                // The job items advance to the first next job without a choice.
                this.changeJob(false);
        }
        // Spending the last use removes the entry, and removing a weapon also re-equips through
        // equipBestWeapon.
        item[1]--;
        if (item[1] == 0) {
            this.removeItem(item);
        }
        return true;
    }

    // Change job
    public final void changeJob(boolean selecting) {
        // getNextJobIds maps 0 to 3, 1 to 4, 2 to one of 5-8, and 5-8 to 9-12. Both GameEvent
        // actors are set to this role before the animation is queued.
        byte[] bestJobIds = getNextJobIds(this.jobId);
        GameEvent.rightActor = this;
        GameEvent.leftActor = this;
        GameEvent.queueAnimation(11, this.pixelX, this.pixelY + 24, 0);
        if (selecting) {
            // GameCanvas.selectedIndex picks from the choices, so with job 2 an index of 1 gives
            // job 6.
            this.jobId = bestJobIds[GameCanvas.selectedIndex];
            // The job's base row replaces every stat, so growth from earlier levels is not kept.
            // Job 6, for example, restarts at power 0, blood 20 and move 4.
            byte[] stats = new_role_init_values[this.jobId];
            this.power_li_liang = stats[0];
            this.technology = stats[1];
            this.speed = stats[2];
            this.defense_fang_yu = stats[3];
            this.magic_mo_li = stats[4];
            this.luck_yun_qi = stats[5];
            this.all_blood_volume = stats[6];
            this.move_yi_dong = stats[7];
            this.currentMove = this.move_yi_dong;
            System.out.println("--添加到武器列表-2 a.c");
            // Jobs 5-8 each get a starting weapon, which add_to_weapon_list refuses if 9 weapons
            // are already held.
            switch (this.jobId) {
                case 5:
                    add_to_weapon_list((byte) 16);
                    break;
                case 6:
                    add_to_weapon_list((byte) 29);
                    break;
                case 7:
                    add_to_weapon_list((byte) 22);
                    break;
                case 8:
                    add_to_weapon_list((byte) 10);
                    break;
            }
            this.level = 0;
            // The new base maximum can be lower than current blood, so current blood is cut down
            // to it.
            if (this.current_blood_volume > this.all_blood_volume) {
                this.current_blood_volume = this.all_blood_volume;
            }
        } else {
            // Without a selection, stats and level stay as they were and only the job changes.
            this.jobId = bestJobIds[0];
            GameEvent.queueMessage(6, this.role_name + GameText.getString(54), 2, 0, 16777215, 16776960);
            GameEvent.queueStatDisplay(2, this, true);
        }
        // These must follow the new jobId. The mask decides which weapons equipBestWeapon may
        // pick: a role that became job 5 has mask 5, so its starter weapon 16 (mask 4) qualifies.
        this.updateJobName(this.jobId);
        this.jobMask = getJobMask(this.jobId);
        equipBestWeapon(this, false);
    }

    // Remove item
    public final void removeItem(byte[] item) {
        byte itemId = item[0];
        // Ids below 41 live in the weapon list, and ids from 41 up in the other list.
        boolean isWeapon = itemId < 41;
        if (isWeapon) {
            this.weapon_dynamic_array.removeElement(item);
            equipBestWeapon(this,false);
        } else {
            this.other_wuping_dynamic_array.removeElement(item);
        }
    }

    // Use weapon during combat
    @InsnComment(At_36="if_icmpne 不相等 , IF_ICMPEQ相等")
    public final void useWeapon(int index) {
        // index refers to weapon_dynamic_array. It is usually 0, where the equipped entry sits.
        byte[] weapon = (byte[])this.weapon_dynamic_array.elementAt(index);
        // useCount rises on every use, and getUseBonus turns each 10 into one point of hit rate
        // and accuracy.
        this.useCount = (short)(this.useCount + 1);
        boolean foundJunping = false;
        for (int i = 0; i < this.other_wuping_dynamic_array.size(); i++) {
            byte[] item = (byte[])this.other_wuping_dynamic_array.elementAt(i);
            if (item[0] == 56) {
                foundJunping = true;
                break;
            }
        }
        // item 56 keeps the weapon from wearing down
        if (!foundJunping) {
            System.out.println("--忽略物品耐久度-");
            weapon[1]--;
        }
        // Reaching 0 uses only unequips; the spent entry stays in the list.
        if (weapon[1] == 0) {
            this.equippedWeapon = 0;
        }
    }

    // Get attack type
    public final int getAttackType() {
        // Weapon 5 returns 7 before the group check. Ids 22-28 return 1, ids 36-40 return 2, and
        // ids 29-35 return 3 to 9 in order. Everything else, including no weapon, returns 0.
        if (this.equippedWeapon == 5) {
            return 7;
        }
        byte mask = getWeaponMask(this.equippedWeapon);
        if (mask == 8) {
            return 1;
        }
        if (mask == 32) {
            return 2;
        }
        if (mask == 16) {
            switch (this.equippedWeapon) {
                case 29:
                    return 3;
                case 30:
                    return 4;
                case 31:
                    return 5;
                case 32:
                    return 6;
                case 33:
                    return 7;
                case 34:
                    return 8;
                case 35:
                    return 9;
                default:
                    return 0;
            }
        }
        return 0;
    }

    // Get class stats by job
    public static final byte[] getGrowthRow(int jobId) {
        // Valid for jobs 3 to 12; job 3 reads classStats[0].
        return classStats[jobId - 3];
    }

    // Get next job ids
    private static byte[] getNextJobIds(int jobId) {
        byte[] jobIds = null;
        // Jobs 3, 4, 9 to 12 and any other job yield null.
        switch (jobId) {
            case 0:
            case 1:
                jobIds = new byte[1];
                jobIds[0] = (byte)(jobId + 3);
                break;
            case 2:
                jobIds = new byte[4];
                jobIds[0] = (byte)(jobId + 3);
                jobIds[1] = (byte)(jobId + 4);
                jobIds[2] = (byte)(jobId + 5);
                jobIds[3] = (byte)(jobId + 6);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                jobIds = new byte[1];
                jobIds[0] = (byte)(jobId + 4);
        }
        return jobIds;
    }

    // Get growth chances
    public static final byte[] getGrowthChances(Role role,int roleId,int jobId) {
        byte[] values = null;
        // Role ids 0, 1, 6, 7 and 8 have their own rows. Other roles use a row shared by a basic
        // job and its advanced job. For example, jobs 6 and 10 both read row 3.
        if (roleId== 0) {
            values = growthChances[0];
        } else if (roleId == 1) {
            values = growthChances[1];
        } else if (roleId == 6) {
            values = growthChances[6];
        } else if (roleId == 7) {
            values = growthChances[7];
        } else if (roleId == 8) {
            values = growthChances[8];
        }else {
        switch (jobId) {
            case 0:
            case 3:
                values = growthChances[0];
                break;
            case 1:
            case 4:
                values = growthChances[1];
                break;
            case 2:
            case 5:
            case 9:
                values = growthChances[2];
                break;
            case 6:
            case 10:
                values = growthChances[3];
                break;
            case 7:
            case 11:
                values = growthChances[4];
                break;
            case 8:
            case 12:
                values = growthChances[5];
        }
        }
        // A copy, so that the orbs raise this call's chances and not the shared rows.
        values = (byte[]) values.clone();
        // Each item 54 adds 10 to power, technology, speed and defense, and each item 55 adds 10
        // to magic, luck and blood. The bonuses stack, so two 54 entries add 20.
        for (int i = 0; i < role.other_wuping_dynamic_array.size(); i++) {
            byte[] item = (byte[])role.other_wuping_dynamic_array.elementAt(i);
            byte itemId = item[0];
            if (itemId == 54) {
                values[0] += 10;
                values[1] += 10;
                values[2] += 10;
                values[3] += 10;
            }
            if (itemId == 55) {
                values[4] += 10;
                values[5] += 10;
                values[6] += 10;
            }
        }
        return values;
    }

    // Add item to stock
    public static final boolean addToItemStock(int itemId) {
        // At 40 entries nothing is added. The new entry goes before the first entry whose id is
        // equal or greater, which keeps ascending order. For example, adding 5 to ids [1, 5, 41]
        // inserts at index 1.
        int size = itemStock.size();
        if (size == 40) {
            return false;
        }
        byte[] item = null;
        byte insertIndex = -1;
        for (int i = 0; i < size; i++) {
            item = (byte[])itemStock.elementAt(i);
            if (itemId <= item[0]) {
                insertIndex = (byte)i;
                break;
            }
        }
        int uses = getStartingUses((byte)itemId);
        byte[] newItem = {(byte)itemId, (byte)uses};
        if (insertIndex != -1) {
            itemStock.insertElementAt(newItem, insertIndex);
        } else {
            itemStock.addElement(newItem);
        }
        return true;
    }

    // Insert item into stock
    public static final byte insertItemStock(byte[] item) {
        // Returns -1 for a null entry, a full stock or an id of 0 or less. Otherwise it returns
        // the index where the given array was placed, using the same ascending order as
        // addToItemStock.
        if (item == null) {
            return -1;
        }
        int size = itemStock.size();
        if (size == 40) {
            return -1;
        }
        byte[] temp = null;
        byte itemId = item[0];
        if (itemId <= 0) {
            return -1;
        }
        byte insertIndex = -1;
        for (int i = 0; i < size; i++) {
            temp = (byte[])itemStock.elementAt(i);
            if (itemId <= temp[0]) {
                insertIndex = (byte)i;
                break;
            }
        }
        if (insertIndex != -1) {
            itemStock.insertElementAt(item, insertIndex);
            return insertIndex;
        }
        itemStock.addElement(item);
        return (byte)size;
    }

    // Find people at position
    public static final Role people_at_xy(int x, int y) {
        // Only a visible camp 0 role counts as occupying a tile. The first match in roleArray
        // order is returned.
        Role result = null;
        if (roleArray == null) {
            return null;
        }
        for (int i = 0; i < roleArray.length; i++) {
            Role role = roleArray[i];
            if (role != null && role.map_x == x && role.map_y == y &&
                role.camp == 0 && role.visible) {
                result = role;
                break;
            }
        }
        return result;
    }

    // Get role field
    public static final int getRoleField(int roleId, int field) {
        // Field codes: 1 is current blood, 8 is hidden (1) or shown (0), 13 is map x and 14 is map
        // y. An unknown role or field gives 999.
        Role role = findById(roleId);
        if (role == null) {
            return 999;
        }
        switch (field) {
            case 1:
                return role.current_blood_volume;
            case 8:
                return role.visible ? 0 : 1;
            case 13:
                return role.map_x;
            case 14:
                return role.map_y;
            default:
                return 999;
        }
    }

    // Set role field
    public static final void setRoleField(int roleId, int field, int value) {
        Role role = findById(roleId);
        if (role == null) {
            return;
        }
        switch (field) {
            case 1:
                // Field 1 adds value rather than setting it, so -5 removes 5 blood.
                role.current_blood_volume += value;
                break;
            case 8:
                // Only value 1 hides the role; any other value shows it.
                if (value == 1) {
                    role.visible = false;
                    break;
                }
                role.visible = true;
                break;
            case 13:
                role.map_x = (byte)value;
                // Fields 13 and 14 also update the pixel position, so drawing matches the new
                // tile.
                role.pixelX = role.map_x * 24;
                break;
            case 14:
                role.map_y = (byte)value;
                role.pixelY = role.map_y * 24;
        }
    }

    // Set acting role and cursor
    public static final void setActingRoleAndCursor(Role role) {
        if (role == null) {
            return;
        }
        // Moves the cursor onto the role and passes its pixel position to GameCanvas.updateCamera.
        actingRole = role;
        cursor.map_x = actingRole.map_x;
        cursor.map_y = actingRole.map_y;
        cursor.pixelX = cursor.map_x * 24;
        cursor.pixelY = cursor.map_y * 24;
        GameCanvas.updateCamera(cursor.pixelX, cursor.pixelY);
    }

    // Set cursor at grid position
    public static final void setCursorPosition(int x, int y) {
        // Clears actingRole so that getCursorPixelX and getCursorPixelY report the cursor itself.
        actingRole = null;
        cursor.map_x = (byte)x;
        cursor.map_y = (byte)y;
        cursor.pixelX = cursor.map_x * 24;
        cursor.pixelY = cursor.map_y * 24;
        GameCanvas.updateCamera(cursor.pixelX, cursor.pixelY);
    }

    // Clear pending move
    public static final void clearPendingMove() {
        // -1 in both coordinates is the "no pending move" mark that hasPendingMove tests for.
        setPendingMove(-1, -1);
    }

    // Set pending move
    public static final void setPendingMove(int x, int y) {
        selectedX = (byte)x;
        selectedY = (byte)y;
    }

    // Check has pending move
    public static final boolean hasPendingMove() {
        // A move counts as pending only when both coordinates are set.
        return selectedX != -1 && selectedY != -1;
    }

    // Execute move
    public static final void executeMove(Role role) {
        // Uses the tile stored by setPendingMove, so that call must come first; the pending move
        // is not cleared here. roleArray is re-sorted by pixelY after the move.
        if (role == null) {
            return;
        }
        setRolePosition(role, selectedX, selectedY);
        setRolePosition(cursor, selectedX, selectedY);
        actingRole = role;
        GameCanvas.updateCamera(cursor.pixelX, cursor.pixelY);
        sortRolesByY();
    }

    // Set role position
    public static final void setRolePosition(Role role, int x, int y) {
        // Coordinates are narrowed to bytes, and the pixels follow at 24 per tile.
        role.map_x = (byte)x;
        role.map_y = (byte)y;
        role.pixelX = role.map_x * 24;
        role.pixelY = role.map_y * 24;
    }

    // Get cursor pixel X
    public static final int getCursorPixelX() {
        return actingRole != null ? actingRole.pixelX : cursor.pixelX;
    }

    // Get cursor pixel Y
    public static final int getCursorPixelY() {
        return actingRole != null ? actingRole.pixelY : cursor.pixelY;
    }

    // Find free role ID
    private static final int findFreeRoleId() {
        // Tries ids 74 to 89 in order. A slot whose role is hidden with blood 0 or less is freed
        // by removing that role from allRoles; roleArray still holds it until the caller rebuilds,
        // as add_people does.
        for (int i = 74; i < 90; i++) {
            Role role = findById(i);
            if (role == null) {
                return i;
            }
            if (!role.visible && role.current_blood_volume <= 0) {
                allRoles.removeElement(role);
                return i;
            }
        }
        return -1;
    }

    // Add new person
    public static final void add_people(Role template, int x, int y) {
        // Turns away a null template, a tile already held by a visible camp 0 role, or a full id
        // range.
        if (template == null) {
            System.out.println("--加入人物为空-");
            return;
        }
        if (people_at_xy(x, y) != null) {
            System.out.println("--加入点上有人物-");
            return;
        }
        int freeId = findFreeRoleId();
        if (freeId == -1) {
            System.out.println("--这里是什么判断不让加人-");
            return;
        }
        // The clone copies the template's stats and equipment but gets its own id, tile and name.
        // It starts hidden, with flags cleared.
        Role newRole = new Role((byte)0);
        newRole.roleId = (byte)freeId;
        newRole.map_x = (byte)x;
        newRole.map_y = (byte)y;
        newRole.visible = false;
        newRole.team = template.team;
        newRole.jobId = template.jobId;
        newRole.level = template.level;
        newRole.kind = template.kind;
        newRole.power_li_liang = template.power_li_liang;
        newRole.speed = template.speed;
        newRole.defense_fang_yu = template.defense_fang_yu;
        newRole.magic_mo_li = template.magic_mo_li;
        newRole.all_blood_volume = template.all_blood_volume;
        newRole.luck_yun_qi = template.luck_yun_qi;
        newRole.move_yi_dong = template.move_yi_dong;
        newRole.equippedWeapon = template.equippedWeapon;
        newRole.sideItem = template.sideItem;
        newRole.spareItem = template.spareItem;
        newRole.jobMask = template.jobMask;
        newRole.statusBits = 0;
        newRole.tempFlags = 0;
        newRole.technology = template.technology;
        newRole.tempPowerBonus = template.tempPowerBonus;
        newRole.extraBonusA = template.extraBonusA;
        newRole.extraBonusB = template.extraBonusB;
        newRole.extraBonusC = template.extraBonusC;
        // Builds the clone's inventory from the copied equip, side and spare ids before it joins
        // allRoles.
        initializeRole(newRole);
        allRoles.addElement(newRole);
        GameEvent.scheduleHighlight(0, 6, newRole);
        rebuildRoleArray();
    }

    // Load roles from data
    public static final void loadRoles(DataInputStream dis) throws Exception {
        // After a leading count byte, each record is 29 bytes read in this fixed order: fifteen
        // bytes, a four-byte jobMask, a status byte, a visibility boolean and eight more bytes.
        byte count = dis.readByte();
        for (int i = 0; i < count; i++) {
            Role role = new Role((byte)0);
            role.roleId = dis.readByte();
            role.team = dis.readByte();
            role.jobId = dis.readByte();
            role.level = dis.readByte();
            role.kind = dis.readByte();
            role.power_li_liang = dis.readByte();
            role.speed = dis.readByte();
            role.defense_fang_yu = dis.readByte();
            role.magic_mo_li = dis.readByte();
            role.all_blood_volume = dis.readByte();
            role.luck_yun_qi = dis.readByte();
            role.move_yi_dong = dis.readByte();
            role.equippedWeapon = dis.readByte();
            role.sideItem = dis.readByte();
            role.spareItem = dis.readByte();
            role.jobMask = dis.readInt();
            role.statusBits = dis.readByte();
            role.visible = dis.readBoolean();
            role.map_x = dis.readByte();
            role.map_y = dis.readByte();
            role.tempFlags = dis.readByte();
            role.technology = dis.readByte();
            role.tempPowerBonus = dis.readByte();
            role.extraBonusA = dis.readByte();
            role.extraBonusB = dis.readByte();
            role.extraBonusC = dis.readByte();
            // A role already on the map only takes the new tile and is revived; the other values
            // read for it are dropped.
            Role existing = findById(role.roleId);
            if (existing == null) {
                initializeRole(role);
                allRoles.addElement(role);
            } else {
                existing.map_x = role.map_x;
                existing.map_y = role.map_y;
                updatePixelPosition(existing);
                reviveRole(existing);
            }
        }
        // One rebuild after the loop covers every role added above.
        rebuildRoleArray();
    }

    // Create random role
    public static final Role createRandomRole(Role source) {
        // The level is the source level plus a random offset, floored at 0. The id 101-104 fixes a
        // basic job below level 5 or its advanced job from 5 on, plus a weapon from the matching
        // jobWeaponPools row. Each stat is base + growth * level / 100 plus a small negative
        // noise, floored at 0. The role is not added to allRoles.
        lastCreated = null;
        int jobId = 0;
        byte weaponId = 0;
        Role newRole = new Role((byte)0);
        byte newLevel = randomInRange(source.level - 1, source.level + 2);
        if (newLevel <= 0) {
            newLevel = 0;
        }
        newRole.level = newLevel;
        byte roleId = (byte)(100 + GameCanvas.randomRange(1, 4));
        switch (roleId) {
            case 101:
                jobId = newLevel < 5 ? 5 : 9;
                weaponId = jobWeaponPools[0][randomInRange(0, jobWeaponPools[0].length - 1)];
                break;
            case 102:
                jobId = newLevel < 5 ? 6 : 10;
                weaponId = jobWeaponPools[1][randomInRange(0, jobWeaponPools[1].length - 1)];
                break;
            case 103:
                jobId = newLevel < 5 ? 8 : 12;
                weaponId = jobWeaponPools[2][randomInRange(0, jobWeaponPools[2].length - 1)];
                break;
            case 104:
                jobId = newLevel < 5 ? 7 : 11;
                weaponId = jobWeaponPools[3][randomInRange(0, jobWeaponPools[3].length - 1)];
                break;
        }
        newRole.roleId = roleId;
        newRole.jobId = (byte)jobId;
        newRole.equippedWeapon = weaponId;
        newRole.jobMask = getJobMask((byte)jobId);
        // No orb bonus can apply, because newRole's other list is still empty at this point.
        byte[] bonus = getGrowthChances(newRole,roleId,jobId);
        byte[] base = new_role_init_values[jobId];
        int noise1 = GameCanvas.randomRange(-3, 0);
        int noise2 = GameCanvas.randomRange(-2, 0);
        int noise3 = GameCanvas.randomRange(-2, 0);
        int noise4 = GameCanvas.randomRange(-2, 0);
        int noise5 = GameCanvas.randomRange(-5, 0);
        // Example: id 101 at level 3 is job 5 with growth row 2. Power is 7 + 35*3/100 (= 1) +
        // noise1, so 5 to 8. Blood is 28 + 90*3/100 = 30.
        newRole.power_li_liang = (byte)(base[0] + bonus[0] * newLevel / 100 + noise1);
        newRole.power_li_liang = newRole.power_li_liang < 0 ? (byte)0 : newRole.power_li_liang;
        newRole.technology = (byte)(base[1] + bonus[1] * newLevel / 100 + 0);
        newRole.technology = newRole.technology < 0 ? (byte)0 : newRole.technology;
        newRole.speed = (byte)(base[2] + bonus[2] * newLevel / 100 + noise2);
        newRole.speed = newRole.speed < 0 ? (byte)0 : newRole.speed;
        newRole.defense_fang_yu = (byte)(base[3] + bonus[3] * newLevel / 100 + noise3);
        newRole.defense_fang_yu = newRole.defense_fang_yu < 0 ? (byte)0 : newRole.defense_fang_yu;
        newRole.magic_mo_li = (byte)(base[4] + bonus[4] * newLevel / 100 + noise4);
        newRole.magic_mo_li = newRole.magic_mo_li < 0 ? (byte)0 : newRole.magic_mo_li;
        newRole.luck_yun_qi = (byte)(base[5] + bonus[5] * newLevel / 100 + noise5);
        newRole.luck_yun_qi = newRole.luck_yun_qi < 0 ? (byte)0 : newRole.luck_yun_qi;
        newRole.all_blood_volume = (byte)(base[6] + bonus[6] * newLevel / 100 + 0);
        newRole.all_blood_volume = newRole.all_blood_volume < 0 ? (byte)0 : newRole.all_blood_volume;
        newRole.move_yi_dong = (byte)(base[7] + bonus[7] * newLevel / 100);
        newRole.visible = true;
        newRole.kind = (byte)2;
        // initializeRole adds weaponId to the list. Every id in a pool belongs to a group that its
        // job's mask allows.
        initializeRole(newRole);
        limitB = 1700 + getRoleValue(newRole);
        return newRole;
    }

    // Random byte in range
    private static byte randomInRange(int min, int max) {
        // Negative results are raised to 0.
        byte result = (byte)GameCanvas.randomRange(min, max);
        if (result <= 0) {
            result = 0;
        }
        return result;
    }

    // Spawn role 19 at position
    public static final void spawnEnemy(int x, int y, byte jobId) {
        // Only one role with id 19 can exist. The jobId argument is stored in kind, and the role
        // starts hidden.
        if (findById(19) != null) {
            return;
        }
        Role role = new Role((byte)0);
        role.roleId = 19;
        role.visible = false;
        role.kind = jobId;
        role.map_x = (byte)x;
        role.map_y = (byte)y;
        initializeRole(role);
        // Set after initializeRole, which calls updateRoleName and would otherwise replace it.
        role.role_name = "??";
        allRoles.addElement(role);
        rebuildRoleArray();
    }

    // Rebuild role array
    public static final void rebuildRoleArray() {
        // Must be called after any change to allRoles. The array is a new snapshot each time, so
        // any order from sortRolesByY is lost.
        roleArray = new Role[allRoles.size()];
        allRoles.copyInto(roleArray);
    }

    // Revive role
    public static final void reviveRole(Role role) {
        // Refills blood to the maximum, shows the role and undoes the temporary power.
        role.current_blood_volume = role.all_blood_volume;
        role.visible = true;
        clearTempPower(role);
    }

    // Clear temporary power bonus
    public static final void clearTempPower(Role role) {
        // Subtracts exactly the stored bonus once, so calling it twice changes nothing more.
        // currentMove is reset either way.
        if (role.tempPowerBonus != 0) {
            role.power_li_liang -= role.tempPowerBonus;
            role.tempPowerBonus = 0;
        }
        role.currentMove = role.move_yi_dong;
    }

    // Initialize role
    private static void initializeRole(Role role) {
        System.out.println("--添加到武器列表-2 a.r");
        // The order matters. updateRoleName reads roleId and equippedWeapon, so both must be set
        // beforehand. The equipped weapon is added first so it lands at index 0, then spare and
        // side; ids of 0 are skipped.
        role.current_blood_volume = role.all_blood_volume;
        role.currentMove = role.move_yi_dong;
        role.updateRoleName();
        role.updateJobName(role.jobId);
        assignSpriteIds(role);
        role.add_to_weapon_list(role.equippedWeapon);
        if (role.spareItem >= 41) {
            role.add_to_other_wuping(role.spareItem);
        } else {
            role.add_to_weapon_list(role.spareItem);
        }
        if (role.sideItem >= 41) {
            role.add_to_other_wuping(role.sideItem);
        } else {
            role.add_to_weapon_list(role.sideItem);
        }
        // A weapon the job cannot use stays in the list but is unequipped. Id 0 has mask -1 and
        // passes.
        if (!role.hasJobMask(getWeaponMask(role.equippedWeapon))) {
            role.equippedWeapon = 0;
        }
        updateWeaponSprites(role);
        updatePixelPosition(role);
    }

    // Check if boss role
    public final boolean isBoss() {
        if (this.roleId == 110 || this.roleId == 152) {
            return true;
        }
        // Ids 90 to 100 count as bosses, as does 110.
        return this.roleId >= 90 && this.roleId <= 100;
    }

    // Update role name
    public final void updateRoleName() {
        // The id range picks a text index. Ids below 9 use 132 + id (id 3 gives 135), 90-100 use
        // 145 + (id - 96) (98 gives 147), and 101-104 get 150-153. Some ranges use 166 + the
        // equipped weapon id.
        if (this.roleId < 9) {
            this.role_name = GameText.getString(this.roleId + 132);
            return;
        }
        if (this.roleId < 20) {
            this.role_name = GameText.getString(141);
            return;
        }
        if (this.roleId < 70) {
            // For ids 20-69 the choice also depends on GameCanvas.duo_shao_guan: 0 gives text 142,
            // 7 gives the equipped-weapon text, anything else gives 144.
            if (GameCanvas.duo_shao_guan == 0) {
                this.role_name = GameText.getString(142);
                return;
            } else if (GameCanvas.duo_shao_guan == 7) {
                this.role_name = GameText.getString(this.equippedWeapon + 166);
            } else {
                this.role_name = GameText.getString(144);
            }
            return;
        }
        if (this.roleId < 90) {
            this.role_name = GameText.getString(144);
            return;
        }
        if (this.roleId <= 100) {
            this.role_name = GameText.getString(145 + (this.roleId - 96));
            return;
        }
        if (this.roleId == 101) {
            this.role_name = GameText.getString(150);
            return;
        }
        if (this.roleId == 102) {
            this.role_name = GameText.getString(151);
            return;
        }
        if (this.roleId == 103) {
            this.role_name = GameText.getString(152);
            return;
        }
        if (this.roleId == 104) {
            this.role_name = GameText.getString(153);
            return;
        }
        if (this.roleId < 140) {
            this.role_name = GameText.getString(143);
            return;
        }
        if (this.roleId < 160) {
            this.role_name = GameText.getString(this.equippedWeapon + 166);
            return;
        }
    }

    // Update job name
    public final void updateJobName(int jobId) {
        // Job 5 gives text 159.
        this.jobName = GameText.getString(jobId + 154);
    }

    // Assign sprite IDs based on role ID
    public static final void assignSpriteIds(Role role) {
        // Ids 0 to 8 each have a fixed image, and only id 0 also gets sprite 0. For other ids the
        // default branch applies: below 20 gives image 1 (and id 19 also sprite 1), 50-69 and
        // 80-89 give image 6, and the rest give 7. Ids 97, 98 and 100 get their own sprite and
        // image, and 101-104 get a random image.
        switch (role.roleId) {
            case 0:
                role.spriteId = 0;
                role.imageId = 0;
                return;
            case 1:
                role.imageId = 3;
                break;
            case 2:
                role.imageId = 8;
                break;
            case 3:
                role.imageId = 1;
                break;
            case 4:
                role.imageId = 9;
                break;
            case 5:
                role.imageId = 2;
                break;
            case 6:
                role.imageId = 10;
                break;
            case 7:
                role.imageId = 11;
                break;
            case 8:
                role.imageId = 12;
                break;
            default:
                if (role.roleId < 20) {
                    role.imageId = 1;
                    if (role.roleId == 19) {
                        role.spriteId = 1;
                    }
                } else if (role.roleId >= 50) {
                    if (role.roleId < 70) {
                        role.imageId = 6;
                    } else if (role.roleId >= 80 && role.roleId < 90) {
                        role.imageId = 6;
                    } else {
                        role.imageId = 7;
                    }
                } else {
                    role.imageId = 7;
                }
                break;
            case 97:
                role.spriteId = 4;
                role.imageId = 5;
                break;
            case 98:
                role.spriteId = 3;
                role.imageId = 5;
                break;
            case 100:
                role.spriteId = 5;
                role.imageId = 4;
                break;
            case 101:
            case 102:
            case 103:
            case 104:
                role.imageId = (byte)GameCanvas.randomRange(6, 7);
        }
    }

    // Get weapon mask
    public static final byte getWeaponMask(byte weaponId) {
        // Ids fall into groups 1-9, 10-15, 16-21, 22-28, 29-35 and 36-40, with one bit each from 1
        // to 32, and items 41-56 get 64. Anything else returns -1, which has every bit set.
        if (weaponId <= 0) {
            return -1;
        }
        if (weaponId <= 0) {
            return -1;
        }
        if (weaponId <= 9) {
            return 1;
        }
        if (weaponId <= 15) {
            return 2;
        }
        if (weaponId <= 21) {
            return 4;
        }
        if (weaponId <= 28) {
            return 8;
        }
        if (weaponId <= 35) {
            return 16;
        }
        if (weaponId <= 40) {
            return 32;
        }
        if (weaponId <= 56) {
            return 64;
        }
        return -1;
    }

    // Update weapon sprites
    public static final void updateWeaponSprites(Role role) {
        byte mask = getWeaponMask(role.equippedWeapon);
        // A job mask of 0 clears the frames. Only groups 1, 2 and 4 have frame rows; the other
        // groups also get null.
        if ((getJobMask(role.jobId) & mask) == 0) {
            role.weaponFrames = null;
            return;
        }
        switch (mask) {
            case 1:
                // kind 2 takes the next weaponFrameTable row, for example 3 instead of 2.
                if (role.kind == 2) {
                    // For example, a job 5 role of another kind holding weapon 16 (group 4) gets
                    // weaponFrameTable[0] and armorFrameTable[3].
                    role.weaponFrames = GameCanvas.weaponFrameTable[3];
                } else {
                    role.weaponFrames = GameCanvas.weaponFrameTable[2];
                }
                if (role.jobId == 8 || role.jobId == 12) {
                    role.armorFrames = GameCanvas.armorFrameTable[1];
                } else {
                    role.armorFrames = GameCanvas.armorFrameTable[0];
                }
                return;
            case 2:
                if (role.kind == 2) {
                    role.weaponFrames = GameCanvas.weaponFrameTable[5];
                } else {
                    role.weaponFrames = GameCanvas.weaponFrameTable[4];
                }
                if ((role.jobId == 8) || role.jobId == 12) {
                    role.armorFrames = GameCanvas.armorFrameTable[2];
                }
                return;
            case 4:
                if (role.kind == 2) {
                    role.weaponFrames = GameCanvas.weaponFrameTable[1];
                } else {
                    role.weaponFrames = GameCanvas.weaponFrameTable[0];
                }
                if ((role.jobId == 5) || (role.jobId == 9)) {
                    role.armorFrames = GameCanvas.armorFrameTable[3];
                }
                return;
            default:
                role.weaponFrames = null;
        }
    }

    // Get role family
    public static final int getRoleFamily(Role role) {
        // Role 100 is its own family. Otherwise a basic job and its advanced job share a family (5
        // and 9 give 2), jobs 0, 2 and 3 give 0, and an unlisted job gives -1.
        if (role.roleId == 100) {
            return 6;
        }
        switch (role.jobId) {
            case 0:
            case 2:
            case 3:
                return 0;
            case 1:
            case 4:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 3;
            case 7:
            case 11:
                return 4;
            case 8:
            case 12:
                return 5;
        }
        return -1;
    }

    // Update pixel position from map position
    public static final void updatePixelPosition(Role role) {
        role.pixelX = role.map_x * 24;
        role.pixelY = role.map_y * 24;
    }

    // Get attack power
    public static final int getAttackPower(Role role, boolean doubled) {
        // With no weapon the result is 0. Otherwise it is power plus weapon power, so power 10
        // with weapon 1 gives 16, or 32 doubled.
        if (role.equippedWeapon == 0) {
            return 0;
        }
        int power = role.power_li_liang + getWeaponPower(role.equippedWeapon);
        return doubled ? power * 2 : power;
    }

    // Get magic power
    public static final int getMagicPower(Role role, boolean doubled) {
        if (role.equippedWeapon == 0) {
            return 0;
        }
        // Weapons 36-40 ignore weapon power and add a flat 10 to magic.
        if (getWeaponMask(role.equippedWeapon) == 32) {
            int power = role.magic_mo_li + 10;
            if (doubled) {
                power *= 2;
            }
            return power;
        }
        int power = role.magic_mo_li + getWeaponPower(role.equippedWeapon) + getTerrainBonus();
        if (doubled) {
            power *= 2;
        }
        return power;
    }

    // Get damage based on attack type
    public static final int getDamage(Role role) {
        int result = 0;
        int attackType = role.getAttackType();
        // Types 0 and 1 use attack power and every other type uses magic power.
        switch (attackType) {
            case 0:
            case 1:
                result = getAttackPower(role, false);
                break;
            case 2:
                result = getMagicPower(role, false);
                break;
            default:
                result = getMagicPower(role, false);
        }
        return result;
    }

    // Get defense
    public static final int getDefense(Role role) {
        // Only weapon 19 adds to defense, giving +10.
        return role.defense_fang_yu + getWeaponBonus(role);
    }

    // Get magic defense
    public static final int getMagicDefense(Role role) {
        // Half of magic, rounded down, so 13 gives 6.
        return (role.magic_mo_li >> 1) + getTerrainBonus();
    }

    // Get hit rate
    public static final int getHitRate(Role role) {
        int result = 0;
        // Example: technology 7, weapon 4 (bonus 20) and useCount 25 give 7 + 20 + 2 = 29. A total
        // above 100 becomes 99, while exactly 100 stays.
        result = role.technology + getWeaponSpecial(role.equippedWeapon) + getUseBonus(role) + getTerrainBonus();
        if (result > 100) {
            result = 99;
        }
        if (role.kind == 2 && result <= 10) {
            result = 0;
        }
        return result;
    }

    // Get accuracy
    public static final int getAccuracy(Role role) {
        int result = 0;
        // Example: technology 7 with weapon 1 gives 21 + 70 = 91 before the use bonus. The total
        // is capped at 200.
        result = role.technology * 3 + getWeaponAccuracy(role.equippedWeapon) + getUseBonus(role) + getTerrainBonus();
        if (result > 200) {
            result = 200;
        }
        return result;
    }

    // Get effective speed
    public static final int getEffectiveSpeed(Role role) {
        // Column 5 of weaponStats is subtracted, so a heavy weapon can make this negative.
        return role.speed - getWeaponSpeed(role.equippedWeapon);
    }

    // Get evade rate
    public static final int getEvadeRate(Role role) {
        int result = 0;
        // Twice the effective speed plus luck plus the move cost of the role's own tile, clamped
        // to 0..200. Speed 19 with weapon 1 (column 5 is 4) contributes 30.
        result = getEffectiveSpeed(role) * 2 + role.luck_yun_qi + 
            GameCanvas.tileMoveCost(GameCanvas.getTileType(role.map_x, role.map_y));
        if (result > 200) {
            result = 200;
        }
        if (result <= 0) {
            result = 0;
        }
        return result;
    }

    // Check if can outspeed target
    public static final boolean canOutspeed(Role attacker, Role target) {
        if (attacker == null) {
            return false;
        }
        if (target == null) {
            return false;
        }
        // The attacker needs an effective speed at least 5 above the target's, so 15 against 10 is
        // enough.
        int speedDiff = getEffectiveSpeed(attacker) - getEffectiveSpeed(target);
        return speedDiff >= 5;
    }

    // Get hit chance
    public static final int getHitChance(Role attacker, Role target) {
        if (attacker == null) {
            return -1;
        }
        if (target == null) {
            return -1;
        }
        int result;
        // Attacker accuracy minus target evade rate, clamped to 0..100, so 102 against 40 gives
        // 62. A null role gives -1.
        result = getAccuracy(attacker) - getEvadeRate(target);
        if (result >= 100) {
            result = 100;
        }
        if (result <= 0) {
            result = 0;
        }
        return result;
    }

    // Get physical damage
    private static int getPhysicalDamage(Role attacker, Role target, boolean doubled) {
        if (attacker == null) {
            return -1;
        }
        if (target == null) {
            return -1;
        }
        // Never below 1 for valid roles; a null role gives -1.
        int result = getAttackPower(attacker, doubled) - getDefense(target);
        if (result <= 0) {
            result = 1;
        }
        return result;
    }

    // Get magic damage
    private static int getMagicDamage(Role attacker, Role target, boolean doubled) {
        if (attacker == null) {
            return -1;
        }
        if (target == null) {
            return -1;
        }
        // Floored at 0. Role 100 takes no magic damage at all.
        int result = getMagicPower(attacker, doubled) - getMagicDefense(target);
        if (result <= 0) {
            result = 0;
        }
        if (target.roleId == (byte)100) {
            result = 0;
        }
        return result;
    }

    // Get attack damage
    public static final int getAttackDamage(Role attacker, Role target, boolean doubled) {
        if (attacker == null) {
            return -1;
        }
        if (target == null) {
            return -1;
        }
        // The result is a blood change, negative for damage, so 25 physical damage returns -25.
        // Type 2 instead returns a positive magic + 10 that ignores the target's defense.
        int attackType = attacker.getAttackType();
        int damage = 0;
        switch (attackType) {
            case 0:
            case 1:
                damage = -getPhysicalDamage(attacker, target, doubled);
                break;
            case 2:
                damage = attacker.magic_mo_li + 10;
                if (doubled) {
                    damage *= 2;
                }
                break;
            default:
                damage = -getMagicDamage(attacker, target, doubled);
        }
        // Role 100 loses at most 10 and role 98 at most 20 per hit, so -25 against role 98 becomes
        // -20.
        if (target.roleId == (byte)100 && damage < -10) {
            damage = -10;
        }
        if (target.roleId == (byte)98 && damage < -20) {
            damage = -20;
        }
        return damage;
    }

    // Calculate experience gain
    public static final int calculationExp(Role attacker, Role target, boolean defeated) {
        // Jobs 1 and 4 always get 15, and the doublings below are skipped for them.
        if (attacker.jobId == 1 || attacker.jobId == 4) {
            return 15;
        }
        int exp = 0;
        // A hit that does not defeat the target pays by the attacker's level from a table: level 4
        // reads case 5 and gives 8. Levels whose next value is past 20 get 1.
        if (!defeated) {
            switch (attacker.level + 1) {
                case 1:
                    exp = 15;
                    break;
                case 2:
                    exp = 13;
                    break;
                case 3:
                    exp = 11;
                    break;
                case 4:
                    exp = 10;
                    break;
                case 5:
                    exp = 8;
                    break;
                case 6:
                    exp = 8;
                    break;
                case 7:
                    exp = 7;
                    break;
                case 8:
                    exp = 7;
                    break;
                case 9:
                    exp = 6;
                    break;
                case 10:
                    exp = 5;
                    break;
                case 11:
                    exp = 4;
                    break;
                case 12:
                    exp = 3;
                    break;
                case 13:
                    exp = 1;
                    break;
                case 14:
                    exp = 1;
                    break;
                case 15:
                    exp = 1;
                    break;
                case 16:
                    exp = 1;
                    break;
                case 17:
                    exp = 0;
                    break;
                case 18:
                    exp = 0;
                    break;
                case 19:
                    exp = 0;
                    break;
                case 20:
                    exp = 0;
                    break;
                default:
                    exp = 1;
            }
        } else if (target.isBoss()) {
            // A boss pays 50 + 5 per level the boss is above the attacker, floored at 30 and
            // capped at 100. Boss level 10 against attacker level 6 gives 70.
            exp = Math.max(50 + 5 * (target.level - attacker.level), 30);
            if (exp > 100) {
                exp = 100;
            }
        } else {
            // A normal defeat pays 30 + 5 per level above, or 30 + 10 per level (a negative step)
            // below, floored at 10. Target level 3 against attacker level 5 gives 30 - 20 = 10.
            // The cap is 100.
            int levelDiff = target.level - attacker.level;
            if (levelDiff >= 0) {
                exp = Math.max(30 + 5 * (target.level - attacker.level), 10);
            } else {
                exp = Math.max(30 + 10 * (target.level - attacker.level), 10);
            }
            if (exp > 100) {
                exp = 100;
            }
        }
        // The two doublings come after the cap and stack, so 70 can become 280.
        if (attacker.hasDoubleExpWeapon()) {
            exp *= 2;
        }
        System.out.println("exp==" + exp);
        // Also doubles when the decimal text of the attacker's roleId appears in
        // GameCanvas.playerName; for role 1, any "1" in the name counts.
        if (GameCanvas.playerName.indexOf(attacker.roleId + "") != -1) {
            exp *= 2;
        }
        System.out.println("2*exp==" + exp);
        return exp;
    }

    // Always zero
    private static int getTerrainBonus() {
        int result = 0;
        return result;
    }

    // Get use bonus
    private static int getUseBonus(Role role) {
        int result = 0;
        // Integer division: useCount 57 gives 5, capped at 99.
        result = role.useCount / 10;
        if (result >= 99) {
            result = 99;
        }
        return result;
    }

    // Get weapon bonus
    private static int getWeaponBonus(Role role) {
        int result = 0;
        if (role.equippedWeapon == 19) {
            result = 10;
        }
        return result;
    }

    // Sort roles by Y position (heap sort)
    public static final void sortRolesByY() {
        // Heap sort with a max-heap on pixelY, giving ascending pixelY, so roles further down the
        // screen come later. Equal pixelY values may swap places. roleArray must already be built,
        // with no null entries.
        int size = roleArray.length;
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i, size - 1);
        }
        for (int i = size - 1; i > 0; i--) {
            Role temp = roleArray[0];
            roleArray[0] = roleArray[i];
            roleArray[i] = temp;
            siftDown(0, i - 1);
        }
    }

    // Heap sort helper
    private static void siftDown(int parent, int end) {
        int child;
        // Moves the larger child up until temp is at least as large as both children. end is
        // inclusive.
        Role temp = roleArray[parent];
        for (child = parent * 2 + 1; child <= end; child = child * 2 + 1) {
            if (child < end && roleArray[child].pixelY < roleArray[child + 1].pixelY) {
                child++;
            }
            if (temp.pixelY >= roleArray[child].pixelY) break;
            roleArray[parent] = roleArray[child];
            parent = child;
        }
        roleArray[parent] = temp;
    }

    // Build item list by class type
    public static Vector buildItemList(byte classType, boolean includeAll) {
        // includeAll returns list 0: the usable weapons 8, 14, 20 and 27 plus items 43 to 53.
        // Otherwise, classType 0 to 9 picks lists 1 to 7, and higher types get the longer lists.
        // Any other type returns null.
        byte[][] lists = {{8, 14, 20, 27, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53}, {41, 1, 10, 16, 22}, {41, 1, 2, 10, 13, 16, 17, 22, 23, 29, 36}, {41, 42, 1, 2, 3, 10, 11, 13, 16, 17, 18, 22, 23, 24, 29, 30, 36}, {41, 42, 1, 2, 3, 4, 5, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24, 26, 29, 30, 31, 32, 36, 37}, {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 36, 37}, {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 36, 37}, {41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 34, 36, 37}};
        byte[] srcArray = null;
        if (includeAll) {
            srcArray = lists[0];
        } else {
            switch (classType) {
                case 0: srcArray = lists[1]; break;
                case 1: srcArray = lists[2]; break;
                case 2: srcArray = lists[3]; break;
                case 3: srcArray = lists[4]; break;
                case 4:
                case 5: srcArray = lists[5]; break;
                case 6:
                case 7: srcArray = lists[6]; break;
                case 8:
                case 9: srcArray = lists[7]; break;
            }
        }
        if (srcArray == null) {
            return null;
        }
        Vector v = new Vector(srcArray.length);
        // Each entry is a fresh array with full starting uses. Class 0 gives five entries, and
        // item 41 in it starts with 3 uses.
        for (int i = 0; i < srcArray.length; i++) {
            byte[] entry = new byte[2];
            entry[0] = srcArray[i];
            entry[1] = (byte)getStartingUses(srcArray[i]);
            v.addElement(entry);
        }
        return v;
    }

    // Reset game state
    public static final void resetGame(boolean full) {
        // A full reset also clears roles, stock and money. Either way the selected, active, acting
        // and target references are cleared.
        if (full) {
            allRoles.removeAllElements();
            roleArray = null;
            itemStock.removeAllElements();
            money = 30000;
        }
        selectedRole = null;
        activeRole = null;
        actingRole = null;
        targetRole = null;
        System.gc();
    }

    // Compute threat score of a position
    public static final int getThreatScore(Role attacker, int x, int y) {
        if (attacker == null) {
            return 0;
        }
        // Sums every visible camp 0 role within Manhattan distance 5. A role hostile to the
        // attacker adds its value minus twice the distance, and any other role subtracts its value
        // and adds twice the distance. A hostile role with value 120 at distance 3 adds 114. Tile
        // types 6 and 7 then add 15 and 25.
        int score = 0;
        int count = allRoles.size();
        for (int i = 0; i < count; i++) {
            Role other = (Role)allRoles.elementAt(i);
            if (other.camp != 0 || !other.visible) {
                continue;
            }
            int distance = Math.abs(other.map_x - x) + Math.abs(other.map_y - y);
            if (distance <= 5) {
                int value = getRoleValue(other);
                if (GameCanvas.isHostileToPerson(attacker, other)) {
                    score += value;
                    score -= distance * 2;
                    continue;
                }
                score -= value;
                score += distance * 2;
            }
        }
        if (GameCanvas.getTileType(x, y) == 6) {
            score += 15;
        }
        if (GameCanvas.getTileType(x, y) == 7) {
            score += 25;
        }
        return score;
    }

    // Compute role value
    public static final int getRoleValue(Role role) {
        int result = 0;
        // Sums maximum blood, the attack, defense and magic scores, and move, so a stronger weapon
        // or more speed raises it.
        result = role.all_blood_volume + getAttackScore(role) + getDefenseScore(role) + getMagicScore(role) + role.move_yi_dong;
        return result;
    }

    // Get attack score
    private static final int getAttackScore(Role role) {
        // Type 2 scores 0. Other types start from getDamage, scaled by accuracy and effective
        // speed as the comment below shows, then by the bonuses and hit rate.
        int damage = getDamage(role);
        int attackType = role.getAttackType();
        if (attackType == 2) {
            return 0;
        }
        // Each step rounds down. Damage 20, accuracy 100, effective speed 5 and hit rate 40 give
        // 20*3*100/100 = 60, then 60*105/100 = 63, then 63*140/100 = 88.
        damage = damage * 3 * (getAccuracy(role) / 2 + 50);
        damage /= 100;
        damage *= getEffectiveSpeed(role) + 100;
        damage /= 100;
        // Each bonus rounds down. Types 3-9 multiply by 1.2, so 88 becomes 105; ids 8, 14, 20 and
        // 27 multiply by 1.5, and long-range weapons by 1.3.
        if (attackType >= 3 && attackType <= 9) {
            damage *= 12;
            damage /= 10;
        }
        if (isUsableWeapon(role.equippedWeapon)) {
            damage *= 15;
            damage /= 10;
        }
        if (role.isLongRange()) {
            damage *= 13;
            damage /= 10;
        }
        damage *= getHitRate(role) + 100;
        damage /= 100;
        return damage;
    }

    // Get defense score
    private static final int getDefenseScore(Role role) {
        // Example: defense 7, evade 40 and effective speed 15 give 21 * 120 / 100 = 25, then 25 *
        // 115 / 100 = 28.
        int result = 0;
        int defense = getDefense(role);
        defense *= 3;
        defense *= getEvadeRate(role) / 2 + 100;
        defense /= 100;
        defense *= getEffectiveSpeed(role) + 100;
        defense /= 100;
        result = defense;
        return result;
    }

    // Get magic score
    private static final int getMagicScore(Role role) {
        int result = 0;
        // Same scaling as getDefenseScore, applied to magic defense.
        int magicDef = getMagicDefense(role);
        magicDef *= 3;
        magicDef *= getEvadeRate(role) / 2 + 100;
        magicDef /= 100;
        magicDef *= getEffectiveSpeed(role) + 100;
        magicDef /= 100;
        result = magicDef;
        return result;
    }

    // Weapon id pools for random roles
    public static final byte[][] jobWeaponPools = {{1, 2, 3, 4, 5, 9, 16, 17, 18, 21}, {29, 30, 31, 32, 33}, {10, 11, 12, 13, 15}, {22, 23, 24, 26, 28}};

}
