/*
 * Drives battles on map 0 through the emulator and also calls the canvas's damage, experience and
 * reward methods directly. One game is started for the class, and before each test the player is
 * reset to level 1 with full life and energy, no defence bonus and cleared event flags, so the
 * tests do not rest on each other's order. enterBattle steps down into tile (30, 20) and returns
 * the battle record from the top of the queue. choose moves the action cursor and confirms with 5.
 * summary waits for the closing dialogue and reads its text from slot 197.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7 on map 0's two battle zones, and the rules the battles rest on. */
public class FightTest {
  static LvTaleCanvas game;

  @BeforeClass
  public static void newGame() {
    game = Emulator.newGame();
  }

  @Before
  public void freshPlayer() {
    // Any message left by the previous test is paged away first, so the reset starts from an empty
    // queue.
    Emulator.settle();
    game.mapId = 0;
    game.level = 1;
    game.totalExp = 0;
    game.learnedCount = 2;
    // With learnedCount 2, updateLevelStats(1) recomputes the level 1 maxima before life and
    // energy are filled to them.
    game.updateLevelStats(1);
    game.life = game.maxLife;
    game.energy = game.maxEnergy;
    game.defenseBonus = 0;
    game.clearEventFlags();
  }

  static byte[] enterBattle() {
    Emulator.stepInto(30, 20, Emulator.DOWN);
    // Later waits poll bytes of this array and expect them to change, so it must be the record the
    // game updates, not a snapshot.
    byte[] battle = Emulator.top();
    assertEquals(3, battle[2]);
    Emulator.waitFor(() -> battle[23] == 1);
    return battle;
  }

  static void choose(int action) {
    // Only DOWN presses are used; more than four without reaching the action fails the test
    // instead of looping forever.
    for (int i = 0; game.actionIndex != action; i++) {
      assertTrue(i < 4);
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.FIVE);
  }

  static String summary() {
    // Waits up to 30 s for a kind 2 dialogue whose byte 14 is -59; the outcome text is then taken
    // from slot 197.
    Emulator.waitFor(() -> Emulator.top() != null && Emulator.top()[2] == 2 && Emulator.top()[14] == -59, 30000);
    return LvTaleCanvas.texts[197];
  }

  @Test
  public void skillsOnBothFoesWinWithGoldDropExpAndLevelUp() {
    // Energy 1000 makes every listed skill affordable, and 40 exp leaves the player 9 short of the
    // level 2 total of 49, so the 14 won here crosses it.
    game.energy = 1000;
    game.totalExp = 40;
    int gold = game.gold;
    int pieces = game.items[40];
    byte[] battle = enterBattle();
    assertEquals("黄巾头目", game.enemyName);
    choose(1);
    byte[] list = Emulator.top();
    assertEquals(8, list[2]);
    // The skill list holds two entries; DOWN then 5 uses the second.
    assertEquals(2, list[7]);
    Emulator.press(Emulator.DOWN, Emulator.FIVE);
    String text = summary();
    assertTrue(text, text.startsWith("战斗胜利。得到 3"));
    assertTrue(text, text.endsWith(" 两银子，1 个黄巾令牌。获得14点经验。吕布升为11级，学会回天术"));
    // Gold is checked as a range of 30 to 32 over the start, matching a summary that only fixes
    // the leading digit 3.
    assertTrue(game.gold >= gold + 30 && game.gold <= gold + 32);
    assertEquals(pieces + 1, game.items[40]);
    assertEquals(2, game.level);
    assertEquals(2, game.learnedSkills[2]);
    assertEquals(1, game.activeEvent[1] & 1);
    // The record is put back for the next encounter.
    assertEquals(0, battle[8]);
    assertEquals(1, battle[9]);
  }

  @Test
  public void aNewPlayerInArmourWinsTheSingleFoeBesideTheWellInThreeAttacks() {
    // Item 14 is given and then used, so useItem equips it before the fight.
    game.items[14] = 1;
    game.useItem((short) 14);
    Emulator.stepInto(9, 24, Emulator.DOWN);
    byte[] battle = Emulator.top();
    assertEquals(1, battle[7]);
    for (int attack = 0; attack < 3; attack++) {
      Emulator.waitFor(() -> battle[23] == 1 && !game.waiting, 30000);
      // On the first round the foe's slot must still hold 20 hp; later rounds skip this check.
      assertTrue(attack > 0 || game.slotHp[0] == 20);
      choose(0);
      // A round is over once the record leaves state 1 or another message takes the top of the
      // queue.
      Emulator.waitFor(() -> battle[23] != 1 || Emulator.top() != battle);
    }
    String text = summary();
    assertTrue(text, text.startsWith("战斗胜利。得到 1"));
    assertTrue(text, text.endsWith(" 两银子，1 个金创药。获得7点经验"));
  }

  @Test
  public void attackChoosesATargetAmongTwoFoesAndTheItemListRefills() {
    // Life 10000 keeps the player alive through the foes' turn, which must take at least 40.
    game.life = 10000;
    byte[] battle = enterBattle();
    choose(0);
    assertEquals(3, battle[23]);
    // The low four bits hold the first target; with two foes one DOWN moves to the other, so 0
    // becomes 1 and 1 becomes 0.
    int target = game.targetIndex & 15;
    Emulator.press(Emulator.DOWN);
    assertEquals(1 - target, game.targetIndex);
    Emulator.press(Emulator.FIVE);
    Emulator.waitFor(() -> battle[23] == 1, 30000);
    // Only the chosen foe lost hp; the other still has its 20.
    assertTrue(game.slotHp[1 - target] < 20);
    assertEquals(20, game.slotHp[target]);
    assertTrue(game.life <= 10000 - 40);
    // With life at 10, action 3 opens an item list (kind 8); the item picked with 5 brings life
    // back to maxLife.
    game.life = 10;
    choose(3);
    assertEquals(8, Emulator.top()[2]);
    Emulator.press(Emulator.FIVE);
    Emulator.waitFor(() -> battle[23] == 1);
    assertEquals(game.maxLife, game.life);
    choose(2);
    assertEquals("哼，不与你们一般见识。", summary());
  }

  @Test
  public void noSkillFitsTheEnergyOfAFreshPlayer() {
    byte[] battle = enterBattle();
    choose(1);
    // At a fresh player's energy the skill list has zero entries and sets the caption; 5 then
    // returns the record to state 1.
    assertEquals(0, Emulator.top()[7]);
    assertEquals("没有可用绝技", game.caption);
    Emulator.press(Emulator.FIVE);
    assertEquals(1, battle[23]);
    choose(2);
    summary();
    // Fleeing leaves the zone armed.
    assertEquals(0, game.activeEvent[1] & 1);
  }

  @Test
  public void defeatShowsItAndReloadsTheMapAtTheSpawn() {
    // With 1 life one enemy turn ends it: state 13 is reached, the queue empties and the player is
    // back at (80, 80) with life 0.
    game.life = 1;
    byte[] battle = enterBattle();
    choose(0);
    Emulator.press(Emulator.FIVE);
    Emulator.waitFor(() -> battle[23] == 13, 30000);
    Emulator.waitFor(() -> Emulator.top() == null, 5000);
    assertEquals(0, game.life);
    assertEquals(80, game.playerX);
    assertEquals(80, game.playerY);
  }

  @Test
  public void damageGrowsWithLevelAndGearAndFallsWithFoeLevel() {
    // Called directly at level 1: getDamage(0, 99) is 7 and attackBonus 20 lifts it to 8; ANIM_HIT
    // and ANIM_SKILL as second argument give 230 and 34.
    assertEquals(7, game.getDamage((short) 0, (short) 99));
    game.attackBonus = 20;
    assertEquals(8, game.getDamage((short) 0, (short) 99));
    game.attackBonus = 0;
    assertEquals(230, game.getDamage((short) 0, LvTaleCanvas.ANIM_HIT));
    assertEquals(34, game.getDamage((short) 0, LvTaleCanvas.ANIM_SKILL));
    assertEquals(17, game.getDamage((short) 2, LvTaleCanvas.ANIM_SKILL));
    // getEnemyDamage(2, 99) is 80, falls to 60 with defenseBonus 25, and to 40 at level 2 with no
    // bonus.
    assertEquals(80, game.getEnemyDamage((short) 2, (short) 99));
    game.defenseBonus = 25;
    assertEquals(60, game.getEnemyDamage((short) 2, (short) 99));
    game.defenseBonus = 0;
    game.level = 2;
    assertEquals(40, game.getEnemyDamage((short) 2, (short) 99));
    assertEquals(231, game.getDamage((short) 2, LvTaleCanvas.ANIM_HIT));
    assertEquals(100, game.getSkillCost(LvTaleCanvas.ANIM_HIT));
  }

  @Test
  public void gainExpLevelsUpAtTheThresholdAndLearnsTheSkillsOfTheNewLevel() {
    // From 0 exp, 48 stays at level 1 and one more point reaches the total of 49, which learns a
    // third skill, sets maxLife 120 and maxEnergy 110 and refills life.
    assertEquals("获得48点经验", game.gainExp((short) 48));
    assertEquals(1, game.level);
    assertEquals("获得1点经验。吕布升为11级，学会回天术", game.gainExp((short) 1));
    assertEquals(2, game.level);
    assertEquals(3, game.learnedCount);
    assertEquals(120, game.maxLife);
    assertEquals(110, game.maxEnergy);
    assertEquals(game.maxLife, game.life);
    // One level a call: 200 is the total for level 3, 4 would need more.
    assertEquals("获得1000点经验。吕布升为12级", game.gainExp((short) 1000));
    assertEquals(3, game.level);
  }

  @Test
  public void battlesOnMapsTwoFiveAndEightAwardTheirZonesPieceOnce() {
    // The event 6 record is completed twice on each of maps 2, 5, 8 and 0, always from clones, so
    // the record itself is left unchanged.
    byte[] battle = game.findEventById((byte) 6);
    game.activeEvent = game.eventList[2];
    for (int map : new int[] {2, 5, 8, 0}) {
      game.mapId = (short) map;
      game.items[32] = 0;
      game.puzzleCount = 0;
      for (int round = 0; round < 2; round++) {
        game.savedBs = battle.clone();
        byte[] won = battle.clone();
        // The clone is marked as won through bytes 8, 9 and 12 and bit 0 of byte 5.
        won[8] = -1;
        won[9] = -1;
        won[12] = 0;
        won[5] |= 1;
        game.cursorIndex = 0;
        game.expGained = 0;
        game.completeEvent(won);
        // On maps 2, 5 and 8 item 32 and puzzleCount are 1 after both rounds, so the second round
        // adds nothing; map 0 adds nothing, which is checked after the loop.
        if (map != 0) {
          assertEquals(1, game.items[32]);
          assertEquals(1, game.puzzleCount);
        }
      }
    }
    game.mapId = 0;
    assertEquals(0, game.items[32]);
    assertEquals(0, game.puzzleCount);
    // The map 0 summary in slot 197 contains no '碎片' entry.
    assertTrue(LvTaleCanvas.texts[197], LvTaleCanvas.texts[197].indexOf("碎片") == -1);
  }
}
