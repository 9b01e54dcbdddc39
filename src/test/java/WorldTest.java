/*
 * Checks walking, talks, the gate, the chest, the minimap and the area box on map 0 of one new
 * game. Most tests place the player with Emulator.place or stepInto instead of relying on where an
 * earlier test left it, and the tests that change level or layerIds set them back. pixel draws the
 * scene into an off-screen image of the canvas size and reads one pixel's RGB, masked to 24 bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4, 5, 6, 15 and 16 on map 0, from a new game. */
public class WorldTest {
  static LvTaleCanvas game;
  static int[] start;

  @BeforeClass
  public static void newGame() {
    game = Emulator.newGame();
    // Recorded right after the opening, before any test moves the player.
    start = new int[] {game.mapId, game.playerX, game.playerY, game.layerIds[0]};
  }

  @Test
  public void newGameShowsTheIntroThenPlaysTheOpeningOnMapZero() {
    assertArrayEquals(new int[] {0, 80, 80, 1}, start);
    // The caption and the dialogue of the (255, 0) entry list were played and left the queue.
    assertTrue(Emulator.openingPlayed);
  }

  @Test
  public void walkingMovesStopsAtWallsSlidesAtCornersAndRefills() {
    Emulator.place(80, 80);
    int cameraX = game.cameraX;
    assertEquals(12, Emulator.walk(Emulator.RIGHT, 12));
    // Twelve steps of 8 px each: 80 + 96 = 176.
    assertEquals(80 + 12 * 8, game.playerX);
    assertTrue(game.cameraX > cameraX);
    // The wall of row 1 stops the feet at row 2.
    Emulator.place(48, 80);
    // From y 80 the steps stop at y 8, before the 20 asked for.
    assertTrue(Emulator.walk(Emulator.UP, 20) < 20);
    assertEquals(8, game.playerY);
    // The feet overlap the rock at column 14 by 5 px: the step slides them up past it.
    Emulator.place(196, 58);
    Emulator.press(Emulator.RIGHT);
    // The slide moves x by 8 and y from 58 to 53.
    assertEquals(204, game.playerX);
    assertEquals(53, game.playerY);
    // Straight into the rock: no move.
    Emulator.place(196, 80);
    Emulator.press(Emulator.RIGHT);
    assertEquals(196, game.playerX);
    int level = game.level;
    // At level 5 a single step raises life and energy from 10 to 11; level and maxima are put back
    // afterwards.
    game.level = 5;
    game.updateLevelStats(5);
    game.life = 10;
    game.energy = 10;
    Emulator.press(Emulator.LEFT);
    assertEquals(11, game.life);
    assertEquals(11, game.energy);
    game.level = level;
    game.updateLevelStats(level);
  }

  @Test
  public void aTalkPagesPerKeyStaysFinishedAndTheGuardOpensTheGate() {
    Emulator.stepInto(8, 6, Emulator.UP);
    byte[] talk = Emulator.top();
    assertEquals(3, talk[0]);
    // Byte 10 counts the page; each 5 advances it, and the second 5 ends the talk.
    assertEquals(1, talk[10]);
    Emulator.press(Emulator.FIVE);
    assertEquals(2, talk[10]);
    Emulator.press(Emulator.FIVE);
    assertFalse(game.hasPendingMessage());
    // Bit 3 of byte 5 marks event 3 as done, so stepping in again queues nothing.
    assertTrue((game.findEventById((byte) 3)[5] & 8) != 0);
    Emulator.stepInto(8, 6, Emulator.UP);
    assertFalse(game.hasPendingMessage());
    // The gate stays shut, without a word, until the guard (95) has spoken.
    Emulator.stepInto(20, 15, Emulator.RIGHT);
    // Blocked, x stays where stepInto put it, 320 - 32 = 288; once message 95 has been paged, the
    // frame 41 effect is gone and the same step reaches 296.
    assertEquals(20 * 16 - 32, game.playerX);
    assertEquals(1, Emulator.countEffects(41));
    Emulator.stepInto(12, 21, Emulator.DOWN);
    assertEquals(95, Emulator.top()[0]);
    Emulator.press(Emulator.FIVE, Emulator.FIVE);
    assertFalse(game.hasPendingMessage());
    assertTrue((game.findEventById((byte) 90)[5] & 8) != 0);
    assertEquals(0, Emulator.countEffects(41));
    Emulator.stepInto(20, 15, Emulator.RIGHT);
    assertEquals(20 * 16 - 24, game.playerX);
  }

  @Test
  public void theChestGivesGoldAndItemsOnceAndDisappears() {
    int gold = game.gold;
    assertEquals(1, Emulator.countEffects(40));
    Emulator.stepInto(10, 10, Emulator.DOWN);
    // The event adds 50 gold and one each of items 8, 14 and 4 and removes the frame 40 effect;
    // three presses of 5 page its messages away.
    assertEquals("得到50两银子和1 个青龙刀和1 个青铜甲和1 个雪莲", LvTaleCanvas.texts[198]);
    assertEquals(gold + 50, game.gold);
    assertEquals(1, game.items[8]);
    assertEquals(1, game.items[14]);
    assertEquals(1, game.items[4]);
    assertEquals(0, Emulator.countEffects(40));
    Emulator.press(Emulator.FIVE, Emulator.FIVE, Emulator.FIVE);
    assertFalse(game.hasPendingMessage());
    Emulator.stepInto(10, 10, Emulator.DOWN);
    assertFalse(game.hasPendingMessage());
    assertEquals(gold + 50, game.gold);
    assertEquals(1, game.items[8]);
  }

  static int pixel(int x, int y) {
    Image image = Image.createImage(game.getWidth(), game.getHeight());
    game.drawScene(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void nineShowsTheMinimapWithThePlayersDotAndSevenHidesIt() {
    Emulator.place(80, 80);
    Emulator.press(57);
    assertTrue(game.showMinimap);
    // The span starts at column 1 and row 1 here; the feet are at column 5, row 6.
    int originX = game.getWidth() - 12 * 2 * 2 - 1;
    assertEquals(0xff0000, pixel(originX + (5 - 1) * 2, (6 - 1) * 2));
    assertEquals(0xffffff, pixel(originX + (3 - 1) * 2, (3 - 1) * 2));
    Emulator.press(55);
    assertFalse(game.showMinimap);
    assertNotEquals(0xff0000, pixel(originX + (5 - 1) * 2, (6 - 1) * 2));
  }

  @Test
  public void theAreaNameBoxShowsTopLeftOnMapZero() {
    Emulator.place(80, 80);
    // The box is drawn only while layerIds[0] is 1; with 0 the corner pixel changes, and the id is
    // put back.
    assertEquals(0xf6c433, pixel(0, 0));
    assertEquals(0x520a01, pixel(1, 1));
    game.layerIds[0] = 0;
    assertNotEquals(0xf6c433, pixel(0, 0));
    game.layerIds[0] = 1;
    assertSame(game, Emulator.current());
  }
}
