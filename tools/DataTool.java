import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable sources in the data folder into the resources the game reads.
 * text.txt (one string a line, "\n" for a line break inside one) becomes /text.dat: an int count
 * and that many writeUTF strings. stageN.txt becomes /stageN.dat: byte cols and rows, the tiles row
 * by row, the role block, the event block and the reinforcement points. It also draws /unit.png,
 * the blank placeholder unit, in palette 16's blues.
 * Usage: java tools/DataTool.java DATA_DIR OUT_DIR
 */
public class DataTool {
    static final String TILES = ".fhH~#FC";

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<String> text = Files.readAllLines(new File(in, "text.txt").toPath(), StandardCharsets.UTF_8);
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "text.dat")))) {
            o.writeInt(text.size());
            for (String line : text) {
                o.writeUTF(line.replace("\\n", "\n"));
            }
        }
        for (int stage = 0; stage < 10; stage++) {
            stage(new File(in, "stage" + stage + ".txt"), new File(out, "stage" + stage + ".dat"));
        }
        unitImage(new File(out, "unit.png"));
    }

    /**
     * Lines: "map" then the tile rows up to "end"; "role" with the 26 fields in loadRoles order;
     * "event" with the reader's fields; "reinforce round x y". Outside the map, a line starting with # is a comment.
     */
    static void stage(File src, File dst) throws Exception {
        List<String> lines = Files.readAllLines(src.toPath(), StandardCharsets.UTF_8);
        java.util.ArrayList<String> map = new java.util.ArrayList<>();
        java.util.ArrayList<int[]> roles = new java.util.ArrayList<>();
        java.util.ArrayList<int[]> events = new java.util.ArrayList<>();
        java.util.ArrayList<int[]> points = new java.util.ArrayList<>();
        boolean inMap = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || (!inMap && line.startsWith("#"))) {
                continue;
            }
            if (inMap) {
                if (line.equals("end")) {
                    inMap = false;
                } else {
                    map.add(line);
                }
                continue;
            }
            String[] f = line.split("\\s+");
            int[] v = new int[f.length - 1];
            for (int i = 1; i < f.length; i++) {
                v[i - 1] = Integer.parseInt(f[i]);
            }
            switch (f[0]) {
                case "map": inMap = true; break;
                case "role": roles.add(v); break;
                case "event": events.add(v); break;
                case "reinforce": points.add(v); break;
                default: throw new IllegalArgumentException(src + ": " + line);
            }
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(dst))) {
            o.writeByte(map.get(0).length());
            o.writeByte(map.size());
            for (String row : map) {
                for (int i = 0; i < row.length(); i++) {
                    o.writeByte(TILES.indexOf(row.charAt(i)));
                }
            }
            o.writeByte(roles.size());
            for (int[] r : roles) {
                for (int i = 0; i < 15; i++) {
                    o.writeByte(r[i]);
                }
                o.writeInt(r[15]);
                o.writeByte(r[16]);
                o.writeBoolean(r[17] != 0);
                for (int i = 18; i < 26; i++) {
                    o.writeByte(r[i]);
                }
            }
            o.writeByte(events.size());
            for (int[] e : events) {
                writeEvent(o, e);
            }
            o.writeByte(points.size());
            for (int[] p : points) {
                o.writeByte(p[0]);
                o.writeByte(p[1]);
                o.writeByte(p[2]);
            }
        }
    }

    /**
     * The fields in GameEvent.loadEvents order: kind, delay, counter, target, actor, the four byte
     * parameters, the short one, x, y, width, height, range, mode, cycle, axis, amount, offset,
     * attackType, flagA, flagB, flagValue.
     */
    static void writeEvent(DataOutputStream o, int[] e) throws Exception {
        final String sizes = "122111111211112111111002";
        for (int i = 0; i < e.length; i++) {
            char size = sizes.charAt(i);
            if (size == '0') {
                o.writeBoolean(e[i] != 0);
            } else if (size == '2') {
                o.writeShort(e[i]);
            } else {
                o.writeByte(e[i]);
            }
        }
    }

    static void unitImage(File dst) throws Exception {
        byte[] r = {0, 71, 38, 5};
        byte[] g = {0, (byte) 156, 66, 28};
        byte[] b = {0, (byte) 255, (byte) 187, 112};
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 4, r, g, b, 0));
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                int d = Math.abs(x - 12) + Math.abs(y - 7);
                int c = d < 5 ? 2 : (x >= 6 && x < 18 && y >= 11 && y < 23) ? (x == 6 || x == 17 || y == 22 ? 3 : 1) : 0;
                img.getRaster().setSample(x, y, 0, c);
            }
        }
        ImageIO.write(img, "png", dst);
    }
}
