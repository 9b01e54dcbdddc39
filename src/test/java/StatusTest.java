/*
 * Opens the status screen with SOFT_LEFT on the game canvas and picks items from its rows, then
 * calls useItem directly. openRow moves the status cursor to a row and opens that row's list, a
 * kind 8 message. chooseItem moves the list cursor to an item id, confirms, checks the message in
 * slot 197 and closes the list. Item counts, life and energy are set by each test before use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the status screen, its item lists, equipping and using; useItem's rules. */
public class StatusTest {
  static LvTaleCanvas game;

  @BeforeClass
  public static void newGame() {
    game = Emulator.newGame();
  }

  static byte[] openRow(byte[] status, int row) {
    for (int i = 0; status[23] != row; i++) {
      assertTrue(i < 5);
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.FIVE);
    byte[] list = Emulator.top();
    assertEquals(8, list[2]);
    return list;
  }

  static void chooseItem(byte[] list, int item, String message) {
    // Item ids sit every two bytes from byte 9, so cursor 1 reads byte 7 + 2 + 2 = 11; the entry
    // count in byte 7 bounds the presses.
    for (int i = 0; list[7 + game.cursorIndex * 2 + 2] != item; i++) {
      assertTrue(i < list[7]);
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.FIVE);
    assertEquals(message, LvTaleCanvas.texts[197]);
    // The second 5 dismisses the message and SOFT_LEFT closes the list, back to the status record.
    Emulator.press(Emulator.FIVE);
    Emulator.press(Emulator.SOFT_LEFT);
  }

  @Test
  public void statusRowsListTheirItemsToEquipOrUse() {
    game.items[0] = 2;
    game.items[8] = 1;
    game.items[40] = 1;
    game.life = 5;
    Emulator.press(Emulator.SOFT_LEFT);
    byte[] status = Emulator.top();
    assertEquals(11, status[2]);
    assertEquals(5, status[7]);
    assertEquals(0, status[23]);
    // The five rows wrap: UP from row 0 goes to row 4 and DOWN back to row 0.
    Emulator.press(Emulator.UP);
    assertEquals(4, status[23]);
    Emulator.press(Emulator.DOWN);
    assertEquals(0, status[23]);

    chooseItem(openRow(status, 0), 8, "装备青龙刀");
    assertEquals(8, game.equipSlots[0]);
    // Equipping item 8 leaves none of it and one item 6 in the bag, with attackBonus 15.
    assertEquals(1, game.items[6]);
    assertEquals(0, game.items[8]);
    assertEquals(15, game.attackBonus);

    chooseItem(openRow(status, 4), 0, "使用了一个金创药");
    assertEquals(game.maxLife, game.life);
    assertEquals(1, game.items[0]);

    chooseItem(openRow(status, 4), 40, "此物品无法使用！");
    assertEquals(1, game.items[40]);

    byte[] mounts = openRow(status, 3);
    // Row 3 opens an empty list and sets the caption; one SOFT_LEFT returns to the same status
    // record and a second closes it.
    assertEquals(0, mounts[7]);
    assertEquals("没有可用物品", game.caption);
    Emulator.press(Emulator.SOFT_LEFT);
    assertEquals(status, Emulator.top());
    Emulator.press(Emulator.SOFT_LEFT);
    assertFalse(game.hasPendingMessage());
  }

  @Test
  public void useItemSwapsEquipmentAndCapsRefills() {
    game.items[18] = 1;
    game.items[19] = 1;
    // With life at 0, equipping 18 in slot 2 sets maxLife 54; swapping to 19 puts 18 back in the
    // bag and sets 45 and 42.
    game.life = 0;
    assertEquals(-1, game.useItem((short) 18));
    assertEquals(18, game.equipSlots[2]);
    assertEquals(54, game.maxLife);
    assertEquals(-1, game.useItem((short) 19));
    assertEquals(19, game.equipSlots[2]);
    assertEquals(1, game.items[18]);
    assertEquals(45, game.maxLife);
    assertEquals(42, game.maxEnergy);

    game.items[0] = 1;
    game.life = game.maxLife - 30;
    // Refills return the amount restored, with bit 15 set for life: 30 comes back as 0x801E. A
    // second use of item 4 with none left returns 0.
    assertEquals((short) (30 | 0x8000), game.useItem((short) 0));
    assertEquals(game.maxLife, game.life);
    game.items[2] = 1;
    game.energy = 1;
    assertEquals(game.maxEnergy - 1, game.useItem((short) 2));
    assertEquals(game.maxEnergy, game.energy);
    game.items[4] = 1;
    game.energy = 0;
    assertEquals(30 * game.maxEnergy / 100, game.useItem((short) 4));
    assertEquals(0, game.useItem((short) 4));
    assertEquals(30 * game.maxEnergy / 100, game.energy);
  }
}
