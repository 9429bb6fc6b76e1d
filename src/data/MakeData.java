import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's data files from the readable sources in src/data (see README.txt there).
 * Run: java src/data/MakeData.java SRC_DIR OUT_DIR
 */
public class MakeData {
    static File src, out;
    static TreeMap<Integer, byte[]> res = new TreeMap<>();   // resource id -> bytes
    static TreeMap<Integer, Integer> flags = new TreeMap<>(); // resource id -> flags byte

    public static void main(String[] a) throws IOException {
        src = new File(a[0]);
        out = new File(a[1]);
        out.mkdirs();
        File[] files = new File(src, "res").listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.matches("\\d+\\.txt")) put(Integer.parseInt(n.substring(0, n.length() - 4)), notation(read(f)), 0);
            }
        }
        images();
        sounds();
        put(91, screens(), 0);
        strings();
        urlDat();
        banks();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(String name, byte[] b) throws IOException {
        Files.write(new File(out, name).toPath(), b);
    }

    static void put(int id, byte[] b, int fl) {
        if (id < 1 || id > 255 || res.containsKey(id)) throw new IllegalArgumentException("resource id " + id + " bad or given twice");
        res.put(id, b);
        flags.put(id, fl);
    }

    /** Lines without comments ('#' to the end of the line), split at white space. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String s : read(new File(src, name)).split("\n")) {
            s = s.replaceAll("#.*", "").trim();
            if (!s.isEmpty()) l.add(s.split("\\s+"));
        }
        return l;
    }

    static int num(String s) {
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16)
             : s.startsWith("-0x") ? -(int) Long.parseLong(s.substring(3), 16) : Integer.parseInt(s);
    }

    /** The byte notation of src/data/res/ID.txt (see README.txt). */
    static byte[] notation(String text) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        String type = "u8";
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '#') { while (i < text.length() && text.charAt(i) != '\n') i++; continue; }
            if (c == '"') {
                int e = text.indexOf('"', i + 1);
                String s = text.substring(i + 1, e);
                if (type.equals("utf")) o.writeUTF(s); else o.write(s.getBytes(StandardCharsets.ISO_8859_1));
                i = e + 1;
                continue;
            }
            int e = i;
            while (e < text.length() && !Character.isWhitespace(text.charAt(e)) && text.charAt(e) != '#') e++;
            String t = text.substring(i, e);
            i = e;
            if (t.matches("u8|u16|u24|u32|le16|utf|ascii")) { type = t; continue; }
            int v = num(t);
            switch (type) {
                case "u16": o.writeShort(v); break;
                case "u24": o.write(v >> 16); o.writeShort(v); break;
                case "u32": o.writeInt(v); break;
                case "le16": o.write(v); o.write(v >> 8); break;
                case "u8": o.write(v); break;
                default: throw new IOException("number " + t + " after " + type);
            }
        }
        return bo.toByteArray();
    }

    /** images.txt: "ID|/NAME.png W H RRGGBB", or "bank ID W H RRGGBB COUNT" for a glyph bank. */
    static void images() throws IOException {
        for (String[] l : lines("images.txt")) {
            if (l[0].equals("bank")) {
                // GameMidlet.loadImageFrames: u16 flags, u16 cell w, u16 cell h, u8 type 0x20 (PNG frames),
                // u8, u8 frame count, 4 spare bytes; then per frame a u32 length and a PNG
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bo);
                int w = num(l[2]), h = num(l[3]), n = num(l[5]);
                byte[] p = png(w, h, Integer.parseInt(l[4], 16));
                o.writeShort(0); o.writeShort(w); o.writeShort(h);
                o.write(0x20); o.write(0); o.write(n); o.writeInt(0);
                for (int k = 0; k < n; k++) { o.writeInt(p.length); o.write(p); }
                put(num(l[1]), bo.toByteArray(), 0);
            } else {
                byte[] p = png(num(l[1]), num(l[2]), Integer.parseInt(l[3], 16));
                if (l[0].startsWith("/")) write(l[0].substring(1), p); else put(num(l[0]), p, 0);
            }
        }
    }

    /** A PNG of one colour: 8-bit RGB, no filter. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) { raw[p++] = (byte) (rgb >> 16); raw[p++] = (byte) (rgb >> 8); raw[p++] = (byte) rgb; }
        }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int zl = d.deflate(z);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream io = new DataOutputStream(ih);
        io.writeInt(w); io.writeInt(h); io.write(new byte[] {8, 2, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "IDAT", java.util.Arrays.copyOf(z, zl));
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(data);
        o.writeInt(data.length); o.write(t); o.write(data); o.writeInt((int) c.getValue());
    }

    /** sounds.txt: "ID wav". The flags byte 3 makes the sound code take mimeTypes[3-2] = audio/x-wav. */
    static void sounds() throws IOException {
        for (String[] l : lines("sounds.txt")) {
            if (!l[1].equals("wav")) throw new IOException("only wav: " + l[1]);
            // the shortest wav: RIFF header, fmt (PCM, mono, 8000 Hz, 16 bit), data of one silent sample
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeBytes("RIFF"); le32(o, 38); o.writeBytes("WAVEfmt "); le32(o, 16);
            le16(o, 1); le16(o, 1); le32(o, 8000); le32(o, 16000); le16(o, 2); le16(o, 16);
            o.writeBytes("data"); le32(o, 2); le16(o, 0);
            put(num(l[0]), bo.toByteArray(), 3);
        }
    }

    static void le16(DataOutputStream o, int v) throws IOException { o.write(v); o.write(v >> 8); }
    static void le32(DataOutputStream o, int v) throws IOException { le16(o, v); le16(o, v >> 16); }

    /**
     * screens.txt: the screen table, an int array (GameScreen.buildScreenLayout). A block
     * "screen OFFSET TITLE FLAGS SELECTED" is followed by "item TEXT ALIGN COMMAND" lines and at most two
     * "key LABEL SIDE COMMAND" lines; it is packed at OFFSET as
     * [title, flags, n, selected] n x [text, 0, align, command] 2 x [label, side, 0, command].
     */
    static byte[] screens() throws IOException {
        TreeMap<Integer, int[]> recs = new TreeMap<>();
        List<int[]> items = null, keys = null;
        int[] head = null;
        List<String[]> ls = lines("screens.txt");
        ls.add(new String[] {"end"});
        for (String[] l : ls) {
            if (l[0].equals("item")) items.add(new int[] {num(l[1]), 0, num(l[2]), num(l[3])});
            else if (l[0].equals("key")) keys.add(new int[] {num(l[1]), num(l[2]), 0, num(l[3])});
            else {
                if (head != null) {
                    if (keys.size() > 2 || items.size() > 17) throw new IOException("screen " + head[0] + ": too many keys or items");
                    while (keys.size() < 2) keys.add(new int[4]);
                    int[] r = new int[4 + 4 * items.size() + 8];
                    r[0] = head[1]; r[1] = head[2]; r[2] = items.size(); r[3] = head[3];
                    int p = 4;
                    for (int[] it : items) { System.arraycopy(it, 0, r, p, 4); p += 4; }
                    for (int[] k : keys) { System.arraycopy(k, 0, r, p, 4); p += 4; }
                    recs.put(head[0], r);
                }
                if (l[0].equals("end")) break;
                head = new int[] {num(l[1]), num(l[2]), num(l[3]), num(l[4])};
                items = new ArrayList<>();
                keys = new ArrayList<>();
            }
        }
        int size = recs.lastKey() + recs.lastEntry().getValue().length;
        int[] t = new int[size];
        int end = 0;
        for (Map.Entry<Integer, int[]> e : recs.entrySet()) {
            if (e.getKey() < end) throw new IOException("screen " + e.getKey() + " overlaps the one before");
            System.arraycopy(e.getValue(), 0, t, e.getKey(), e.getValue().length);
            end = e.getKey() + e.getValue().length;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int v : t) o.writeInt(v);
        return bo.toByteArray();
    }

    /**
     * strings/CODE.txt: "ID text" lines. Written as /sr.ini for en and /sr_CODE.ini for the others
     * (GameMidlet.setLocale/getString): int 1, UTF code, int offset of the table, then
     * int count, int 0, count x (int id, UTF text), sorted by id.
     */
    static void strings() throws IOException {
        for (File f : new File(src, "strings").listFiles()) {
            String code = f.getName().replace(".txt", "");
            TreeMap<Integer, String> s = new TreeMap<>();
            for (String l : read(f).split("\n")) {
                if (l.trim().isEmpty() || l.startsWith("#")) continue;
                int sp = l.indexOf(' ');
                s.put(Integer.parseInt(l.substring(0, sp)), l.substring(sp + 1).trim());
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeInt(1); o.writeUTF(code); o.writeInt(4 + 2 + code.length() + 4);
            o.writeInt(s.size()); o.writeInt(0);
            for (Map.Entry<Integer, String> e : s.entrySet()) { o.writeInt(e.getKey()); o.writeUTF(e.getValue()); }
            write(code.equals("en") ? "sr.ini" : "sr_" + code + ".ini", bo.toByteArray());
        }
    }

    /**
     * url.txt: "state N" then "CODE | label | url label | link" lines. /url.dat: a header byte
     * (0x80 = each entry has its third string, entry count << 4, state), then per entry the
     * 2-letter code and three u8-length strings (GameScreen.changeScreen, screen 452).
     */
    static void urlDat() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int state = 0;
        List<String[]> es = new ArrayList<>();
        for (String l : read(new File(src, "url.txt")).split("\n")) {
            l = l.replaceAll("#.*", "").trim();
            if (l.startsWith("state")) state = num(l.substring(5).trim());
            else if (!l.isEmpty()) es.add(l.split("\\s*\\|\\s*"));
        }
        bo.write(0x80 | es.size() << 4 | state);
        for (String[] e : es) {
            for (int k = 0; k < 4; k++) {
                byte[] b = e[k].getBytes(StandardCharsets.ISO_8859_1);
                if (k > 0) bo.write(b.length);
                bo.write(b);
            }
        }
        write("url.dat", bo.toByteArray());
    }

    /**
     * /res.raw, the one bank (GameMidlet.loadResourceBytes/openResourceEntry): u8 count, per resource
     * u8 id, u8 flags, be32 offset from the end of the table, be32 size; then the data. /table.raw
     * holds (id, bank 1) byte pairs. Both are .raw files, so they start with their be32 length.
     */
    static void banks() throws IOException {
        if (res.size() > 255) throw new IOException("more than 255 resources in one bank");
        ByteArrayOutputStream bank = new ByteArrayOutputStream(), table = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bank);
        o.write(res.size());
        int off = 0;
        for (Map.Entry<Integer, byte[]> e : res.entrySet()) {
            o.write(e.getKey()); o.write(flags.get(e.getKey())); o.writeInt(off); o.writeInt(e.getValue().length);
            off += e.getValue().length;
            table.write(e.getKey()); table.write(1);
        }
        for (byte[] b : res.values()) o.write(b);
        write("res.raw", withLength(bank.toByteArray()));
        write("table.raw", withLength(table.toByteArray()));
    }

    static byte[] withLength(byte[] b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeInt(b.length);
        bo.write(b);
        return bo.toByteArray();
    }
}
