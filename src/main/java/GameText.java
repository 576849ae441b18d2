/*
 * Holds a static string table loaded from a resource and serves indexed lookups, with %U argument
 * filling and, on request, key-name placeholders filled in from GameMIDlet.gameCanvas. The
 * constructor builds per-instance menu and name arrays from that table. Order matters: loadStrings
 * must fill stringTable before the constructor or any lookup runs, since every lookup reads that
 * array. The class also wraps text to a pixel width for a given Font, and recolors the palette of
 * PNG bytes in place, rewriting the palette chunk's CRC-32 so the image still decodes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameText {
    public static String[] tips;
    public static String[] notices;
    
    /**
     * Every entry is read from stringTable here, so later changes to the table do not reach these
     * arrays. An index at or past the table's end yields the text "?: " followed by the number,
     * not an exception.
     */
    public GameText() {
        mainMenu = new String[] {
            getString(2),
            getString(0),
            getString(4),
            getString(3),
            "星河社区",
            getString(36),
            getString(5),
        };
        settingsMenu = new String[] {
            getString(23),
            getString(24),
            getString(415),
            getString(25),
            getString(26),
            getString(414),
            getString(27),
        };
        pauseMenu = new String[] {
            "继续游戏",
            getString(29),
            getString(33),
            getString(2),
            getString(1),
            getString(3),
            getString(22),
        };
        helpMenu = new String[] {
            getString(11),
            getString(12),
            getString(46),
        };

        unitNames = new String[] {
            getString(47),
            getString(48),
            getString(49),
        };

        skillNames = new String[] {
            getString(17),
            getString(31),
            getString(30),
            getString(32),
        };

        itemNames = new String[] {
            getString(50),
            getString(412),
            getString(413),
            getString(51),
            getString(52),
            getString(7),
        };

        teamNames = new String[] {
            getString(6),
            getString(7),
        };
        weaponNames = new String[] {
            getString(159),
            getString(160),
            getString(161),
            getString(162),
        };
        // The first entry fills the first %U of string 60 with another table entry.
        sectNames = new String[] {
            formatArg(60,getString(73)),
            getString(61),
            getString(62),
            getString(63),
            getString(64),
            getString(65),
            getString(66),
            getString(67),
        };
        shopNames = new String[] {
            formatArg(60,getString(68)),
            getString(68),
            getString(69),
            getString(70),
            getString(71),
            getString(72),
        };
        dialogNames = new String[] {
            getString(76),
            getString(77),
            getString(78),
        };
    }

    /**
     * Splits text into lines no wider than width pixels in font. It breaks at spaces, before and
     * after each CJK character, and at each newline. Null or empty text gives one empty line.
     * Example: "ab cd", where "ab" fits but "ab cd" does not: the first break ends at index 3 ("ab
     * "), which fits; the next ends at 5 and is too wide, so the line falls back to "ab". The
     * second line then starts at index 3 and is "cd".
     */
    public static final String[] wrapText(String text, int width, Font font) {
        String[] lines;
        if (text != null && !text.equals("")) {
            int lineStart = 0;
            Vector lineList = new Vector();
            final int length = text.length();

            String line = null;
            int end;
            // Each outer pass emits one line starting at lineStart. The inner loop widens it one
            // fragment at a time until it is too wide, ends at a newline, or reaches the end of
            // the text.
            do {
                end = lineStart;
                int newline = text.indexOf('\n', end);

                do {
                    int prevEnd = end;
                    String prevLine = line;
                    end = nextBreak(text, end);
                    // A newline that comes before the next break ends the line there.
                    if (newline > -1 && newline < end) {
                        end = newline;
                    }

                    line = text.substring(lineStart, end).trim();
                    if (font.stringWidth(line) > width) {
                        // If the first fragment alone is too wide, this keeps its longest prefix
                        // that fits. If no prefix fits, the whole fragment is kept as the line,
                        // and end still moves forward past it. Otherwise the line falls back to
                        // its width before this fragment.
                        if (prevEnd == lineStart) {
                            // 单个片段过宽时按字符截断
                            for(int cut = line.length() - 1; cut > 0; --cut) {
                                String part = line.substring(0, cut);
                                if (font.stringWidth(part) <= width) {
                                    end = prevEnd + cut;
                                    line = part;
                                    break;
                                }
                            }
                        } else {
                            end = prevEnd;
                            line = prevLine;
                        }
                        break;
                    }

                    // Steps past the newline so the next line starts after it. Consecutive
                    // newlines therefore produce empty lines.
                    if (end == newline) {
                        ++end;
                        break;
                    }
                } while(end < length);

                lineList.addElement(line);
                lineStart = end;
            } while(end < length);

            lines = new String[lineList.size()];
            lineList.copyInto(lines);
        } else {
            lines = new String[1];
            lines[0] = "";
        }

        return lines;
    }

    /**
     * Returns the end index of the fragment that starts at start. A CJK character forms a fragment
     * on its own. Other text runs up to and including the next space, or to the end of the text,
     * but stops before the first CJK character after start. The empty loop advances start at most
     * once, and only when start is 0 and the text begins with a space.
     */
    private static final int nextBreak(final String text, int start) {
        if (isCjk(text.charAt(start))) {
            return start + 1;
        } else {
            int space;
            for(; (space = text.indexOf(' ', start)) == 0; ++start) {
                ;
            }

            int end = space;
            if (space == -1) {
                end = text.length();
            } else {
                ++end;
            }

            for(int pos = start + 1; pos < end; ++pos) {
                if (isCjk(text.charAt(pos))) {
                    return pos;
                }
            }

            return end;
        }
    }

    /**
     * Characters in these three code-point ranges are treated as breakable one at a time.
     */
    private static final boolean isCjk(int ch) {
        return ch >= '\u2e80' && ch < '\uac00' || ch >= '\uf900' && ch < '\ufb00' || ch >= '\uff00' && ch < '\uffe0';
    }

    /**
     * Reads a big-endian int count, then that many readUTF strings. It then appends five fixed
     * entries and overwrites entries 78 and 98 when they exist. It returns count + 5; for example,
     * a count of 416 yields 421, with the added entries at 416 through 420.
     */
    public static final int loadStrings(String path) throws Exception {
        int count = 0;
        InputStream input = GameText.class.getResourceAsStream(path);
        DataInputStream data;
        stringTable = new String[(data = new DataInputStream(input)).readInt()];
        count = stringTable.length;

        for(int i = 0; i < count; ++i) {
            stringTable[i] = data.readUTF();
        }
        
        // 追加额外文本并修正部分条目
        String[] tmp = new String[stringTable.length + 5];
        System.arraycopy(stringTable, 0, tmp, 0, stringTable.length);
        tmp[tmp.length - 5] = "双倍经验";
        tmp[tmp.length - 4] = "购买金币";
        tmp[tmp.length - 3] = "神秘武器";
        tmp[tmp.length - 2] = "经验";
        tmp[tmp.length - 1] = "愤怒";
        if (tmp.length > 78 && tmp[ 78 ] != null ) {
            tmp[ 78 ] = "商店";
        }
        if (tmp.length > 98 && tmp[ 98 ] != null ) {
            tmp[ 98 ] = "...";
        }
        stringTable = tmp;

        data.close();
        return stringTable.length;
    }

    public static final String getString(int index) {
        return getText(index, false);
    }

    /**
     * An index at or past the table's length returns "?: index"; a negative index throws. Entry 10
     * is always replaced by fixed text. When expand is true, GameMIDlet.gameCanvas must be set.
     * %K5, %K0, %K7 and %K9 are replaced everywhere with the names of key flags 16, 32, 256 and
     * 512; the %K5 name goes through string 40 first. Any %KM is then replaced with string 37
     * filled with the names of flags 1, 2, 4 and 8, followed by "/", string 38, "/" and string 39.
     */
    public static final String getText(int index, boolean expand) {
        String text;
        if (index < stringTable.length) {
            text = stringTable[index];
            if( index == 10 )
                text = "火焰-圣火徽章\n是一款以架空中世纪历史为背景的战略游戏。在游戏中，你将亲身控制雅木王子和他的同伴们，对叛乱军，光复索菲亚皇室。";
            // 替换按键占位符
            if (expand && (text = replaceToken(replaceToken(replaceToken(replaceToken(text, "%K5", formatArg(40, GameMIDlet.gameCanvas.keyFlagName(16)), true), "%K0", GameMIDlet.gameCanvas.keyFlagName(32), true), "%K7", GameMIDlet.gameCanvas.keyFlagName(256), true), "%K9", GameMIDlet.gameCanvas.keyFlagName(512), true)).indexOf("%KM") != -1) {
                StringBuffer keys;
                (keys = new StringBuffer()).append(formatArgs(37, new String[]{GameMIDlet.gameCanvas.keyFlagName(1), GameMIDlet.gameCanvas.keyFlagName(2), GameMIDlet.gameCanvas.keyFlagName(4), GameMIDlet.gameCanvas.keyFlagName(8)}));
                if (keys.length() > 0) {
                    keys.append('/');
                }

                keys.append(getString(38));
                if (keys.length() > 0) {
                    keys.append('/');
                }

                keys.append(getString(39));
                text = replaceToken(text, "%KM", keys.toString(), true);
            }
        } else {
            text = new StringBuffer().append("?: ").append(index).toString();
        }

        return text;
    }

    /**
     * Each argument fills the first %U still left, so arguments fill placeholders from left to
     * right. For example, "%U-%U" with {"a","b"} becomes "a-%U" and then "a-b". Arguments beyond
     * the last %U have no effect.
     */
    public static final String formatArgs(int index, String[] args) {
        String text = getString(index);

        for(int i = 0; i < args.length; ++i) {
            text = replaceToken(text, "%U", args[i], false);
        }

        return text;
    }

    public static final String formatArg(int index, String arg) {
        return replaceToken(getString(index), "%U", arg, false);
    }

    /**
     * When all is true, the search restarts from the beginning of the rebuilt string after each
     * replacement, not from just after the inserted value.
     */
    private static String replaceToken(String text, String token, String value, boolean all) {
        int pos;
        while((pos = text.indexOf(token)) != -1) {
            text = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + token.length())).toString();
            if (!all) {
                break;
            }
        }

        return text;
    }

    public String[] mainMenu;
    public String[] settingsMenu;
    public String[] pauseMenu;
    public String[] helpMenu;
    public String[] unitNames;
    public String[] skillNames;
        public String[] itemNames;
        public String[] teamNames;
    public String[] weaponNames;
    public String[] sectNames;
    public String[] shopNames;
    public String[] dialogNames;

    /**
     * Shared by all instances and replaced as a whole by loadStrings.
     */
    public static String[] stringTable;

    // 色板
    public static final int[][][] palette = {
        { {255, 242, 0} },  {{71, 156, 255}},
        {{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},  {{120, 15, 8}, {206, 85, 12}, {255, 132, 57}},
        {{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},  {{140, 98, 57}, {198, 156, 109}, {255, 132, 57}},
        {{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},  { {73, 19, 96}, {146, 39, 143}, {189, 140, 191} },
        {{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},  {{123, 0, 70}, {228, 57, 224}, {255, 144, 252}},
        {{47, 100, 0}, {91, 195, 0}, {150, 255, 57}},  {{120, 15, 8}, {206, 85, 12}, {255, 132, 57}},
        { {199, 227, 73}, {234, 253, 80}, {217, 240, 97} },  { {209, 232, 237},{226, 246, 248},{255, 255, 255} },
        { {124, 197, 118}, {221, 197, 185} },  { {255, 255, 255},{255, 255, 255} },
        {{71, 156, 255}, {38, 66, 187}, {5, 28, 112}},  {{237, 28, 36}, {176, 5, 58}, {122, 0, 38}},
        { {255, 242, 0}, {71, 156, 255}, {38, 66, 187}, {5, 28, 112}},  {{237, 28, 36},{237, 28, 36}, {176, 5, 58}, {122, 0, 38}}
    };

    /**
     * Edits b in place. It finds the first "PLTE" bytes and reads the chunk length from the four
     * bytes before them. It then rewrites each RGB entry: a color found in palette[id] is replaced
     * by the color at the same position in palette[id + 1], and when id is -1 each entry becomes
     * grey (for example, 200,100,30 becomes 110,110,110). Any exception, such as an index past the
     * end of b, leaves b as far as it was changed.
     */
    public static void recolorPng(final byte[] b, final int id) {
        try {
            // search PLTE block
            String block = "PLTE";
            int plteOffset = 0;
            // If "PLTE" is absent, plteOffset stays 0, and reading b[plteOffset - 4] throws into the
            // catch.
            for( int i = 0; i < (b.length - 3); i ++ ) {
                if( (b[i] == block.charAt( 0 )) && (b[i+1] == block.charAt( 1 )) && (b[i+2] == block.charAt( 2 )) && (b[i+3] == block.charAt( 3 )) ) {
                    plteOffset = i;
                    break;
                }
            }

            // CRC check code for "PLTE"
            int crc = 0xFFFFFFFF;
            for(int i = 0; i < 4; i ++ )
                crc = crcStep(b[plteOffset + i], crc);

            // This is the big-endian chunk length. The & 0xFF masks stop negative bytes from
            // spreading their sign bits.
            int dataLength = ( ((b[plteOffset - 4] & 0xFF) << 24) | ((b[plteOffset - 3] & 0xFF) << 16) |
                ((b[plteOffset - 2] & 0xFF) << 8) | (0xFF & (b[plteOffset - 1])) );
            // Each palette entry is three bytes, so the loop steps by 3 through dataLength bytes.
            for (int i = 0; i < dataLength; i += 3) {
                int grey;
                int red = b[plteOffset + 4 + i] & 0xff;
                int green = b[plteOffset + 4 + i + 1] & 0xff;
                int blue = b[plteOffset + 4 + i + 2] & 0xff;
                if (id != -1) {
                    int[][] pal1 = palette[id];
                    int[][] pal2 = palette[id + 1];
                    int j;
                    for (j = 0; j < pal1.length; j ++) {
                        if ((pal1[j][0] == red) && (pal1[j][1] == green) && (pal1[j][2] == blue)) {
                            b[plteOffset + 4 + i] = (byte)(pal2[j][0]);
                            b[plteOffset + 4 + i + 1] = (byte)(pal2[j][1]);
                            b[plteOffset + 4 + i + 2] = (byte)(pal2[j][2]);
                            break;
                        }
                    }
                } else {
                    grey = (red + green + blue) / 3;
                    b[plteOffset + 4 + i] = (byte) grey;
                    b[plteOffset + 4 + i + 1] = (byte) grey;
                    b[plteOffset + 4 + i + 2] = (byte) grey;
                }
                // The CRC is computed over the bytes just written, so the stored value matches the
                // changed palette.
                int crcv = crcStep(b[plteOffset + 4 + i], crc);
                crcv = crcStep(b[plteOffset + 4 + i + 1], crcv);
                crc = crcStep(b[plteOffset + 4 + i + 2], crcv);
            }
            crc = ~crc;
            // The CRC is written big-endian in the four bytes right after the palette data, which
            // is where PNG keeps a chunk's CRC.
            b[plteOffset + 4 + dataLength] = (byte)(crc >> 24);
            b[plteOffset + 4 + dataLength + 1] = (byte)(crc >> 16);
            b[plteOffset + 4 + dataLength + 2] = (byte)(crc >> 8);
            b[plteOffset + 4 + dataLength + 3] = (byte)crc;
        } catch (Exception e) {
            // 图片数据异常时忽略
        }
    }
   /**
    * Feeds one byte into a running CRC-32, one bit at a time, using the reflected polynomial. The
    * >>> shift fills with zeros, so the sign bit does not spread into the result.
    */
   private static int crcStep(byte b, int crc) {
      final int REV_POLY = 0xEDB88320;
      int crcrv = crc ^ (b & 0xFF);
      for (int j = 0; j < 8; j++) {
          if ((crcrv & 0x01) != 0) {
              crcrv = (crcrv >>> 1) ^ REV_POLY;
          } else {
              crcrv = crcrv >>> 1;
          }
      }
      return crcrv;
    }

}
