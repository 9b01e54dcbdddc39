import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the game's packs into src/main/resources, in the formats that LvTale.readPak,
 * LvTaleCanvas.loadStrings, loadMapData and loadMap read. Run from the project root:
 * java tools/MakePaks.java
 * The images are blank placeholders, a flat colour each.
 */
public class MakePaks {
  static final String OUT = "src/main/resources/";

  // p.pak: width, height and colour of each entry, in pack order.
  static final int[][] IMAGES = {
      {16, 18, 0xffd700},    // 0 border and cursor strip
      {80, 96, 0xc8a040},    // 1 battle sheet: HUD, action icons, borders
      {120, 80, 0x305080},   // 2 first splash
      {120, 80, 0x803050},   // 3 second splash
      {48, 45, 0x2e8b57},    // 4 NPC sheet
      {27 * 8, 45, 0xd02020}, // 5 player sheet: 8 frames of playerW x playerH
      {16, 112, 0xf0f0f0},   // 6 arrow sheet
      {240, 48, 0},          // 7 tile sheet, coloured per tile below
      {62, 47, 0x9050c0},    // 8 sprite image, frames 31 wide
      {44, 47, 0x2090ff},    // 9 frames 22 wide
      {68, 47, 0x50c090},    // 10 frames 34 wide
      {94, 47, 0x5090c0},    // 11 frames 47 wide
      {40, 47, 0xc05050},    // 12 a single frame
  };

  // Tile colours by tile index; the rest get distinct generated colours.
  static final int[][] TILE_COLOURS = {
      {0, 0x60a040}, {1, 0xc8b070}, {2, 0x8fd060}, {3, 0x707070}, {4, 0x3060c0}, {6, 0x205020},
      {40, 0x8b4513}, {41, 0xb02020}, {42, 0x40c0c0}, {43, 0x8040c0}, {44, 0x202020},
  };

  // d.pak: item text ids for items 0-40, then skills (text id, level), foes (sprite image, level,
  // name text id), region bounds (min column, min row, max column, max row).
  static final int[][] SKILLS = {{61, 1}, {62, 1}, {63, 2}, {64, 4}, {65, 6}};
  static final int[][] FOES = {{14, 1, 66}, {19, 1, 67}, {13, 2, 68}};
  static final int[][] REGIONS = {{1, 1, 19, 30}, {20, 11, 40, 30}, {21, 1, 40, 10}};

  // Text slots 0-19, 197 and 198 are overwritten at run time, so data strings start at 20.
  static final String[] ITEMS = {
      "恢复100点命/n金创药", "恢复300点命/n大还丹", "恢复500点气/n人参", "恢复300点气/n灵芝",
      "恢复三成气/n雪莲", "恢复三成命/n续命散",
      "寻常铁刀/n铁刀", "攻击加一成/n钢刀", "攻击加一成半/n青龙刀", "攻击加两成/n方天画戟",
      "古朴木剑/n木剑", "古朴铜剑/n铜剑",
      "寻常布衣/n布衣", "防御加一成/n皮甲", "防御加一成半/n青铜甲", "防御加两成半/n铁甲",
      "防御加两成/n锁子甲", "轻便藤甲/n藤甲",
      "命上限加两成/n闭月珠", "气上限加两成/n玉佩", "古玉/n古玉", "铜镜/n铜镜", "香囊/n香囊",
      "玉扳指/n玉扳指",
      "日行千里/n赤兔马", "老马/n黄骠马", "小马/n白马", "驮马/n青骢马", "骡子/n骡子", "毛驴/n毛驴",
      "九宫图之一/n碎片一", "九宫图之二/n碎片二", "九宫图之三/n碎片三", "九宫图之四/n碎片四",
      "九宫图之五/n碎片五", "九宫图之六/n碎片六", "九宫图之七/n碎片七", "九宫图之八/n碎片八",
      "九宫图之九/n碎片九", "残缺兵书/n残卷", "黄巾军信物/n黄巾令牌",
  };
  static final String[] OTHER_TEXTS = {
      // 61-65 skills
      "重击一名敌人/n霸王斩", "攻击全部敌人/n横扫千军", "恢复160点命/n回天术", "雷击一名敌人/n天雷破",
      "攻击全部敌人/n无双乱舞",
      // 66-68 foes
      "黄巾兵", "黄巾头目", "汉军校尉",
      // 69-74 captions and dialogues
      "破村之外，吕布悠悠醒来", "这是哪里……我竟然还活着？", "壮士醒了？汉军刚刚退去，此地不宜久留，快走吧。",
      "前面的栅栏是我设的，壮士要过去，我这就打开。", "虎牢关外", "天师遗阵，光华再现",
  };

  public static void main(String[] args) throws IOException {
    write("p.pak", images());
    write("d.pak", strings());
    write("e.pak", objects());
    write("i.pak", zones());
    write("0.pak", layers());
  }

  static void write(String name, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(OUT + name)) {
      out.write(data);
    }
  }

  static byte[] png(int w, int h, int[] colours, int cell) throws IOException {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        image.setRGB(x, y, colours[(y / cell) * (w / cell) + x / cell]);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  // Entry count, a 16-bit big-endian size per entry, then the entries in the same order.
  static byte[] images() throws IOException {
    byte[][] entries = new byte[IMAGES.length][];
    for (int i = 0; i < IMAGES.length; i++) {
      int[] m = IMAGES[i];
      if (i == 7) {
        int[] colours = new int[45];
        for (int t = 0; t < 45; t++) {
          colours[t] = java.awt.Color.HSBtoRGB(t * 0.618f % 1f, 0.6f, 0.5f + (t % 3) * 0.2f) & 0xffffff;
        }
        for (int[] c : TILE_COLOURS) {
          colours[c[0]] = c[1];
        }
        entries[i] = png(m[0], m[1], colours, 16);
      } else {
        entries[i] = png(m[0], m[1], new int[] {m[2]}, Math.max(m[0], m[1]));
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(entries.length);
    for (byte[] e : entries) {
      out.write(e.length >> 8);
      out.write(e.length);
    }
    for (byte[] e : entries) {
      out.write(e);
    }
    return out.toByteArray();
  }

  // Each string: 16-bit text index (high byte first), byte length, then UTF-16 units low byte first.
  static byte[] strings() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    out.write(ITEMS.length);
    for (int i = 0; i < ITEMS.length; i++) {
      out.write(20 + i);
    }
    bytes(out, SKILLS);
    bytes(out, FOES);
    out.write(REGIONS.length);
    for (int[] r : REGIONS) {
      for (int v : r) {
        out.write(v);
      }
    }
    out.write(ITEMS.length + OTHER_TEXTS.length);
    for (int i = 0; i < ITEMS.length + OTHER_TEXTS.length; i++) {
      String s = i < ITEMS.length ? ITEMS[i] : OTHER_TEXTS[i - ITEMS.length];
      byte[] units = s.getBytes(StandardCharsets.UTF_16LE);
      out.write(0);
      out.write(20 + i);
      out.write(units.length);
      out.write(units, 0, units.length);
    }
    return out.toByteArray();
  }

  static void bytes(ByteArrayOutputStream out, int[][] rows) {
    out.write(rows.length);
    for (int[] row : rows) {
      for (int v : row) {
        out.write(v);
      }
    }
  }

  // e.pak: map-entry lists (from map, to map, object ids), then object records: id, map, kind,
  // flags, [effect descriptor, row, column when flags has 2], then the kind's own bytes.
  static final int[][] MAP_ENTRIES = {{255, 0, 2, 1}, {0, 1, 24, 25}};
  static final int[][] OBJECTS = {
      // map 0
      {1, 0, 17, 0, 69},                        // opening caption
      {2, 0, 2, 0, 70, 251, 2},                 // opening dialogue, player portrait
      {3, 0, 2, 32, 71, 247, 0},                // the person: two pages, done once read
      {95, 0, 2, 34, 0x40, 22, 12, 72, 247, 0}, // the guard; its follow-up 90 opens the way
      {90, 0, 7, 2, 41, 15, 20},                // the fence at the gate
      {4, 0, 5, 34, 40, 10, 10, 4, 99, 50, 8, 1, 14, 1, 4, 1}, // chest
      {5, 0, 12, 2, 42, 26, 4},                 // well: restore
      {6, 0, 3, 0, 2, 0, 1, 30, 1, 40, 1},      // battle: two foes, gold, a drop
      {7, 0, 4, 2, 43, 3, 37, 1, 1},            // exit to map 1, cover style 1
      {8, 0, 3, 0, 1, 0, 10, 1, 0, 1},          // battle: one foe, gold, a drop
      // map 1
      {24, 1, 17, 0, 73},                       // arrival caption
      {25, 1, 13, 0, 1},                        // arrival scripted walk
      {26, 1, 4, 2, 43, 7, 2, 0, 0},            // exit to map 0, instant
      {27, 1, 14, 32, 0, 0, 3},                 // three sprites added
      {28, 1, 14, 32, 0, 0, 1},                 // effects[4] moved
      {29, 1, 16, 0, 1},                        // effects[4] slides
      {31, 1, 16, 0, 2},                        // circle grows
      {32, 1, 16, 0, 3},                        // circle shrinks
      {33, 1, 17, 0, 74},                       // scene caption
      {34, 1, 3, 0, 1, 2, 60, 1, 3, 1},         // battle: one strong foe
      {187, 1, 16, 0, 2},                       // the ending
  };

  static byte[] objects() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    bytesWithLength(out, MAP_ENTRIES);
    out.write(OBJECTS.length);
    for (int[] o : OBJECTS) {
      for (int v : o) {
        out.write(v);
      }
    }
    return out.toByteArray();
  }

  static void bytesWithLength(ByteArrayOutputStream out, int[][] rows) {
    out.write(rows.length);
    for (int[] row : rows) {
      out.write(row.length);
      for (int v : row) {
        out.write(v);
      }
    }
  }

  // i.pak: zones (map, x1, y1, x2, y2 in tiles, target ids), maps (three layer ids, then min X,
  // max X, min Y, max Y in tiles), spawns (from map, to map, x, y, camera x, camera y, facing).
  static final int[][] ZONES = {
      {0, 7, 4, 9, 6, 3},
      {0, 20, 14, 20, 16, 90},
      {0, 11, 21, 13, 23, 95},
      {0, 10, 10, 10, 10, 4},
      {0, 4, 26, 4, 26, 5},
      {0, 28, 20, 32, 24, 6},
      {0, 36, 3, 38, 4, 7},
      {0, 8, 24, 10, 26, 8},
      {1, 2, 6, 3, 8, 26},
      {1, 35, 36, 37, 38, 27, 28, 29, 32, 31, 33},
      {1, 42, 4, 42, 6, 34},
      {1, 35, 43, 37, 44, 187},
  };
  static final int[][] MAP_BOUNDS = {{1, 255, 255, 1, 40, 1, 30}, {0, 255, 255, 0, 47, 0, 47}};
  static final int[][] SPAWNS = {
      {255, 0, 5, 5, 0, 0, 1}, {0, 1, 10, 6, 0, 0, 2}, {1, 0, 36, 6, 0, 0, 1},
  };

  static byte[] zones() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(ZONES.length);
    for (int[] z : ZONES) {
      for (int i = 0; i < 5; i++) {
        out.write(z[i]);
      }
      out.write(z.length - 5);
      for (int i = 5; i < z.length; i++) {
        out.write(z[i]);
      }
    }
    bytes(out, MAP_BOUNDS);
    bytes(out, SPAWNS);
    return out.toByteArray();
  }

  // 0.pak: effects (map, kind, frame, then x, y and depth each as tile and pixel bytes), then the
  // tile layers (columns, rows, tiles row by row).
  static final int[][] EFFECTS = {
      {0, -4, 0, 8, 0, 3, 0, 5, 8},     // the person
      {1, 127, 44, 36, 0, 37, 0, 38, 0}, // altar
      {1, 127, 43, 36, 0, 44, 0, 45, 0}, // gate
      {1, 127, 6, 10, 0, 12, 0, 13, 0},  // trees
      {1, 127, 6, 14, 0, 12, 0, 13, 0},
      {1, -4, 0, 38, 0, 35, 0, 38, 0},   // effects[4]: a soldier
  };

  static byte[] layers() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    out.write(EFFECTS.length);
    for (int[] e : EFFECTS) {
      for (int v : e) {
        out.write(v);
      }
    }
    out.write(2);
    layer(out, map1());
    layer(out, map0());
    return out.toByteArray();
  }

  static void layer(ByteArrayOutputStream out, byte[][] rows) {
    out.write(rows[0].length);
    out.write(rows.length);
    for (byte[] row : rows) {
      out.write(row, 0, row.length);
    }
  }

  static byte[][] grid(int cols, int rows, int fill) {
    byte[][] g = new byte[rows][cols];
    for (byte[] row : g) {
      java.util.Arrays.fill(row, (byte) fill);
    }
    return g;
  }

  static void box(byte[][] g, int x1, int y1, int x2, int y2, int tile) {
    for (int y = y1; y <= y2; y++) {
      for (int x = x1; x <= x2; x++) {
        g[y][x] = (byte) tile;
      }
    }
  }

  // Map 0, pak layer 1: 42 x 32 with an outer ring (tile 44) outside the map window 1..40, 1..30.
  static byte[][] map0() {
    byte[][] g = grid(42, 32, 44);
    box(g, 1, 1, 40, 30, 3);
    box(g, 2, 2, 39, 29, 0);
    box(g, 20, 2, 20, 29, 3);   // the wall with the gate at rows 14-16
    box(g, 20, 14, 20, 16, 1);
    box(g, 21, 10, 39, 10, 3);  // the wall to the exit, open at columns 29-31
    box(g, 29, 10, 31, 10, 1);
    box(g, 28, 20, 32, 24, 2);  // the grass of the battle zones
    box(g, 8, 24, 10, 26, 2);
    box(g, 14, 6, 15, 7, 3);    // rocks
    box(g, 6, 16, 8, 17, 4);    // a pond
    box(g, 2, 15, 19, 15, 1);   // path
    return g;
  }

  // Map 1, pak layer 0: 48 x 48.
  static byte[][] map1() {
    byte[][] g = grid(48, 48, 3);
    box(g, 1, 1, 46, 46, 0);
    box(g, 15, 15, 25, 22, 4);  // a lake
    box(g, 42, 1, 42, 10, 3);   // the alcove of the strong foe, open at rows 4-6
    box(g, 42, 4, 42, 6, 1);
    box(g, 2, 7, 46, 7, 1);     // road
    return g;
  }
}
