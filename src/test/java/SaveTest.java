/*
 * Opens the in-game menu with SOFT_RIGHT and drives continue, save and load from it. The save test
 * first tries a load with no record, then changes place, stats, items and two events, saves,
 * alters them on map 1, loads, and compares the state() snapshots; it then loads once more from a
 * fresh start menu and expects the same snapshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 12 and 13: the in-game menu, save and load (record stores in memory). */
public class SaveTest {
  static LvTaleCanvas game;

  @BeforeClass
  public static void newGame() {
    game = Emulator.newGame();
  }

  static MenuCanvas inGameMenu() {
    Emulator.settle();
    Emulator.press(Emulator.SOFT_RIGHT);
    MenuCanvas menu = Emulator.shown(MenuCanvas.class);
    // Unlike the start menu, this one has the canvas as parent and '继续游戏' first.
    assertSame(game, menu.parent);
    assertEquals("继续游戏", menu.items[0]);
    return menu;
  }

  static void activate(MenuCanvas menu, int item) {
    // Only DOWN presses are used; more than six without reaching the item fails the test.
    for (int i = 0; menu.selected != item; i++) {
      assertTrue(i < 6);
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.SELECT);
  }

  static int[] state() {
    // The count of frame 40 effects is included, so the effect removed by the event at (10, 10)
    // must stay removed after a load.
    int[] state = {game.mapId, game.playerX, game.playerY, game.facing, game.cameraX, game.cameraY, game.life, game.energy,
        game.level, game.gold, game.items[0], game.items[8], game.equipSlots[0], game.knownCount,
        Emulator.countEffects(40)};
    return state;
  }

  @Test
  public void continueReturnsToTheMapWhereThePlayerStood() {
    Emulator.place(100, 120);
    MenuCanvas menu = inGameMenu();
    activate(menu, 0);
    assertSame(game, Emulator.current());
    assertEquals(100, game.playerX);
    assertEquals(120, game.playerY);
  }

  @Test
  public void saveThenLoadPutsBackPlaceStatsItemsAndFinishedEvents() {
    MenuCanvas menu = inGameMenu();
    activate(menu, 1);
    assertTrue(menu.showingMessage);
    assertEquals("没有可用的记录！", menu.message);
    Emulator.press(Emulator.FIVE);
    assertFalse(menu.showingMessage);
    activate(menu, 0);

    Emulator.stepInto(10, 10, Emulator.DOWN);
    Emulator.settle();
    Emulator.stepInto(8, 6, Emulator.UP);
    Emulator.settle();
    game.useItem((short) 8);
    game.life = 7;
    Emulator.place(150, 200);
    Emulator.press(Emulator.RIGHT);
    int[] saved = state();
    assertEquals(3, game.facing);

    menu = inGameMenu();
    activate(menu, 2);
    assertEquals("保存成功！", menu.message);
    // LEFT dismisses the message as 5 did above.
    Emulator.press(Emulator.LEFT);
    assertFalse(menu.showingMessage);
    activate(menu, 0);

    Emulator.stepInto(37, 4, Emulator.UP);
    Emulator.waitFor(() -> game.mapId == 1 && !game.waiting);
    Emulator.settle();
    game.life = 1;
    game.gold = 0;
    game.items[0] = 0;
    game.clearMessages();

    activate(inGameMenu(), 1);
    assertSame(game, Emulator.current());
    assertArrayEquals(saved, state());
    assertTrue((game.findEventById((byte) 4)[5] & 8) != 0);
    assertTrue((game.findEventById((byte) 3)[5] & 8) != 0);

    // From a start menu, as after a restart, 读取进度 loads the same record.
    Emulator.place(300, 300);
    MenuCanvas start = new MenuCanvas();
    start.updateItems();
    Emulator.display().setCurrent(start);
    Emulator.waitFor(() -> start.isShown());
    activate(start, 1);
    assertSame(game, Emulator.current());
    assertArrayEquals(saved, state());
  }
}
