/*
 * From the start menu, UP wraps to the last item; selecting it must clear the MIDlet's context,
 * which was present beforehand.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: 退出程序 ends the game. */
public class ExitTest {
  @Test
  public void exitEndsTheGame() {
    Emulator.toMenu();
    assertTrue(MIDletBridge.getMIDletContext(LvTale.instance) != null);
    Emulator.press(Emulator.UP, Emulator.SELECT);
    Emulator.waitFor(() -> MIDletBridge.getMIDletContext(LvTale.instance) == null);
  }
}
