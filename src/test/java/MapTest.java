/*
 * Takes map exits both ways, triggers the altar, the well and the ending on maps 0 and 1, and
 * calls loadMap directly. All tests share one new game. toMapOne and the well test first move the
 * player to the map they need, the exit test starts and ends on map 0, and the loadMap test puts
 * mapId and previousMapId back and reloads the map it found with changeMap before it returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9, 10 and 11: map changes both ways, scripted scenes, the ending; loadMap's rules. */
public class MapTest {
  static LvTaleCanvas game;

  @BeforeClass
  public static void newGame() {
    game = Emulator.newGame();
  }

  static void toMapOne() {
    // Only from map 0 does it take the exit at tile (37, 4) upwards, then waits for map 1 with a
    // kind 13 message on top before paging messages away.
    Emulator.settle();
    if (game.mapId == 0) {
      Emulator.stepInto(37, 4, Emulator.UP);
      Emulator.waitFor(() -> game.mapId == 1 && Emulator.top() != null && Emulator.top()[2] == 13);
      Emulator.settle();
    }
  }

  @Test
  public void exitsChangeMapsWithTheCoverAndTheArrivalAndBackAtOnce() {
    Emulator.settle();
    Emulator.stepInto(37, 4, Emulator.UP);
    byte[] exit = Emulator.top();
    assertArrayEquals(new byte[] {7, 0, 4, 1, 1}, new byte[] {exit[0], exit[1], exit[2], exit[7], exit[8]});
    // The map is switched on the cover's second frame, with 0 as the map left.
    Emulator.waitFor(() -> game.mapId == 1 && game.previousMapId == 0);
    assertTrue(game.waiting);
    // The arrival: the scripted walk (kind 13, mode 1) plays, then the caption (kind 17).
    Emulator.waitFor(() -> Emulator.top() != null && Emulator.top()[0] == 25);
    Emulator.waitFor(() -> Emulator.top() != null && Emulator.top()[0] == 24);
    // The arrival leaves the feet at 10 * 16 - 24 = 136, facing 2.
    assertEquals(10 * 16 - 24, game.playerX);
    assertEquals(2, game.facing);
    Emulator.settle();
    // Tile (3, 7) leftwards leads back to map 0 with no arrival scene: the spawn for leaving map 1
    // is (576, 96) facing 1, and no message is left.
    Emulator.stepInto(3, 7, Emulator.LEFT);
    Emulator.waitFor(() -> game.mapId == 0 && !game.waiting);
    assertEquals(36 * 16, game.playerX);
    assertEquals(6 * 16, game.playerY);
    assertEquals(1, game.facing);
    assertFalse(game.hasPendingMessage());
  }

  @Test
  public void theAltarAddsAndMovesSpritesWithCaptionAndCircles() {
    toMapOne();
    // Three effects are appended at index count and on, the first with byte 0 equal to -6, while
    // effect 4's x moves from 608 to 560 and then to 536.
    int count = game.effectCount;
    assertEquals(38 * 16, game.effects[4][2]);
    Emulator.stepInto(36, 36, Emulator.DOWN);
    assertEquals(33, Emulator.top()[0]);
    assertEquals(count + 3, game.effectCount);
    assertEquals(-6, game.effects[count][0]);
    assertEquals(35 * 16, game.effects[4][2]);
    Emulator.waitFor(() -> Emulator.top() != null && Emulator.top()[0] == 31, 5000);
    Emulator.waitFor(() -> Emulator.top() != null && Emulator.top()[0] == 32, 5000);
    Emulator.waitFor(() -> !game.hasPendingMessage(), 5000);
    assertEquals(35 * 16 - 24, game.effects[4][2]);
    // The two kind 14 objects are done; the animations stay to be played again.
    assertTrue((game.findEventById((byte) 27)[5] & 8) != 0);
    assertTrue((game.findEventById((byte) 28)[5] & 8) != 0);
    // A second step replays the event but effectCount stays at count + 3.
    Emulator.stepInto(36, 36, Emulator.DOWN);
    assertEquals(count + 3, game.effectCount);
    Emulator.settle();
  }

  @Test
  public void theWellRestoresLifeAndEnergy() {
    Emulator.settle();
    // Returns to map 0 first when an earlier test left the player on map 1.
    if (game.mapId == 1) {
      Emulator.stepInto(3, 7, Emulator.LEFT);
      Emulator.waitFor(() -> game.mapId == 0 && !game.waiting);
    }
    game.life = 1;
    game.energy = 1;
    // stepInto placed the feet at 4 * 16 + 17 = 81 and x is still 81 afterwards, so the well
    // refills both stats without letting the step move the player.
    Emulator.stepInto(4, 26, Emulator.LEFT);
    assertEquals(game.maxLife, game.life);
    assertEquals(game.maxEnergy, game.energy);
    assertEquals(4 * 16 + 17, game.playerX);
  }

  @Test
  public void theEndingRestartsToTheQuoteThenTheStartMenu() {
    toMapOne();
    // On map 1, tile (36, 43) queues message 187, which takes the game back to map 0 and shows a
    // text screen whose first line starts with '佛曰'.
    Emulator.stepInto(36, 43, Emulator.DOWN);
    assertEquals((byte) 187, Emulator.top()[0]);
    TextCanvas quote = Emulator.shown(TextCanvas.class);
    assertTrue(quote.lines.firstElement().toString().startsWith("佛曰"));
    assertEquals(0, game.mapId);
    Emulator.press(Emulator.SOFT_LEFT);
    MenuCanvas menu = Emulator.shown(MenuCanvas.class);
    // The menu reached from the quote has no parent; SELECT then SOFT_LEFT start a new game so
    // that later tests find the canvas current again.
    assertEquals(null, menu.parent);
    assertEquals("开始游戏", menu.items[0]);
    Emulator.press(Emulator.SELECT);
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor(() -> Emulator.current() == game);
    Emulator.settle();
  }

  @Test
  public void loadMapCutsTheWindowFromALargerLayerAndPicksTheSpawn() {
    Emulator.settle();
    short map = game.mapId;
    short previous = game.previousMapId;
    game.mapId = 0;
    game.previousMapId = 1;
    // mapId 0 with previousMapId 1 is the arrival from map 1.
    game.loadMap((short) 0);
    assertEquals(40, game.mapCols);
    assertEquals(30, game.mapRows);
    // Pak layer 1 is 42 x 32; its outer ring (tile 44) lies outside the window 1..40, 1..30.
    for (byte tile : game.mapLayers[0]) {
      assertTrue(tile != 44);
    }
    assertEquals(3, game.getTile(0, 0, 0));
    assertEquals(0, game.getTile(0, 1, 1));
    assertEquals(1, game.getTile(0, 19, 14));
    assertEquals(3, game.getTile(0, 19, 12));
    // Arriving from map 1 gives spawn (576, 96) facing 1; previousMapId 255 below gives (80, 80)
    // with the camera at (48, 48).
    assertArrayEquals(new int[] {36 * 16, 6 * 16, 1}, new int[] {game.spawnX, game.spawnY, game.facing});
    game.previousMapId = 255;
    game.loadMap((short) 0);
    assertArrayEquals(new int[] {5 * 16, 5 * 16, 48, 48}, new int[] {game.spawnX, game.spawnY, game.cameraX, game.cameraY});
    // No entry for (7, 0): the last entry's values stay.
    game.previousMapId = 7;
    game.loadMap((short) 0);
    assertEquals(36 * 16, game.spawnX);
    game.previousMapId = previous;
    game.mapId = map;
    // Puts both ids back and reloads the map this test found through changeMap.
    game.changeMap(previous, map, true);
  }
}
