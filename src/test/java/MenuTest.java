/*
 * Launches to the start menu once and tests its items, wrapping navigation, and the help, about
 * and scrolling text screens. Each test resets the selection to item 0, and each test that opens a
 * text screen leaves it with SOFT_LEFT and checks that the same menu instance is current again,
 * since the next test keeps using it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2 and 14: launch to the start menu, its navigation, help and about. */
public class MenuTest {
  static MenuCanvas menu;

  @BeforeClass
  public static void launch() {
    menu = Emulator.toMenu();
    assertEquals(0, menu.selected);
  }

  @Before
  public void backToTheFirstItem() {
    menu.selected = 0;
  }

  @Test
  public void launchShowsBothSplashesThenTheStartMenu() {
    // Launch to this menu must have taken at least 2000 ms.
    assertTrue(System.currentTimeMillis() - Emulator.started >= 2000);
    assertArrayEquals(new String[] {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"}, menu.items);
    // Item 2 is the one skipped: DOWN goes 0, 1, 3 and UP goes 3, 1, with both ends wrapping.
    assertEquals(2, menu.continueIndex);
  }

  @Test
  public void upAndDownWrapAndSkipTheGreyedItem() {
    int[] down = {1, 3, 4, 5, 0};
    for (int expected : down) {
      Emulator.press(Emulator.DOWN);
      assertEquals(expected, menu.selected);
    }
    int[] up = {5, 4, 3, 1, 0};
    for (int expected : up) {
      Emulator.press(Emulator.UP);
      assertEquals(expected, menu.selected);
    }
  }

  @Test
  public void helpAndAboutWrapScrollAndGoBack() {
    // Two DOWNs from item 0 land on 3, passing over 2.
    Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
    TextCanvas help = Emulator.shown(TextCanvas.class);
    // Every wrapped line must fit between the two margins.
    int width = help.getWidth() - help.marginLeft - help.marginRight;
    for (Object line : help.lines) {
      assertTrue(TextCanvas.font.stringWidth(line.toString()) <= width);
    }
    assertTrue(help.lines.size() > 3);
    assertEquals("[按左软键返回]", help.lines.lastElement().toString());
    // The help text fits the screen, so down stays at the top.
    Emulator.press(Emulator.DOWN);
    assertTrue(help.atEnd);
    assertEquals(0, help.scrollIndex);
    Emulator.press(Emulator.SOFT_LEFT);
    assertSame(menu, Emulator.current());
    // The selection is still 3 after returning, so DOWN reaches 4, which 5 opens just as SELECT
    // does.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIVE);
    TextCanvas about = Emulator.shown(TextCanvas.class);
    assertEquals("Sample Games制作。", about.lines.firstElement().toString());
    Emulator.press(Emulator.SOFT_LEFT);
    assertSame(menu, Emulator.current());
  }

  @Test
  public void aLongTextScrollsDownToItsEndAndBackUp() {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 30; i++) {
      text.append("第").append(i).append("行\n");
    }
    // Thirty lines are more than one screen holds, so this text scrolls; the menu is its parent,
    // which is where SOFT_LEFT leads.
    TextCanvas long30 = new TextCanvas(text.toString(), menu);
    Emulator.display().setCurrent(long30);
    Emulator.waitFor(() -> long30.isShown());
    int downs = 0;
    while (!long30.atEnd) {
      Emulator.press(Emulator.DOWN);
      downs++;
      Emulator.sleep(50);
    }
    assertEquals(downs, long30.scrollIndex);
    // scrollIndex rises by one per DOWN until atEnd, after 11 to 31 presses; one more DOWN leaves
    // it unchanged and UP moves it back by one.
    assertTrue(downs > 10 && downs < 32);
    Emulator.press(Emulator.DOWN);
    assertEquals(downs, long30.scrollIndex);
    Emulator.press(Emulator.UP);
    assertEquals(downs - 1, long30.scrollIndex);
    Emulator.press(Emulator.SOFT_LEFT);
    assertSame(menu, Emulator.current());
  }
}
