/*
 * Runs the game's map walking, scripted events and turn-based battles on a full-screen GameCanvas,
 * with paint acting as the game tick. A background thread requests a repaint about every 150 ms
 * while the canvas is shown. Each paint hands the last key to the topmost active event or to
 * player movement, then draws tiles, effects, the player and the event stack. Events are byte
 * arrays: byte 0 is an id, byte 2 the kind, byte 4 a parent drawn beneath, byte 5 flags (1
 * finished, 2 has effect, 8 done for good, 16 started, 32 remember when done). processEvent starts
 * an event, drawEvent advances it once per frame, handleKey applies keys and completeEvent applies
 * its result, while loadMap, loadMapData and loadStrings read the .pak resources and saveGame and
 * loadGame keep progress in a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class LvTaleCanvas extends GameCanvas implements Runnable {
  /**
   * Static Display that paint uses to switch to the menu screen; it must be assigned before the
   * menu soft key is pressed, or paint fails on it.
   */
  static Display display = null;
  /**
   * Set by the constructor to the last created canvas.
   */
  static LvTaleCanvas instance = null;
  short moveSpeed = 4;
  /**
   * Current map number: it selects the map record in /i.pak and filters objects, trigger zones and
   * effects by their map byte.
   */
  short mapId;
  
  /**
   * Map being left during a transition; loadMap and queueMapEvents pair it with mapId to pick the
   * spawn entry and the entry events.
   */
  short previousMapId;
  /**
   * Last pressed key. KEY_NUM0 is used as "no key", and handleKey treats it as handled without
   * doing anything.
   */
  int keyCode = Canvas.KEY_NUM0;
  /**
   * While a key is held this stays false, so paint keeps reusing keyCode each frame and movement
   * repeats; once released, paint clears keyCode after one more use, so a short tap still acts
   * once.
   */
  boolean keyReleased = true;
  /**
   * String table filled by loadStrings from /d.pak. Slots 197 and 198 and the first few slots are
   * overwritten at run time with built messages and item list lines.
   */
  static String[] texts = new String[200];
  /**
   * Sheet of 15 x 3 tiles of 16 pixels, cut into tileImages by loadTiles and then dropped; the low
   * seven bits of a tile byte index tileImages.
   */
  Image tileSheet;
  short tileSheetCols = 15;
  short tileSheetRows = 3;
  Image[] tileImages = new Image[tileSheetCols * tileSheetRows];
  Image npcImage;
  /**
   * Map pixel shown at the screen's top-left corner.
   */
  int cameraX;
  int cameraY;
  /**
   * Size of the loaded map window in tiles, bounds inclusive, so a window from tile 0 to tile 9 is
   * 10 tiles wide.
   */
  int mapRows;
  int mapCols;
  /** 地图格子尺寸（像素） */
  int tileWidth = 16;
  int tileHeight = 16;
  /**
   * Up to three tile layers in row-major order, mapCols bytes per row. In each byte, bit 7 mirrors
   * the tile and a low-seven-bit value of 127 means no tile.
   */
  byte[][] mapLayers = new byte[3][];
  /**
   * Which layer of /0.pak feeds each of the three slots; drawTiles skips a slot whose id is 255.
   */
  int[] layerIds = new int[3];
  /**
   * Spawn point in map pixels, taken from the spawn entry loadMap selected; changeMap moves the
   * player here.
   */
  int spawnX;
  int spawnY;
  /**
   * Map window bounds in pixels, each a tile number times 16; mapMaxX and mapMaxY are the left and
   * top edges of the last tile column and row.
   */
  int mapMinX;
  int mapMaxX;
  int mapMinY;
  int mapMaxY;
  /**
   * Pixels the camera keeps between the player's hit box and each screen edge.
   */
  short cameraMargin = 32;
  /**
   * Tiles are repainted only when this is set, so camera moves, map loads and key releases must
   * set it.
   */
  boolean redrawNeeded;
  short effectCount = 0;
  /**
   * Each effect is {image kind, frame, x, y, depth y, map}. Removed entries become null and are
   * not compacted, so effectCount only grows until loadMap resets it. It must stay under 50.
   */
  int[][] effects = new int[50][];
  /**
   * Text box width, set by the constructor to 30 * 16 / 4 = 120 pixels.
   */
  int boxWidth;
  /** 对话框设置 */
  static short boxHeight = 40;
  /**
   * Top of the text box; the constructor puts it 4 pixels above the 116-pixel line, at 116 - 40 -
   * 4 = 72.
   */
  int boxY;
  static short lineSpacing = 14;
  static short boxPadX = 2;
  static short textStartX = 34;
  static short boxPadY = 4;
  static int textColor = 0x00000000;
  int panelWidth;
  int panelHeight;
  static short panelX = 0;
  static short panelY = 0;
  static short choiceSpacing = 14;
  static short choiceIndent = 18;
  /**
   * The first choice row sits below two caption lines of the shared font plus 4 pixels.
   */
  static int choiceTop = TextCanvas.font.getHeight() * 2 + 4;
  /**
   * Panel fill includes an alpha byte of 0xd0.
   */
  static int panelColor = 0xd0ffffff;
  static int selectedColor = 0xff;
  static int normalColor = 0x00000000;
  static short hMarker = 2;
  static short mMarker = 6;
  /**
   * Rows from /e.pak of the form {from map, to map, event id...}; queueMapEvents queues the ids of
   * each row matching a transition.
   */
  byte[][] mapEntryEvents;
  /**
   * Event records of the current map, plus those whose map byte exceeds 15, expanded to 28 bytes
   * each by loadMapData; room for 80.
   */
  short objectCount = 0;
  byte[][] objectList = new byte[80][];
  /**
   * Active events, drawn from the top (highest index) down. messageCount is a high-water mark:
   * removed entries become null and enqueueMessage refills the first null or done slot.
   */
  short messageCount = 0;
  byte[][] messageQueue = new byte[40][];
  /** 已经触发过的事件的类型，触发过一次后就不再会被重新触发 */
  short knownCount = 0;
  byte[] knownTypes = new byte[200];
  /**
   * Trigger zones from /i.pak, {map, flags, col1, row1, col2, row2, count, ids...}; bit 0 of the
   * flags byte disables a zone until clearEventFlags runs.
   */
  byte[][] eventList = new byte[80][];
  short eventCount = 0;
  /**
   * Copy of bytes 7 to 27 of the battle record taken when a battle starts; completeEvent writes it
   * back afterwards and drops it.
   */
  byte[] savedBs;
  int panelLeft = 0;
  int enemyBaseX = tileWidth * 19 / 10;
  int hudRightInset = 55;
  /**
   * Battle layout in pixels for 16-pixel tiles: topMargin 4, headerHeight 30, slotSpacingX 8,
   * rowHeight 13, enemyBaseX 30.
   */
  int topMargin = tileHeight / 4;
  int headerHeight = tileHeight * 15 / 8;
  int slotSpacingX = tileWidth / 2;
  /** 战斗界面参数*/
  int rowHeight = tileHeight / 2 * 13 / 8;
  /**
   * Screen width taken once at construction; the battle layout fields below depend on it.
   */
  int screenWidth = getWidth();
  /**
   * Battle panel height: 116 - 8 - 8 = 100 pixels.
   */
  int bottomPanelHeight = 116 - 2 * topMargin - 8;
  int hudBaseY = topMargin + headerHeight + 48;
  /**
   * Player HUD x: 55 pixels in from the right edge plus slotSpacingX, so 129 on a 176-pixel
   * screen.
   */
  int hudBaseX = panelLeft + screenWidth - hudRightInset + slotSpacingX;
  /**
   * While true handleKey ignores every key, so timed events and battle animations cannot be
   * interrupted.
   */
  boolean waiting = false;
  /**
   * Frame counter shared by all timed event kinds and battle states; startWait, stopWait and each
   * battle state change reset it.
   */
  short waitCounter;
  /**
   * Bit 15 marks a gain to life, drawn yellow in state 11. Without it the gain is to energy, drawn
   * blue. The low 15 bits hold the amount, e.g. 0x80A0 shows "+160" in yellow.
   */
  short pendingAmount;
  /**
   * Selected row of a choice list, with 255 meaning cancelled. After a battle it also picks
   * completeEvent's ending: 0 win, 1 defeat, 2 flight.
   */
  short cursorIndex;
  /**
   * First choice row shown; kept so the cursor stays among the visibleChoices rows drawn.
   */
  short scrollTop;
  /**
   * Experience summed over the enemies beaten in the current battle; processEvent resets it when a
   * battle starts.
   */
  short expGained;
  /**
   * Enemy slot in the low four bits; after |= 0xf0 the value exceeds 15 and every live slot is
   * hit.
   */
  short targetIndex;
  /**
   * Battle menu choice 0 to 3: 0 plain attack, 1 skill list, 2 flight, 3 item list.
   */
  short actionIndex;
  /**
   * Skill chosen in battle, one of the ANIM_ ids or 99 for a plain attack; it selects the
   * animation in state 6, the damage formula and the energy cost.
   */
  short chosenAction;
  /**
   * Characters of the current text already consumed by readText.
   */
  int textOffset;
  /**
   * Shown at the top of a choice panel instead of a row caption when the list has no rows.
   */
  String caption;
  int captionPad = 17;
  /**
   * Area rectangles in tiles, four values each {min col, min row, max col, max row}; entry i
   * belongs to the i-th area name in drawAreaName.
   */
  int[] regionBounds;
  /**
   * Enemy slot whose turn it is during the enemies' phase.
   */
  int currentSlot;
  /**
   * Number of pieces (items 30 to 38) gathered by winning battles on maps 2, 5 and 8; reaching 9
   * triggers a reward.
   */
  short puzzleCount = 0;
  /**
   * Hit points per enemy slot of the current battle; empty slots stay 0.
   */
  short[] slotHp;
  /**
   * Random extra damage taken from the clock when an attack animation ends; both the damage shown
   * and the damage applied add it.
   */
  int damageBonus;
  /**
   * Trigger zone last entered; after a win completeEvent sets its disable bit and checks it
   * against the first zones to award pieces.
   */
  static byte[] activeEvent = null;
  /**
   * A text page is messageLines lines of charsPerLine characters, so 12 characters per page.
   */
  static short messageLines = 2;
  static short charsPerLine = 6;
  static short visibleChoices = 3;
  static short actionCount = 4;
  /**
   * Player sheet, loaded once by initNewGame; each frame is playerW pixels wide.
   */
  static Image playerImage = null;
  /**
   * Text id of each item's name, indexed by item number.
   */
  static int[] itemTextIds;
  boolean canSlide = true;
  /**
   * Toggled by keys 9 and 7 in paint.
   */
  boolean showMinimap = false;
  String playerName = "吕布";
  int maxLife;
  int life;
  int maxEnergy;
  int energy;
  int level;
  int totalExp;
  int gold;
  /**
   * Count held of each item id. useItem treats ids 0 to 5 as consumables and equips ids from 6 up,
   * six ids per slot; ids 30 to 38 are the pieces counted by puzzleCount.
   */
  short[] items = new short[50];
  /**
   * Item equipped in each of the four slots, or 255 for none; useItem puts item s in slot (s - 6)
   * / 6.
   */
  int[] equipSlots = {
      6,12,255,255
  };
  int learnedCount;
  /**
   * Percent added to plain attack damage; defenseBonus is the percent taken off enemy damage.
   */
  int attackBonus;
  int defenseBonus;
  /**
   * Skill ids, which double as the animation selector in battle state 6 and as keys for cost and
   * damage formulas.
   */
  static short ANIM_HIT = 0;
  static short ANIM_SKILL = 1;
  static short ANIM_HEAL = 2;
  static short ANIM_MAGIC = 3;
  static short ANIM_BIG = 4;
  /**
   * Text id of each skill's name; skillLevels gives the level at which each skill is learned in
   * gainExp.
   */
  static int[] skillIds;
  short[] learnedSkills = new short[10];
  int[] skillLevels;
  /**
   * Top-left of the player sprite in map pixels.
   */
  int playerX;
  int playerY;
  /**
   * Facing: 0 up, 1 down, 2 left, 3 right; with walkFrame it picks the sheet frame facing * 2 +
   * walkFrame.
   */
  int facing;
  int stepSize = tileWidth / 2;
  int walkFrame;
  /**
   * Player frame 27 x 45 pixels; the hit box (offset 2, 10, size 23 x 38) drives camera scrolling
   * and map bounds, the feet box (offset 3, 30, size 21 x 13) drives walkability and triggers.
   */
  int playerW = tileWidth * 27 / 16;
  int playerH = tileHeight * 45 / 16;
  int hitOffsetX = 2;
  int hitOffsetY = 10;
  int hitW = tileWidth * 23 / 16;
  int hitH = tileHeight * 38 / 16;
  int feetOffsetX = 3;
  int feetOffsetY = tileHeight * 30 / 16;
  int feetW = tileWidth * 21 / 16;
  int feetH = tileHeight * 13 / 16;
  /**
   * Up to this many pixels (10) tryMove shifts sideways to slide around a corner.
   */
  int slideStep = tileWidth * 10 / 16;
  /**
   * Steps since trigger zones were last re-enabled; handleMoveKey re-enables them every 20 steps.
   */
  int stepCount;
  /**
   * Set by showNotify and cleared by hideNotify; run only repaints while it is true.
   */
  boolean running = false;
  Thread gameThread = null;
  int[] enemyImageIds;
  int[] enemyLevels;
  String enemyName;
  int[] enemyNameIds;
/**
 * Starts the frame thread right away; it repaints nothing until showNotify sets running, so
 * strings, tiles and a map can be loaded first.
 */
LvTaleCanvas()
{
  super(false);
  setFullScreenMode(true);
  instance = this;
  // 30 * 16 / 4 = 120 pixels; the panel below is 8 * 16 - 1 = 127 wide.
  boxWidth = 30 * tileWidth / 4;
  boxY = 116 - boxHeight - 4;
  panelWidth = 8 * tileWidth - 1;
  panelHeight = 115;
  gameThread = new Thread(this);
  gameThread.start();
}
  /**
   * Frame loop: yields until 150 ms have passed, giving roughly 6 to 7 frames per second, and asks
   * for a repaint only while the canvas is shown.
   */
  public final void run()
{
  while (true)
  {
    long startMillis = System.currentTimeMillis();
    long frameMillis = 15 * 10L;
    while (System.currentTimeMillis() - startMillis < frameMillis)
    {
      Thread.yield();
    }
    if (running)
    {
      repaint();
    }
  }
} 
  /**
   * Draws white copies one pixel left, right, above and below, then the black text on top; the
   * graphics colour is left black.
   */
  public static final void drawOutlinedText(Graphics graphics, String text, int x, int y)
{
  graphics.setColor(0xFFFFFF);
  graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
  graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
  graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
  graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
  graphics.setColor(0);
  graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
 } 
  /**
   * While any live event is queued the key goes to dispatchKey and false tells paint to skip the
   * map keys. Otherwise the key moves the player, and false then means a trigger zone fired on
   * this step.
   */
  public final boolean isKeyActive(int key)
{
  if (hasPendingMessage())
  {
    if (dispatchKey(key))
    {
      redrawNeeded = true;
    }
    return false;
  }
  if ((handleMoveKey(key) & 2) != 0)
  {
    return true;
  }
  return false;
}
  /**
   * Only records the key; the next paint acts on it.
   */
  public final void keyPressed(int key)
{
  keyCode = key;
  keyReleased = false;
} 
  /**
   * keyCode is left alone so the next paint can still act on a short tap before clearing it.
   */
  public final void keyReleased(int key)
{
  redrawNeeded = true;
  keyReleased = true;
} 
  public final void hideNotify()
{
  running = false;
} 
  /**
   * Clears any stale key, forces a full tile redraw and paints at once before the frame thread
   * takes over.
   */
  protected final void showNotify()
{
  keyCode = Canvas.KEY_NUM0;
  running = true;
  redrawNeeded = true;
  repaint();
  serviceRepaints();
} 

  /**
   * One game tick: routes the key through isKeyActive, then handles the minimap, status screen and
   * menu keys, and draws the scene.
   */
  public final void paint(Graphics graphics)
{
  int key = keyCode;
  // Classifies the key as a soft key kind, used below for the status screen and the menu.
  int action = LvTale.softKeyKind(key);
  if (!isKeyActive(key))
  {
    // The key was used by an event or a trigger zone, so it is cleared to act only once.
    keyCode = Canvas.KEY_NUM0;
    drawScene(graphics);
    return;
  }  
  if (key == Canvas.KEY_NUM9)
  {
    showMinimap = true;
  }
  if (key == Canvas.KEY_NUM7)
  {
    showMinimap = false;
  }
  // Opens the status screen: a kind 11 event with id -5, five rows in byte 7 and its cursor (byte
  // 23) on row 0.
  if (action == LvTale.KEY_ARROW)
  {
    byte[] bs = new byte[28];
    setEventHeader(bs, (byte)-5, (byte)0, (byte)11);
    bs[7] = 5;
    bs[23] = 0;
    enqueueMessage(bs);
    // processEvent returns true when the event is already over, and then it is taken off the
    // queue.
    if (processEvent(bs))
    {
      removeMessage(bs);
    }
    keyCode = Canvas.KEY_NUM0;
  }  
  // Soft key kind 2 opens the menu screen; nothing is drawn on this canvas in that case.
  if (action == 2)
  {
    MenuCanvas menu = new MenuCanvas();
    menu.parent = this;
    menu.updateItems();
    display.setCurrent(menu);
    return;
  }
  if (keyReleased)
  {
    keyCode = Canvas.KEY_NUM0;
  }  
  drawScene(graphics);
} 
  
  /**
   * The map layer is skipped when the topmost live event is a choice list (8) or the status screen
   * (11), since both cover the screen; the event stack is drawn either way.
   */
  public final void drawScene(Graphics graphics)
{
	boolean drawOk = true;
  if (messageCount > 0)
  {
    int idx;
	  // Scans down from the top of the queue past null and done entries to the event that is
	  // showing.
	  for (idx = messageCount - 1; idx >= 0 && (( (messageQueue[idx] == null) || ((messageQueue[idx][5] & 8) != 0) ) ); idx--)
     ;
	  if ( idx < 0) drawOk = true;
	  else
	  {
      byte kind = messageQueue[idx][2];
		  if (kind == 8 || kind == 11 ) drawOk = false;	
	  }
  }
  if (drawOk)
  {
    refreshTiles(graphics);
    // Effects are split at the player's feet line: those whose depth is at or above it are drawn
    // first, behind the player, and deeper ones after, in front.
    drawEffects(graphics, playerY  + feetOffsetY + feetH, false);
    drawPlayer(graphics);
    drawEffects(graphics, playerY  + feetOffsetY + feetH, true);      
  }  
  drawEvents(graphics);
  if (drawOk)
  {
    drawMinimap(graphics);
    drawAreaName(graphics);
  }
} 

  /**
   * areaX and areaY are relative to the map's top-left, so the tile range is the area divided by
   * tile size. For areaX 40 and areaW 176 with 16-pixel tiles, columns 2 to (40 + 175) / 16 = 13
   * are drawn.
   */
  protected final void drawLayer(Graphics graphics, int layer, int tileW, int tileH, int areaX, int areaY, int areaW, int areaH)
{
  int startCol = areaX / tileW;
  int endCol = (areaX + areaW - 1) / tileW;
  int startRow = areaY / tileH;
  int endRow = (areaY + areaH - 1) / tileH;
  // During a battle the tiles whose row lies inside the battle panel band are skipped, since the
  // panel is painted over them.
  byte[] bs = topVisibleMessage();
  for (int row = startRow; row <= endRow; row++)
  {
    for (int col = startCol; col <= endCol; col++)
    {
      byte tile = mapLayers[layer][row * mapCols + col];
      // Empty cells are filled black on the base layer and left clear on the upper layers.
      if (127 == (tile & 127))
      {
        if (layer == 0)
        {
          // Map pixel minus the camera offset from the map's top-left gives the screen position.
          int px = tileW * col - (cameraX - mapMinX);
          int py = tileH * row - (cameraY - mapMinY);
          graphics.setColor(0);
          graphics.fillRect(px, py, tileW, tileH);
        }        
      }
      else
      {
        int px = tileW * col - (cameraX - mapMinX);
        int py = tileH * row - (cameraY - mapMinY);
        if (bs != null && bs[2] == 3 && py >= topMargin + tileH && py <= topMargin + bottomPanelHeight - tileH)
        {
          continue;
        }  
        Image image = tileImages[tile & 127];
        if (null != image)
        {
          // Bit 7 of the tile byte draws the tile mirrored.
          if ((tile & 128) >> 7 != 0)
          {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, px, py, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            graphics.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }
} 
  
  /**
   * Kinds 127 and -8 are tiles, -5 is the player sheet, -4 and -9 the NPC sheet, -6 and -10 the
   * sprite image (reloaded only when index changes). Anything else gives null.
   */
  public final Image getTileImage(int kind, int index)
{
  if ((kind != 127 && kind != -8))
  {
    if ((kind == -5))
    {
      return playerImage;
    }  
    if ((kind == -6 || kind == -10))
    {
      if (LvTale.spriteImage == null || LvTale.spriteId != index)
      {
        LvTale.loadSprite(index);
      }      
      return LvTale.spriteImage;
    }
    if ((kind == -4 || kind == -9))
    {
      return npcImage;
    }
    return (null);
  }
  return (tileImages[index & 127]);
 } 
  /**
   * Player sheet frames lie side by side playerW pixels apart, so the image is shifted left to
   * bring frame % 8 under the clip; frame 7 gives -7 * 27 = -189.
   */
  public final int getEffectOffsetX(int kind, int frame)
{
   if ((kind == -5))
  {
    return -(frame % 8) * playerW;
  }
  return (0);
} 
  
  /**
   * No kind uses a vertical frame offset.
   */
  public final int getEffectOffsetY(int kind, int frame)
{
  return 0;
} 
  
  /**
   * Starts map 0 as if arriving from map 255, so loadMap picks the spawn entry 255 to 0 and
   * queueMapEvents queues that row's events.
   */
  public final void resetCamera()
{
  int noMap = 0xff;
  mapId = 0;
  changeMap(noMap, mapId, true);
  queueMapEvents(noMap, mapId);
} 
  /**
   * Reads /e.pak: the map entry event rows, then compact object records expanded into 28-byte
   * arrays. Any read failure is swallowed and leaves whatever was read so far.
   */
  protected final void loadMapData()
{
  try
  {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/e.pak"));
    // The first byte of the pack is skipped.
    stream.read();
    int entryCount = stream.read();
    mapEntryEvents = new byte[entryCount][];
    for (int i = 0; i < entryCount; i++)
    {
      int len = stream.read();
      mapEntryEvents[i] = new byte[len];
      stream.readFully(mapEntryEvents[i], 0, len);
    }
    int objTotal = stream.read();
    objectCount = 0;
    for (int i = 0; i < objTotal; i++)
    {
      // Record layout: 0 id, 1 map, 2 kind, 3 event to mark done when this one ends, 4 parent, 5
      // flags, 6 effect image byte, 25 and 26 effect row and column, 7 to 24 kind data (23 is the
      // battle state).
      byte[] bs = new byte[28];
      bs[0] = (byte)stream.read();
      bs[1] = (byte)stream.read();
      bs[2] = (byte)stream.read();
      bs[5] = (byte)stream.read();
      // Flag 2 means the record owns a map effect, so its image byte and tile position follow.
      if ((bs[5] & 2) != 0)
      {
        bs[6] = (byte)stream.read();
        bs[25] = (byte)stream.read();
        bs[26] = (byte)stream.read();
      }
      bs[3] = -1;
      // Record 95 gets linked event 90, which completeEvent marks done when record 95's text ends.
      if (bs[0] == 95)
      {
        bs[3] = 90;
      }
      bs[4] = -1;
      // Battle: byte 7 enemy count with enemy ids from byte 8, byte 11 gold, byte 12 drop count
      // with item and amount pairs from byte 13.
      if (bs[2] == 3)
      {
        bs[7] = (byte)stream.read();
        for (int j = 0; j < bs[7]; j++)
        {
          bs[7 + j + 1] = (byte)stream.read();
        }
        bs[11] = (byte)stream.read();
        bs[12] = (byte)stream.read();
        for (int j = 0; j < bs[12]; j++)
        {
          bs[12 + j * 2 + 1] = (byte)stream.read();
          bs[12 + j * 2 + 2] = (byte)stream.read();
        }  
      }  
      if (bs[2] == 12)
      {
      }
      // Text: one text id at byte 14 (count 1 in byte 13), portrait kind and index in bytes 11 and
      // 12; byte 7 is the index resetCursor rewinds to.
      if (bs[2] == 2)
      {
        bs[13] = 1;
        for (int j = 0; j < bs[13]; j++)
        {
          bs[13 + j + 1] = (byte)stream.read();
        }
        bs[7] = 0;
        bs[11] = (byte)stream.read();
        bs[12] = (byte)stream.read();
      }
      // Map change: byte 7 target map, byte 8 transition style.
      if (bs[2] == 4)
      {
        bs[7] = (byte)stream.read();
        bs[8] = (byte)stream.read();
      }
      // Item gain: byte 7 pair count, then item and amount pairs; item 99 stands for gold.
      if (bs[2] == 5)
      {
        bs[7] = (byte)stream.read();
        for (int j = 0; j < bs[7]; j++)
        {  
          bs[7 + j * 2 + 1] = (byte)stream.read();
          bs[7 + j * 2 + 2] = (byte)stream.read();
        }
      }
      // Kinds 17, 13 and 16 carry one parameter and kind 14 three, read into bytes 7 to 9.
      if (bs[2] == 17)
      {
        bs[7] = (byte)stream.read();
      }
      if (bs[2] == 13)
      {
        bs[7] = (byte)stream.read();
      }
      if (bs[2] == 14)
      {
        bs[7] = (byte)stream.read();
        bs[8] = (byte)stream.read();
        bs[9] = (byte)stream.read();
      }
      if (bs[2] == 16)
      {
        bs[7] = (byte)stream.read();
      }
      // Map bytes above 15 keep the record on every map.
      if (bs[1] == mapId || bs[1] > 15)
      {
        objectList[objectCount++] = bs;
      }  
    }
    stream.close();
  }
  catch (Exception ignored) { }
  // Records whose id is in knownTypes get the done flag again, so events finished before a map
  // change or a load never re-trigger.
  for (int i = 0; i < objectCount; i++)
  {
    for (int j = 0; j < knownCount; j++)
    {
      if ((knownTypes[j] & 255) == (objectList[i][0] & 255))
      {
        objectList[i][5] |= 8;
        break;
      }  
    }
  }
  System.gc();
} 
  /**
   * When the text index in byte 8 has reached the text count in byte 13, it wraps back to the
   * start index in byte 7.
   */
  public final void resetCursor(byte[] bs)
{
  if (bs[13] > 0)
  {
    if (bs[8] >= bs[13])
    {
      bs[8] = bs[7];
    }
  }
  return;
} 
  
  /**
   * The text id is byte 14 plus the index in byte 8. Returns the next count characters after
   * textOffset, fewer at the end, or null once used up; a 10-character text read 6 at a time
   * yields characters 0-5, then 6-9, then null.
   */
  protected final String readText(byte[] bs, int count)
{
  int index = bs[14 + bs[8]] & 255;
  if ((texts[index].length() == textOffset))
  {
    return (null);
  }  
  if (count > texts[index].length() - textOffset)
  {
    count = texts[index].length() - textOffset;
  }  
  textOffset += count;
  return (texts[index].substring(textOffset - count, textOffset));
} 
  /**
   * True once readText has consumed the whole current text.
   */
  protected final boolean isTextFinished(byte[] bs)
{
  return (texts[bs[14 + bs[8]] & 255].length() == textOffset);
} 
  
  /**
   * Passes the key to the topmost live event, then frees every slot whose event has the finished
   * flag. isKeyActive only calls this after hasPendingMessage found a live entry, so the scan
   * stops on one.
   */
  public final boolean dispatchKey(int key)
{
  if (messageCount <= 0)
  {
    return false;
  }
  short idx = messageCount;
  byte bs[];
  do
  {
    bs = messageQueue[idx - 1];
    idx--;
  }
  while ((bs == null || (bs[5] & 8) != 0) && idx > 0);
  // An event whose id is 255 takes no keys.
  if ((bs == null || (bs[0] & 255) == 255))
  {
    return false;
  }  
  boolean handled = handleKey(bs, key);
  for (int i = 0; i < messageCount; i++)
  {  
    if (messageQueue[i] != null && (messageQueue[i][5] & 1) != 0)
    {
      messageQueue[i] = null;
    }
  }
  return handled;
} 
  
  /**
   * Forgets every remembered event and empties the queue without clearing its slots.
   */
  public final void clearMessages()
{
  knownCount = 0;
  messageCount = 0;
} 
  
  /**
   * True if any queued entry is neither null nor done.
   */
  public final boolean hasPendingMessage()
{
  if (messageCount <= 0)
  {
    return false;
  }
  for (int i = 0; i < messageCount; i++)
  {  
    if (messageQueue[i] != null && (messageQueue[i][5] & 8) == 0)
    {
      return true;
    }  
  }
  return false;
} 
  
  /**
   * Probes one point: the middle of the box edge in the facing direction, converted to a tile and
   * tested against every zone of the current map. Facing right with x 100, w 21, y 130, h 13
   * probes pixel (121, 136), tile (7, 8).
   */
  public final boolean triggerObjects(int dir, int x, int y, int w, int h)
{
  int cx = 0;
  int cy = 0;
  if (dir == 0)
  {
    cx = x + w / 2;
    cy = y;
  }
  else if (dir == 1)
  {
    cx = x + w / 2;
    cy = y + h;
  }
  else if (dir == 2)
  {
    cx = x;
    cy = y + h / 2;
  }
  else if (dir == 3)
  {
    cx = x + w;
    cy = y + h / 2;
  }
  for (short s = 0; s < eventCount; s++)
  {  
    if (eventList[s][0] == mapId && hitTestEvent(eventList[s], (short)(cx / tileWidth), (short)(cy / tileHeight)))
    {
      return true;
    }  
  }
  return false;
} 
   
  /** 根据事件ID，在对象队列中查找事件 */
  public final byte[] findEventById(byte id)
{
  // -1 means no link; the queue is searched before the object list so built events with negative
  // ids are found too.
  if (id == -1)
  {
    return null;
  }  
  for (int i = 0; i < messageCount; i++)
  {
    if (messageQueue[i] != null && messageQueue[i][0] == id)
    {
      return messageQueue[i];
    }  
  }
  for (int i = 0; i < objectCount; i++)
  {
    if (objectList[i] != null && objectList[i][0] == id)
    {
      return objectList[i];
    }  
  }
  return (null);
} 
  
  /**
   * Draws the topmost live event, starting it first if not yet started. When drawEvent reports it
   * finished this frame, the method recurses to draw the next entry below in the same frame; a
   * battle never recurses.
   */
  public final void drawEvents(Graphics graphics)
{
  if (messageCount <= 0)
  {
    return;
  }  
  short idx = messageCount;
  byte bs[];
  do
  {
    bs = messageQueue[idx - 1];
    idx--;
  }
  while ((bs == null || (bs[5] & 8) != 0) && idx > 0);
  if ((bs == null || (bs[5] & 8) != 0))
  {
    return;
  }  
  if ((bs[5] & 16) == 0)
  {
    processEvent(bs);
  }  
  boolean drew = drawEvent(graphics, bs);
  // An unfinished event with id 193 is moved from its slot into slot 0, the bottom of the stack,
  // so later entries draw above it.
  if ((bs[0] & 255) == 193 && (bs[5] & 1) == 0)
  {
    messageQueue[idx] = null;
    messageQueue[0] = bs;
  }  
  byte kind = bs[2];
  // Frees every slot whose event finished during this draw.
  for (int i = 0; i < messageCount; i++)
  {   
    byte[] other = messageQueue[i];
    if (other != null && (other[5] & 1) != 0)
    {
      messageQueue[i] = null;
    }  
  }
  if (drew && kind != 3)
  {
    drawEvents(graphics);
  }  
} 
  
  /**
   * Places the map effects of every object not yet done; applyEffects ignores records without an
   * effect or from another map.
   */
  public final void triggerEvents()
{
  for (int i = 0; i < objectCount; i++)
  {
    byte[] bs = objectList[i];
    if ((bs[5] & 8) == 0)
    {
      applyEffects(bs, true);
    }  
  }
} 
  
  /**
   * Returns false only when a key means nothing to the current event or state. While waiting, or
   * for KEY_NUM0, keys are ignored and true is returned.
   */
  public final boolean handleKey(byte[] bs, int key)
{
  if (!waiting && key != Canvas.KEY_NUM0)
  {
    int gameAction = getGameAction(key);
    int softKey = LvTale.keyKind(key);
    // Any key turns the text page; when the text is used up the event is marked finished and
    // completeEvent ends it, otherwise completeEvent moves to the next page.
    if (bs[2] == 2)
    {
      if (isTextFinished(bs))
      {
        resetCursor(bs);
        bs[5] |= 1;
      }
      completeEvent(bs);
    }
    else if (bs[2] == 11)
    {
      if (softKey == LvTale.KEY_OK)
      {
        // OK on row r lists the held items with ids ((r + 1) % 5) * 6 to that plus 5: row 0 gives
        // 6 to 11, row 3 gives 24 to 29, row 4 gives 0 to 5 and then 30 to 40. Each list line is
        // built into texts[slot] and paired with its item id.
        byte[] itemBs = new byte[56];
        caption = "没有可用物品";
        setEventHeader(itemBs, (byte)-3, (byte)0, (byte)8);
        byte first = (byte)((bs[23] + 1) % 5 * 6);
        byte last = (byte)(first + 6);
        byte slot = 0;
        for (byte k = first; k < last; k++)
        {
          if (items[k] > 0)
          {
            texts[slot] = new StringBuffer().append(texts[itemTextIds[k]]).append("：").append(items[k]).append(" 个").toString();
            itemBs[7 + slot * 2 + 1] = slot;
            itemBs[7 + slot * 2 + 2] = k;
            slot++;
          }
        }
        if (bs[23] == 4)
        {
          int from = 30;
          int to = 41;
          for (byte k = (byte)from; k < to; k++)
          {
            if (items[k] > 0)
            {
              texts[slot] = new StringBuffer().append(texts[itemTextIds[k]]).append("：").append(items[k]).append(" 个").toString();
              itemBs[7 + slot * 2 + 1] = slot;
              itemBs[7 + slot * 2 + 2] = k;
              slot++;
            }
          }
        }         
        itemBs[7] = slot;
        // The list's parent is the status screen, so it is drawn over it and applyChoice gets the
        // chosen item.
        itemBs[4] = bs[0];
        enqueueMessage(itemBs);
        if (processEvent(itemBs))
        {
          removeMessage(itemBs);
        }
      }
      else if (softKey == LvTale.KEY_CANCEL)
      {
        // Cancel sets the row to -1 and marks the screen finished.
        bs[23] = -1;
        bs[5] |= 1;
      }
      else if (Canvas.UP == gameAction)
      {
        bs[23]--;
        if (bs[23] < 0)
        {
          bs[23] = (byte)(bs[7] - 1);
        }
      }
      else
      {
        if (Canvas.DOWN != gameAction)
        {
          return false;
        }
        bs[23]++;
        if (bs[23] > bs[7] - 1)
        {
          bs[23] = 0;
        }
      }
      completeEvent(bs);
    }
    else if (bs[2] == 8)
    {
      if (softKey == LvTale.KEY_OK)
      {
        bs[5] |= 1;
      }
      else if (softKey == LvTale.KEY_CANCEL)
      {
        cursorIndex = 255;
        bs[5] |= 1;
      }  
      else if (Canvas.UP == gameAction)
      {
        cursorIndex--;
        if (cursorIndex < scrollTop)
        {  
          if (cursorIndex < 0)
          {
            cursorIndex = (short)(bs[7] - 1);
            if (bs[7] >= visibleChoices)
            {
              scrollTop = (short)(cursorIndex + 1 - visibleChoices);
            }
            else
            {
              scrollTop = 0;
            }
          }  
          else
          {
            scrollTop = cursorIndex;
          }
        }  
      }
      else
      {
        if (Canvas.DOWN != gameAction)
        {
          return false;		
        }  
        cursorIndex++;
        if (cursorIndex > bs[7] - 1)
        {
          cursorIndex = 0;
          scrollTop = 0;
        }
        else
        {
          if (cursorIndex >= scrollTop + visibleChoices)
          {
            if (bs[7] >= visibleChoices)
            {
              scrollTop = (short)(cursorIndex + 1 - visibleChoices);
            }
            else
            {
              scrollTop = 0;
            }
          }	
        }  
      }
      redrawNeeded = true;
      completeEvent(bs);
    }
    else
    {
      if (bs[2] != 3)
      {
        return false;
      }        
      if (softKey == LvTale.KEY_CANCEL)
      {
        // Cancel from target choice, the skill list or the item list returns to the menu.
        if (bs[23] == 3 || bs[23] == 12 || bs[23] == 7)
        {
          bs[23] = 1;
        }  
      }
      else
      {
        if (softKey == LvTale.KEY_OK)
        {
          if (bs[23] == 1)
          {
            if (actionIndex == 1)
            {
              bs[23] = 7;
              // Lists only learned skills whose cost fits the current energy, as text id and skill
              // id pairs; the caption shows when none fits.
              byte[] skillBs = new byte[6 + 2 * learnedCount + 10];
              setEventHeader(skillBs, (byte)-5, (byte)0, (byte)8);
              caption = "没有可用绝技";
              skillBs[7] = (byte)learnedCount;
              byte usable = 0;
              for (short s = 0; s < learnedCount; s++)
              {
                if (getSkillCost(learnedSkills[s]) <= energy)
                {
                  skillBs[7 + usable * 2 + 1] = (byte)skillIds[learnedSkills[s]];
                  skillBs[7 + usable * 2 + 2] = (byte)learnedSkills[s];
                  usable++;
                }  
              }
              skillBs[7] = usable;
              skillBs[4] = bs[0];
              enqueueMessage(skillBs);
              if (processEvent(skillBs))
              {
                removeMessage(skillBs);
              }
              return true;
            }  
            // Plain attack (99): with more than one enemy alive the player picks a target,
            // otherwise the last live slot is hit at once.
            if (actionIndex == 0)
            {
              chosenAction = 99;
              short last = 0;
              short count = 0;
              for (short s2 = 0; s2 < bs[7]; s2++)
              {
                if (bs[7 + s2 + 1] != -1)
                {
                  last = s2;
                  count++;
                }
              }
              if (count > 1)
              {
                // Clears the hit-all bits so target choice starts on a single slot.
                targetIndex &= 15;
                bs[23] = 3;
                return true;
              }  
              targetIndex = last;
              bs[23] = 6;
              startWait();
              return true;
            }  
            // Flight: cursorIndex 2 makes completeEvent show the flight message and restore the
            // battle record.
            if (actionIndex == 2)
            {
              bs[5] |= 1;
              cursorIndex = 2;
              return completeEvent(bs);
            }  
            // Only consumables 0 to 5 are offered in battle.
            if (actionIndex == 3)
            {
              bs[23] = 12;
              byte[] itemBs = new byte[56];
              setEventHeader(itemBs, (byte)-5, (byte)0, (byte)8);
              caption = "没有可用物品";
              byte slot = 0;
              for (byte k = 0; k < 6; k++)
              {
                if (items[k] > 0)
                {
                  texts[slot] = new StringBuffer().append(texts[itemTextIds[k]]).append("：").append(items[k]).append(" 个").toString();
                  itemBs[7 + slot * 2 + 1] = slot;
                  itemBs[7 + slot * 2 + 2] = k;
                  slot++;
                }
              }
              itemBs[7] = slot;
              itemBs[4] = bs[0];
              enqueueMessage(itemBs);
              if (processEvent(itemBs))
              {
                removeMessage(itemBs);
              }
              return true;
            }
            bs[5] |= 1;
          }
          else if (bs[23] == 3)
          {
            // Confirming a target pays the skill's energy cost here, since applyChoice leaves it
            // unpaid when it asks for a target; a plain attack costs nothing.
            if (chosenAction != 99)
            {  
              energy -= getSkillCost(chosenAction);
            }
            bs[23] = 6;
            startWait();
          }
          return true;		
        }
        if (bs[23] == 1)
        {
          // Up or Right steps the menu back, Down or Left forward, wrapping over the four actions.
          if (Canvas.UP == gameAction || Canvas.RIGHT == gameAction)
          {
            actionIndex--;
            if (actionIndex < 0)
            {
              actionIndex = (short)(actionCount - 1);
            }
          }
          else if (Canvas.DOWN == gameAction || Canvas.LEFT == gameAction)
          {
            actionIndex++;
            if (actionIndex >= actionCount)
            {
              actionIndex = 0;
            }
          }
        }
        else
        {
          if (bs[23] != 3)
          {
            return false;
          }
          // Moving the target skips slots marked -1 (defeated or empty).
          if (Canvas.UP == gameAction)
          {
            do
            {
              targetIndex--;
              if (targetIndex < 0)
              {
                targetIndex = (short)(bs[7] - 1);
              }
            } while (bs[8 + targetIndex] == -1);
          }
          else if (Canvas.DOWN == gameAction)
          {
            do
            {
              targetIndex++;
              if (targetIndex >= bs[7])
              {
                targetIndex = 0;
              }
            } while (bs[8 + targetIndex] == -1);
          }
        }  
      }
      completeEvent(bs);
    }
    return true;
  }
  return true;
} 
  
  /**
   * Zone tiles are inclusive; a zone with bit 0 of its flags set is disabled. Each linked target
   * not yet done is queued and started, except map changes, which drawEvents starts later. Returns
   * true if any target was queued.
   */
  public final boolean hitTestEvent(byte[] ev, short px, short py)
{
  short i;
  byte[] target;
  boolean hit = false;
  if (ev[2] <= px && ev[3] <= py && ev[4] >= px && ev[5] >= py && (ev[1] & 1) == 0 )
  {
	
    activeEvent = ev;
	// On map 2, entering the zone at tiles 33-34 and 39-40 with all nine pieces swaps in a built
	// zone with five fixed targets, restores life and energy, and discards the pieces.
	if (mapId == 2 && (ev[2] == 33 || ev[2] == 34) && (ev[3] == 40 || ev[3] == 39) && puzzleCount == 9)
	{
	    ev =  new byte[20];
	    activeEvent = ev;
		  ev[6] = 5; 
		  ev[7] = 42;
		  ev[8] = 89;
		  ev[9] = -76;
		  ev[10] = -66;
		  ev[11] = 88;
      puzzleCount = 0;
      life = maxLife;
      energy = maxEnergy;
	    for (int i1 = 0; i1 < 9; i1++)
	   {
		     items[30 + i1] = 0;
	   }
	}	 
    for (i = 0; i < ev[6]; i++)
    {
      target = findEventById(ev[6 + i + 1]);
      if (target != null && (target[5] & 8) == 0)
      {
        hit = true;
        enqueueMessage(target);
        if (target[2] != 4 && processEvent(target))
        {
          removeMessage(target);
        }  
      }
    }
   
  }
  return hit;
} 
  
  protected final void startWait()
{
  waitCounter = 0;
  waiting = true;
} 
  
  protected final void stopWait()
{
  waitCounter = 0;
  waiting = false;
} 

  
  /**
   * Sets the started flag and clears finished. Returns true when the event is over at once (the
   * caller then removes it), false while it still runs; kinds 4, 13, 16 and 17 start waiting and
   * return false.
   */
  protected final boolean processEvent(byte[] bs)
{
  bs[5] |= 16;
  bs[5] &= -2;
  if (bs[2] == 2)    // 文字框
  {
    // Text restarts at index 0, page 0; completeEvent then raises the page to 1, which drawEvent
    // reads as the first page.
    bs[8] = 0;
    bs[10] = 0;
    textOffset = 0;
    return (completeEvent(bs));

  }
  if (bs[2] == 13)
  {
    stepSize = tileWidth / 2;
  }  
  if (!(bs[2] == 4 || bs[2] == 13 || bs[2] == 17 || bs[2] == 16))
  {
    if (bs[2] == 14)
    {
      // Script 1 moves effect 4 to x 560 (tile 35), so this map's effects must include at least
      // five entries.
      if (bs[9] == 1)
      {
        effects[4][2] = 35 * 16;
        bs[5] |= 1;
        if ((bs[5] & 32) != 0)
        {
          markEventDone(bs);
        }  
      }
      if (bs[9] == 3)
      {
        // Script 3 adds three sprite effects stacked 16 pixels apart below the camera's top, with
        // x offsets 0, 0 and 8, each 32 pixels of depth below its top.
        int[] offsets =  {
            0,0,8
        };
        for (int i = 0; i < 3; i++)
        {
          effects[effectCount] = new int[6];
          effects[effectCount][0] = -6;
          effects[effectCount][1] = 23;
          effects[effectCount][2] = cameraX + offsets[i];
          effects[effectCount][3] = cameraY + tileHeight * 2 + i * 16;
          effects[effectCount][4] = cameraY + tileHeight * 2 + i * 16 + 2 * 16;
          effects[effectCount][5] = mapId;
          effectCount++;
        }
        bs[5] |= 1;
        if ((bs[5] & 32) != 0)
        {
          markEventDone(bs);
        }  
      }
    }  
    if (bs[2] == 3)     // 进入战斗
    {
      // The name shown is that of the last live enemy slot.
      for (int i = 0; i < bs[7]; i++)
      {
        if (bs[7 + i + 1] != -1)
        {
          enemyName = texts[enemyNameIds[bs[7 + i + 1]]];
        }  
      }
      // Battles 21 and 30, and any battle on maps 4 or 3, queue fixed follow-up events with this
      // battle as parent so they draw over it.
      if (bs[0] == 21)
      {
        byte[] first = findEventById((byte)94);
        first[4] = 21;
        enqueueMessage(first);
        byte[] second = findEventById((byte)93);
        second[4] = 21;
        enqueueMessage(second);
      }
      else if (bs[0] == 30)
      {
        byte[] first = findEventById((byte)-119);
        first[4] = 30;
        enqueueMessage(first);
        byte[] second = findEventById((byte)-120);
        second[4] = 30;
        enqueueMessage(second);
      }
      else
      {
        if (mapId == 4)
        {
          byte[] first = findEventById((byte)92);
          first[4] = bs[0];
          enqueueMessage(first);
          byte[] second = findEventById((byte)91);
          second[4] = bs[0];
          enqueueMessage(second);
        }
        else if (mapId == 3)
          {
            byte[] first = findEventById((byte)-105);
            first[4] = bs[0];
            enqueueMessage(first);
          }
      }
      stepCount = 0;
      cursorIndex = 0;
      // Keeps the enemy list, gold and drops as loaded so completeEvent can undo the defeat marks
      // and appended drops.
      savedBs = new byte[28];
      for (int i = 7; i < 28; i++)
      {
        savedBs[i] = bs[i];
      }  
      // State 0; drawEvent turns it into menu state 1 on the first frame.
      bs[23] = 0;
      // Each live slot starts at 20 * level squared, e.g. 500 for a level 5 enemy.
      slotHp = new short[bs[7]];
      for (int i = 0; i < bs[7]; i++)
      {
        if (bs[7 + i + 1] != -1)
        {
          slotHp[i] = getEnemyMaxHp((short)bs[7 + i + 1]);
        }  
      }
      // Adds 0 to 2 from the clock to a non-zero gold reward, so 10 becomes 10, 11 or 12.
      if (bs[11] != 0)
      {
        bs[11] = (byte)(bs[11] + System.currentTimeMillis() % 3);
      }  
      expGained = 0;
      return (completeEvent(bs));
    }
    if (bs[2] == 8 || bs[2] == 11)
    {
      cursorIndex = 0;
      scrollTop = 0;
      return (completeEvent(bs));
    }
    // Rest point: full life and energy; on maps 2 and 8 the player is also placed at (592, 600)
    // facing down.
    if (bs[2] == 12)
    {  
      if (mapId == 2 || mapId == 8)
      {
        playerX = 592;
        playerY = 600;
        facing = 1;
      }  
      life = maxLife;
      energy = maxEnergy;
      bs[5] |= 1;

      return true;
    }
    if (bs[2] == 7)
    {
      bs[5] |= 1;
      return (true);
    }          

    // Item gain: adds the items and gold, builds the message in texts[198], and shows it in a text
    // event with the player portrait (kind -5, index 2) and text id 198.
    if (bs[2] == 5)          // 获得物品
    {
      bs[5] |= 1;
      texts[198] = "得到";
      for (int i = 0; i < bs[7]; i++)
      {
        if (i > 0)
        {
          texts[198] = new StringBuffer().append(texts[198]).append("和").toString();
        }  
        // Item 99 means gold, counted straight into the purse.
        if (bs[7 + i * 2 + 1] == 99)
        {
          gold += bs[7 + i * 2 + 2];
          texts[198] = new StringBuffer().append(texts[198]).append(bs[7 + i * 2 + 2]).append("两银子").toString();
        }
        else
        {
          items[bs[7 + i * 2 + 1]] += bs[7 + i * 2 + 2];
          // A name text may hold a caption, the "/n" pair, then the display name; only the part
          // after the pair is used.
          int indexOf = texts[itemTextIds[bs[7 + i * 2 + 1]]].indexOf("/n");
          String itemName;
          if (indexOf == -1)
          {
            itemName = texts[itemTextIds[bs[7 + i * 2 + 1]]];
          }
          else
          {
            itemName = texts[itemTextIds[bs[7 + i * 2 + 1]]].substring(indexOf + 2);
          }         
          texts[198] = new StringBuffer().append(texts[198]).append(bs[7 + i * 2 + 2]).append(" 个").append(itemName).toString();
        }
      }
      byte[] msgBs = new byte[28];
      setEventHeader(msgBs, (byte)-5, (byte)0, (byte)2);
      msgBs[7] = 0;
      msgBs[11] = -5;
      msgBs[12] = 2;
      msgBs[13] = 1;
      msgBs[14] = -58;
      enqueueMessage(msgBs);
      if (processEvent(msgBs))
      {
        removeMessage(msgBs);
      }  
      // Afterwards the record's map effect is removed, and with flag 32 the record is remembered
      // as done.
      if ((bs[5] & 2) != 0)
      {
        applyEffects(bs, false);
      }  
      if ((bs[5] & 32) != 0)
      {
        markEventDone(bs);
      }  
      return true;
    }
    return (true);

  }
  startWait();
  return (false);

} 
  
  
  /**
   * Red 2-pixel trough, then two fill lines in the given colours up to filled pixels, then a white
   * frame one pixel wider; callers pass filled as 22 * current / max.
   */
  protected final void drawProgressBar(Graphics graphics, int x, int y, int filled, int width, int upperColor, int lowerColor)
{
  graphics.setColor(0xC60000);
  graphics.fillRect(x, y, width, 2);
  graphics.setColor(upperColor);
  graphics.drawLine(x, y + 1, x + filled, y + 1);
  graphics.setColor(lowerColor);
  graphics.drawLine(x, y + 2, x + filled, y + 2);
  graphics.setColor(0xffffff);
  graphics.drawRect(x, y, width, 3);
  return;
} 
  
  
  /**
   * Four nested rectangles in three blues, then the 16-pixel cell at y 96 of pageArrowImage in the
   * bottom-right corner; the clip is reset to the full screen.
   */
  protected final void drawFrame(Graphics graphics, int x, int w, int y, int h)
{
  graphics.setColor(7, 15, 32);
  graphics.drawRect(x, y, w, h);
  graphics.setColor(93, 158, 230);
  graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
  graphics.setColor(32, 73, 145);
  graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
  graphics.setColor(93, 158, 230);
  graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
  graphics.setClip((x + w) - 32 + 7, (y + h) - 32 + 7, 16, 16);
  graphics.drawImage(LvTale.pageArrowImage, (x + w) - 32 + 7, (y + h) - 32 + 7 - 96, Graphics.TOP | Graphics.LEFT);
  graphics.setClip(0, 0, getWidth(), getHeight());
} 
  
  
  /**
   * Text longer than charsPerLine + 1 = 7 characters is split into two lines at that point.
   */
  public final void drawCaption(Graphics graphics, String text)
{
  graphics.setFont(TextCanvas.font);
  graphics.setColor(0);
  if (text.length() > charsPerLine + 1)
  {
    graphics.drawString(text.substring(0, charsPerLine + 1), panelX + 4, panelY + 4, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text.substring(charsPerLine + 1, text.length()), panelX + 4, panelY + TextCanvas.font.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
  }
  else
  {
    graphics.drawString(text, panelX + 4, panelY + 4, Graphics.TOP | Graphics.LEFT);
  }
} 
  
  /**
   * Draws the parent chain first, then advances this event by one frame. Returns true when a timed
   * kind (4, 7, 13, 16, 17) finished this frame; text, list and status kinds end through
   * completeEvent instead.
   */
  protected final boolean drawEvent(Graphics graphics, byte bs[])
{
  if (bs[4] != -1)
  {
    drawEvent(graphics, findEventById(bs[4]));
  }  
  graphics.setClip(0, 0, getWidth(), getHeight());
  // Colour and font are saved here and restored before returning, so callers keep their settings.
  int color = graphics.getColor();
  Font font = graphics.getFont();
  boolean done = false;
  // Input kinds stop waiting so handleKey accepts keys again.
  if (bs[2] == 2 || bs[2] == 8 || bs[2] == 11)
  {
    stopWait();
  }  

  if (bs[2] == 7)
  {
    bs[5] |= 1;
    bs[5] &= -17;
    done = true;
  }  

  // Timed effect: style 1 slides effect 4 left 8 pixels a frame, style 2 grows a white circle by
  // 20 pixels of radius a frame, style 3 shrinks one, style 4 plants one sprite effect a frame
  // from the pts table; each ends when waitCounter passes its limit.
  if (bs[2] == 16)
  {
    waitCounter++;
    int limit = 0;
    if (bs[7] == 1)
    {
      effects[4][2] -= 8;
      limit = 2;
    }  
    if (bs[7] == 2)
    {
      graphics.setColor(0xffffff);
      int radius = waitCounter * 20;
      graphics.fillArc(560 - cameraX - radius, 634 - cameraY - radius, radius * 2, radius * 2, 0, 360);
      limit = 5;
    }  
    if (bs[7] == 3)
    {
      graphics.setColor(0xffffff);
      limit = 5;
      int radius = (limit + 1 - waitCounter) * 20;
      graphics.fillArc(560 - cameraX - radius, 638 - cameraY - radius, radius * 2, radius * 2, 0, 360);
    }  
    if (bs[7] == 4)
    {
      byte[] pts =  {
          45, 62, 46, 63, 45, 68, 46, 69, 49, 66
      };
      int idx = waitCounter - 1;
      effects[effectCount] = new int[6];
      effects[effectCount][0] = -6;
      effects[effectCount][1] = 23;
      effects[effectCount][2] = pts[idx * 2 + 0] * 16;
      effects[effectCount][3] = pts[idx * 2 + 1] * 16;
      effects[effectCount][4] = pts[idx * 2 + 1] * 16 + 32;
      effects[effectCount][5] = mapId;
      effectCount++;
      limit = 4;
    }  
    if (waitCounter > limit)
    {
      stopWait();
      bs[5] |= 1;
      bs[5] &= -17;
      done = true;
      // Event 187 drops the map layers and restarts the game when it ends.
      if ((bs[0] & 255) == 187)
      {
        mapLayers[1] = null;
        mapLayers[0] = null;
        System.gc();
        LvTale.instance.restartGame();
      }
    }          
  }
  
  // Scripted walk: script 1 steps left three times and turns left; scripts 3 and 4 walk in 8-pixel
  // steps toward a fixed point and snap to it; scripts 2 and 5 press keys 6 or 4 through
  // handleMoveKey, so walls and trigger zones still apply.
  if (bs[2] == 13)
  {
    waitCounter++;
    if (bs[7] == 1)
    {
      if (waitCounter < 4)
      {
        playerX -= 8;
      }  
      if (waitCounter == 4)
      {
        facing = 2;
      }  
      if (waitCounter >= 5)
      {
        stopWait();
        facing = 2;
        bs[5] |= 1;
        bs[5] &= -17;
        done = true;
      }
    }  
    if (bs[7] == 3)
    {
      if (playerX < 560)
      {
        facing = 3;
        playerX += 8;
      }
      else if (playerY - 608 > 8)
      {
        facing = 0;
        playerY -= 8;
      }
      else if (playerY - 608 < -8)
      {
        facing = 1;
        playerY += 8;
      }
      else
      {
        facing = 1;
        playerX = 592;
        playerY = 600;
        stopWait();
        bs[5] |= 1;
        bs[5] &= -17;
        done = true;
      }
    }  
    if (bs[7] == 4)
    {
      if (playerX > 528)
      {
        facing = 2;
        playerX -= 8;
      }
      else if (playerY - 624 > 8)
      {
        facing = 0;
        playerY -= 8;
      }
      else if (playerY - 624 < -8)
      {
        facing = 1;
        playerY += 8;
      }
      else
      {
        facing = 3;
        playerX = 528;
        playerY = 618;
        stopWait();
        bs[5] |= 1;
        bs[5] &= -17;
        done = true;
      }
    }  
    if (bs[7] == 2)
    {
      if (waitCounter < 16)
      {
        handleMoveKey(Canvas.KEY_NUM6);
      }
      else
      {
        handleMoveKey(Canvas.KEY_NUM4);
        stopWait();
        bs[5] |= 1;
        bs[5] &= -17;
        done = true;
      }
    }  
    if (bs[7] == 5)
    {
      if (waitCounter < 8)
      {
	    handleMoveKey(Canvas.KEY_NUM6);
      }
      else
      {
	    stopWait();
		bs[5] |= 1;
		bs[5] &= -17;
		done = true;
	  }
    }

  }

  if (bs[2] == 17)
  {
    waitCounter++;
    if (waitCounter == 1)
    {
      if ((bs[0] & 255) == 180)
      {
        effectCount = 4;
        cameraX += 64;
      }  
    } 
    if (waitCounter > 1 && waitCounter < 15)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setFont(TextCanvas.font);
      int length = texts[bs[7] & 255].length();
      for (int line = 0; line < length / 7 + 1 && line * 7 < length; line++)
      {
        int end = (line + 1) * 7 > length ? length : (line + 1) * 7;
        String part = texts[bs[7] & 255].substring(line * 7, end);
        if (part != null && part.length() > 0)
        {
          drawOutlinedText(graphics, part, (getWidth() - TextCanvas.font.stringWidth(part)) / 2, 66 + (17 * line));
        }
      }
    }
    if (waitCounter > 15)
    {  
      stopWait();
      bs[5] |= 1;
      bs[5] &= -17;
      done = true;
    } 
  }
  // Map change: style 0 switches at once; other styles take 7 frames, showing a loading screen on
  // frame 0, loading the map on frame 1 and uncovering it after that, then queueing the entry
  // events.
  if (bs[2] == 4 && waiting)
  {
	int steps = 7;  
    if (bs[8] == 0)
    {
      short oldMap = mapId;
      mapId = bs[7];
      changeMap(oldMap, bs[7], true);
      queueMapEvents(oldMap, bs[7]);
      stopWait();
      bs[5] |= 1;
      bs[5] &= -17;
      done = true;

    }
    else
    {
      if (waitCounter >= steps)
      {
        stopWait();
        bs[5] |= 1;
        bs[5] &= -17;
        done = true;
        // previousMapId was set by changeMap on frame 1, so the entry events match the transition
        // just made.
        queueMapEvents(previousMapId, mapId);
      } 	

      else
      {   
        if (waitCounter == 0)
        {
          waitCounter++;
          graphics.setColor(0);
          graphics.fillRect(0, 0, getWidth(), getHeight());
          drawOutlinedText(graphics, "地图载入中……", 14, 56);
        }       	
        else
        {
          if (waitCounter == 1)
          {  
            waitCounter++;
            short oldMap = mapId;
            mapId = bs[7];
            changeMap(oldMap, bs[7] ,true);
          }  
          else
          {
            waitCounter++;
            graphics.setColor(0);
            if (bs[8] == 1)
            {
		          // Style 1 shrinks a centred black box: at frame 3 of 7 on a 176-pixel width it
		          // starts at x 37 and is 101 wide.
		          graphics.fillRect((getWidth() * waitCounter) / 2 / steps, (getHeight() * waitCounter) / 2 / steps, getWidth() - (getWidth() * waitCounter) / steps, getHeight() - (getHeight() * waitCounter) / steps);
		        }
            else if (bs[8] == 2)
		    {
		      // Style 2 shrinks a black border whose thickness follows the frames left.
		      int left = steps - waitCounter;
              graphics.fillRect(0, 0, getWidth(),  (getHeight() * left) / 2 / steps);
              graphics.fillRect(0, (getHeight() * left) / 2 / steps, (getWidth() * left) / 2 / steps, getHeight() - (getHeight() * left * 2) / 2 / steps);
              graphics.fillRect(getWidth() - (getWidth() * left) / 2 / steps, (getHeight() * left) / 2 / steps , (getWidth() * left) / 2 / steps, getHeight() - (getHeight() * left * 2) / 2 / steps );
		      graphics.fillRect(0, getHeight() - (getHeight() * left) / 2 / steps - 1, getWidth(), (getHeight() * left) / 2 / steps);
		    }
			else if (bs[8] == 3)
			{
		      // Styles 3 and 4 uncover from the top or from the bottom, 5 and 6 from the left or
		      // from the right (only the low four bits of the style count for those), and style 10
		      // fades grey to white by 0x111111 a frame.
		      graphics.fillRect(0,  (getHeight() * waitCounter) / steps , getWidth(), getHeight() - (getHeight() * waitCounter) / steps);
			}
			else if (bs[8] == 4)
		    {
			  graphics.fillRect(0, 0, getWidth(), getHeight() - (getHeight() * waitCounter) / steps);
			}
			else if ((bs[8] & 0xf) == 5)
            {
		      graphics.fillRect((getWidth() * waitCounter) / steps, 0, getWidth() - (getWidth() * waitCounter) / steps, getHeight());
		    }
			else if ((bs[8] & 0xf) == 6)
		    {
			  graphics.fillRect(0, 0, getWidth() - (getWidth() * waitCounter) / steps, getHeight());
			}
			else if (bs[8] == 10)
			{     
			  graphics.setColor(0x888888 + waitCounter * 0x111111);
              graphics.fillRect(0, 0, getWidth(), getHeight());
			}
          }  
        }
      } 
    }        
  }
    
  // Text box: white rounded box, optional portrait clipped to playerW x 34 at its left edge, and
  // the text moved 16 pixels left when there is no portrait.
  if (bs[2] == 2)
  {
    int textShift = 16;
    graphics.setColor(0xffffff);
    graphics.fillRoundRect(4, boxY, boxWidth, boxHeight, 6, 6);
    graphics.setColor(42, 92, 173);
    graphics.drawRoundRect(4, boxY, boxWidth, boxHeight, 6, 6);
    if (bs[11] != -1 || bs[12] != -1)     // 事件角色显示
    {
      Image image = getTileImage(bs[11], bs[12]);
      int offX = getEffectOffsetX(bs[11], bs[12]);
      int offY = getEffectOffsetY(bs[11], bs[12]);
      graphics.setClip(4 + boxPadX, boxY + boxPadY, playerW, 34);  
      // Kind -9 shows the NPC sheet 24 pixels further left, bringing its next 24-pixel column into
      // the clip.
      if (bs[11] == -9)
      {
        graphics.drawImage(image, 4 + boxPadX + offX - 24, boxY + boxPadY + offY, Graphics.TOP | Graphics.LEFT);
      }  
      else  
      {
        graphics.drawImage(image, 4 + boxPadX + offX, boxY + boxPadY + offY, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip(0, 0, getWidth(), getHeight());
      textShift = 0;
    }        
    textOffset = 0;
    String[] lines = new String[messageLines];
    for (short s = 0; s < bs[10]; s++)
    {
      for (short s1 = 0; s1 < messageLines; s1++)
      {
        lines[s1] = readText(bs, charsPerLine);

      }
    }
    for (int line = 0; line < messageLines; line++)
    {
      String text2 = lines[line];
      if (text2 == null)
      {
        break;
      }        
      graphics.setColor(textColor);
      graphics.setFont(TextCanvas.font);
      graphics.drawString(text2, 4 + textStartX - textShift, boxY + boxPadY + line * lineSpacing, Graphics.TOP | Graphics.LEFT);
    }
  }
  // Choice panel: blue header bar, framed body, caption when the list is empty, then the visible
  // rows. Each row text may be split by "/n" into a caption for the selected row and a label shown
  // in the list.
  if (bs[2] == 8)
  {
    graphics.setColor(panelColor);
    graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
    graphics.setColor(0,128,255);
    graphics.fillRect(panelX, panelY, panelWidth, 2 * TextCanvas.font.getHeight() + 2);
    drawFrame(graphics, panelX, panelWidth, panelY, panelHeight);
    if (bs[7] == 0)
    {
      drawCaption(graphics, caption);
    } 
    // Rows are pairs from byte 8: the text id then the value returned on selection.
    for (int line = scrollTop; line < scrollTop + visibleChoices && line < bs[7]; line++)
    {
      String text2 = texts[bs[7 + line * 2 + 1] & 255];
	   int indexOf = text2.indexOf("/n");
	   String second;
	   String first;
       if (-1 == indexOf)
       {
         first = text2;
         second = "";
       }
       else
       {
         second = text2.substring(0, indexOf);
         first = text2.substring(indexOf + 2);
       }  
       if (text2 == null)
       {
         break;
       }
    
       graphics.setFont(TextCanvas.font);
       if (line == cursorIndex)
       {
         drawCaption(graphics, second);
         graphics.setColor(selectedColor);
         graphics.setClip(panelX, panelY + choiceTop + (line - scrollTop) * choiceSpacing - 2, 16, 16);
         graphics.drawImage(LvTale.pageArrowImage, panelX,
			 	   panelY + choiceTop + (line - scrollTop) * choiceSpacing - 2 - 80, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, getWidth(), getHeight());
       }
       else  
       {
         graphics.setColor(normalColor);
       }  
       graphics.drawString(first, (panelX + choiceIndent), panelY + choiceTop + (line - scrollTop) * choiceSpacing, Graphics.TOP | Graphics.LEFT);
    }
    
  }

  // Battle screen: black panel with patterned borders and a floor, the enemy name box, enemies
  // with their life bars, the player's bars and HUD, then the part for the current state.
  if (bs[2] == 3)
  {          
    if (bs[23] == 0)
    {
      bs[23] = 1;
    }  
	graphics.setColor(0);
    graphics.fillRect(panelLeft, topMargin, screenWidth, bottomPanelHeight);
    for (int i2 = 0; i2 < getWidth() / 16 + 1; i2++)
    {
      graphics.setClip(i2 * 16, topMargin, 16, 9);
      graphics.drawImage(LvTale.cursorImage, i2 * 16, topMargin - 9, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(i2 * 16, topMargin + bottomPanelHeight, 16, 9);
      graphics.drawImage(LvTale.cursorImage, i2 * 16, topMargin + bottomPanelHeight - 9, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, getWidth(), getHeight());
    }
    for (int i2 = 0; i2 < getWidth() / 16; i2++)
    {
      graphics.setClip(i2 * 16, topMargin + bottomPanelHeight - 16, 16, 16);
      graphics.drawImage(LvTale.battleImage, i2 * 16 - 16, topMargin + bottomPanelHeight - 16 - 80, Graphics.TOP | Graphics.LEFT);
    }
    // Two stepped rows of floor cells, each one cell wider than the one above, ending in an edge
    // cell at the right.
    int i2 = 2;
    int i3 = getWidth() / 16 - 2 * i2;
    for (int i4 = 0; i4 < i2; i4++)
    {
      graphics.setClip((i2 - 1 - i4) * 16, topMargin + bottomPanelHeight - 16 * (i2 + 1 - i4), 16, 16);
      graphics.drawImage(LvTale.battleImage, (i2 - 1 - i4) * 16 - 16, topMargin + bottomPanelHeight - 16 * (i2 + 1 - i4) - 64, Graphics.TOP | Graphics.LEFT);
      for (int i5 = 0; i5 < i3 + 2 * i4; i5++)
      {
        graphics.setClip((i2 - i4 + i5) * 16, topMargin + bottomPanelHeight - 16 * (i2 + 1 - i4), 16, 16);
        graphics.drawImage(LvTale.battleImage, (i2 - i4 + i5) * 16, topMargin + bottomPanelHeight - 16 * (i2 + 1 - i4) - 64, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip((i3 + i2 + i4) * 16, topMargin + bottomPanelHeight - 16 * (i2 + 1 - i4), 16, 16);
      graphics.drawImage(LvTale.pageArrowImage, (i3 + i2 + i4) * 16, topMargin + bottomPanelHeight - 16 * (i2 + 1 - i4) - 16, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, getWidth(), getHeight());
    int nameWidth = TextCanvas.font.stringWidth(enemyName);
    graphics.setColor(0x520a01);
    graphics.fillRect(0, topMargin, nameWidth + 4, TextCanvas.font.getHeight());
    graphics.setColor(0xf6c433);
    graphics.drawRect(0, topMargin, nameWidth + 4, TextCanvas.font.getHeight());
    graphics.setColor(0xffffff);
    graphics.setFont(TextCanvas.font);
    graphics.drawString(enemyName, 2, topMargin + 1, Graphics.LEFT | Graphics.TOP);
    int i4;
    // Enemy slot i is drawn slotSpacingX further left and rowHeight lower than slot i - 1. With
    // enemyBaseX 30, slot 1 and a 40-pixel frame, its left edge is 30 - 8 - 20 = 2.
    for (i4 = 0; i4 < bs[7]; i4++)
    {
      if (bs[7 + i4 + 1] != -1)
      {
        LvTale.loadSprite(enemyImageIds[bs[7 + i4 + 1]]);
		// In state 5 the attacking enemy is drawn by that state instead.
		if (bs[23] != 5 || i4 != currentSlot)
          {
			// spriteFrameWidth is the width of one frame in the enemy strip; 0 means the image is a
			// single frame.
			int i5 = LvTale.spriteFrameWidth == 0 ? LvTale.spriteImage.getWidth() : LvTale.spriteFrameWidth;
			int height = LvTale.spriteImage.getHeight();
			int i6 = panelLeft + enemyBaseX - slotSpacingX * i4 - i5 / 2;
			int i7 = topMargin + headerHeight + rowHeight * i4 + 30 - height;
			drawProgressBar(graphics,
				 i6 + (i5 - 22) / 2,
				 i7 - 7,
				 (22 * slotHp[i4]) / getEnemyMaxHp((short)bs[7 + i4 + 1]),
                 22,
				 0x0df46a,
				 0x07a547);
			// Targeted enemies shake by one pixel on odd frames while damage is shown.
			if (bs[23] == 8 && (targetIndex == i4 || targetIndex > 15) && bs[7 + i4 + 1] != -1)
		    {
              
			  graphics.setClip(i6 + waitCounter % 2, i7, i5, height);
              graphics.drawImage(LvTale.spriteImage, i6 + waitCounter % 2, i7, Graphics.TOP | Graphics.LEFT);
			  
			}
		    else
              {
                graphics.setClip(i6, i7, i5, height);
                graphics.drawImage(LvTale.spriteImage, i6, i7, Graphics.TOP | Graphics.LEFT);
              }  
              graphics.setClip(0, 0, getWidth(), getHeight());

         }  
      }  
    }
    
    // The player's life and energy bars above the HUD, each 22 pixels at full.
    drawProgressBar(graphics, hudBaseX + 4, hudBaseY - 48 - 8, (22 * life) / maxLife, 22, 0x0df46a, 0x07a547);

	drawProgressBar(graphics, hudBaseX + 4, hudBaseY - 48 - 2, (22 * energy) / maxEnergy, 22, 0x498ffc, 0x1c27cf);
    if (bs[23] != 6)
    {
      drawRightHud(graphics, 0, 0);
    }  
    graphics.setClip(0, 0, getWidth(), getHeight());


    // Menu: four action icons around a circle of radius 16, starting with the selected one at the
    // top, and its label in the centre.
    if (bs[23] == 1)   // 菜单
    {
      int i5 = getWidth() - 57;
      int i6 = topMargin + bottomPanelHeight;
      int i7 = 16;
      stopWait();
      graphics.setColor(0);
      int i8 = 18;
      graphics.drawRect(i5 - i8 / 2, i6 - i7 - i8 / 2, i8 - 1, i8 - 1);
      graphics.drawArc(i5 - (i7 - 5), i6 - (i7 - 5), 2 * (i7 - 5), 2 * (i7 - 5), 0, 360);
      int[] dxs =  {
        0,-100,0,100
      };

      int[] dys =  {
        -100,0,100,0
      };

      String[] labels =  {
          "攻", "技", "逃", "物"
       };
      
      int iconIndex = actionIndex;
      for (int i9 = 0; i9 < actionCount; i9++)
      {
        int i10 = (i7 * dxs[i9]) / 100 + i5;
        int i11 = i6 + (i7 * dys[i9]) / 100;
        graphics.setClip(i10 - 8, i11 - 8, 16, 16);
        graphics.drawImage(LvTale.battleImage, i10 - 8, (i11 - 8) - iconIndex * 16, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, getWidth(), getHeight());
        iconIndex++;
        if (iconIndex >= actionCount)
        {
          iconIndex = 0;
        }  
      }
      graphics.setFont(TextCanvas.font);
      drawOutlinedText(graphics, labels[actionIndex], i5 - 6, i6 - 6);
    }
    else if (bs[23] == 3)
    {  
	  // Skips defeated slots before drawing the target arrow; i4 still equals bs[7] from the enemy
	  // loop above.
	  while (bs[7 + (targetIndex & 15) + 1] == -1)
      {
		targetIndex++;
		if ((targetIndex & 15) >= bs[7])
	    {
		  targetIndex = 0;
	    }
      } 
	  graphics.setClip(panelLeft + enemyBaseX + 30 - slotSpacingX * i4 - slotSpacingX * (targetIndex & 15),
	                        topMargin + headerHeight + rowHeight * (targetIndex & 15) + 6, 16, 16);
      graphics.drawImage(LvTale.pageArrowImage, panelLeft + enemyBaseX + 30 - slotSpacingX * i4 - slotSpacingX * (targetIndex & 15),
    		  topMargin + headerHeight + rowHeight * (targetIndex & 15) + 6, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, getWidth(), getHeight());
    }
    else if (bs[23] == 6)  // 动画
    {
      // Attack animations run by chosen skill, then switch to damage state 8 with a random bonus;
      // the heal goes straight to state 11.
      if (chosenAction == ANIM_HIT)
      {
        drawLeftHud(graphics, 0, 0);
        drawBottomHud(graphics, -waitCounter * 7, 0);
        waitCounter++;
        if (waitCounter == 7)
        {
          waitCounter = 0;
          damageBonus = (int)(System.currentTimeMillis() % 5);
          bs[23] = 8;
        }  
      }
      else if (chosenAction == ANIM_SKILL)
      {
        // Six projectiles, each shown for lens frames from its start frame while moving 40 pixels
        // left and rowHeight + 20 down.
        int[] xs =  {
            16, 16, 32, 16, 16, 32
        };
        int[] ys =  {
            0, 16, 16, 0, 16, 16
        };
        int[] lens =  {
            4,3,5, 3, 5, 4
        };
        int[] starts =  {
            0,0,0, 4, 4, 4
        };
        drawLeftHud(graphics, 0, 0);
        if (waitCounter == 0)
        {
          drawBottomHud(graphics, 0, 0);
        }  
        for (int i5 = 0; i5 < 6; i5++)
        {
          if (starts[i5] <= waitCounter && starts[i5] + lens[i5] - 1 >= waitCounter)
          {
            graphics.setClip(panelLeft + enemyBaseX + xs[i5] - 40 * (waitCounter - starts[i5]) / lens[i5],
                                  topMargin + headerHeight + ys[i5] - 16 + (rowHeight + 20) * (waitCounter - starts[i5]) / lens[i5],
            		              16, 16);
            graphics.drawImage(LvTale.battleImage, panelLeft + enemyBaseX + xs[i5] - 40 * (waitCounter - starts[i5]) / lens[i5],
                                     topMargin + headerHeight + ys[i5] - 16 + (rowHeight + 20) * (waitCounter - starts[i5]) / lens[i5] - 80, Graphics.TOP | Graphics.LEFT);
          }
        }
        waitCounter++;
        if (waitCounter == 9)
        {
          waitCounter = 0;
          damageBonus = (int)(System.currentTimeMillis() % 7);
          bs[23] = 8;
        }  
      }
      else if (chosenAction == ANIM_HEAL)
      {
        drawRightHud(graphics, 0, 0);
        // Heals 160, capped at the missing life, and flags the amount for state 11: life 500 of
        // 600 gives 100, stored as 0x8064.
        pendingAmount = 160;
        if (pendingAmount > maxLife - life)
        {
          pendingAmount = (short)(maxLife - life);
        }  
        life += pendingAmount;
        pendingAmount |= 0x8000;
        waitCounter = 0;
        bs[23] = 11;
      }
      else if (chosenAction == ANIM_MAGIC)
      {
        drawLeftHud(graphics, -(screenWidth / 2 - hudRightInset), 0);
        if (waitCounter > 1)
        {
          drawBottomHud(graphics, -(screenWidth / 2 - hudRightInset), 0);
        }  
        waitCounter++;
        if (waitCounter == 4)
        {
          waitCounter = 0;
          damageBonus = (int)(System.currentTimeMillis() % 9);
          bs[23] = 8;
        }  
      }
      else if (chosenAction == ANIM_BIG)
      {
        // Flash lines: each entry is an offset below midY, drawn white when positive and light
        // blue when negative; frames 1-2 use the first pair of tables, frames 3-4 the second, then
        // none until it ends on frame 5.
        waitCounter++;
        int midY = (getHeight() - 48) / 2;
        int colorA = 0xffffff;
        int colorB = 0x53cdf5;
        int[] rowsA =  {
            -1, 2, 3, -4, -12, 13, -14
        };

        int[] rowsB =  {
            2, 14, -15
        };

        int[] rowsC =  {
            9, -17, 18, 19, 20, 21, 22, -23
        };

        int[] rowsD =  {
            -5, 6, -7, -18, 19, -20
        };

        int[] rowsUse;
        int[] rowsUse2;
        if (waitCounter < 3)
        {
          rowsUse = rowsA;
          rowsUse2 = rowsC;
        }  
        else if (waitCounter < 5)
        {
          rowsUse = rowsB;
          rowsUse2 = rowsD;
        }
        else 
        {
          rowsUse = null;
          rowsUse2 = null;
        }

        if (rowsUse != null)
        {
          for (int i8 = 0; i8 < rowsUse.length; i8++)
          {
            if (rowsUse[i8] < 0)
            {
              graphics.setColor(colorB);
              graphics.drawLine(0, midY - rowsUse[i8], getWidth() - 1, midY - rowsUse[i8]);
            }
            else
            {
              graphics.setColor(colorA);
              graphics.drawLine(0, midY + rowsUse[i8], getWidth() - 1, midY + rowsUse[i8]);
            }  
          }
        }         
        drawLeftHud(graphics, -7, 0);
        if (rowsUse2 != null)
        {
          for (int i8 = 0; i8 < rowsUse2.length; i8++)
          {
            if (rowsUse2[i8] < 0)
            {
              graphics.setColor(colorB);
              graphics.drawLine(0, midY - rowsUse2[i8], getWidth() - 1, midY - rowsUse2[i8]);
            }
            else
            {
              graphics.setColor(colorA);
              graphics.drawLine(0, midY + rowsUse2[i8], getWidth() - 1, midY + rowsUse2[i8]);
            }  
          }
        }  
        if (waitCounter == 5)
        {
          waitCounter = 0;
          damageBonus = (int)(System.currentTimeMillis() % 3);
          bs[23] = 8;
        }  
      }
      else if (chosenAction == 99)
      {
        drawLeftHud(graphics, -7, 0);
        if (waitCounter > 1)
        {
          drawBottomHud(graphics, 0, 0);
        }  
        waitCounter++;
        if (waitCounter == 4)
        {
          waitCounter = 0;
          damageBonus = (int)(System.currentTimeMillis() % 3);
          bs[23] = 8;
        }  
      }
      else 
      {
        stopWait();
      }  
      graphics.setClip(0, 0, getWidth(), getHeight());
    }
    else if (bs[23] == 11)
    {
      // The amount rises 3 pixels a frame for three frames, then the turn returns to the menu.
      if (waitCounter < 3)
      {
        String amountText = new StringBuffer().append("+").append(pendingAmount & 32767).toString();
        if ((pendingAmount & 32768) != 0)
        {
          graphics.setColor(0xffff00);
        }
	    else  
        {
          graphics.setColor(0xff);
        }  
        graphics.drawString(amountText, panelLeft + screenWidth - hudRightInset + slotSpacingX*2, topMargin + headerHeight - waitCounter * 3, Graphics.TOP | Graphics.LEFT);
        waitCounter++;
      }
	  else
      {
        waitCounter = 0;
        currentSlot = 0;
        bs[23] = 1;
      }  
    }
    else if (bs[23] == 9)
    {
      // Enemy damage shows for five frames, then is taken from life; damage is recomputed each
      // frame from the same bonus, so the shown and taken values match.
      if (waitCounter < 5)
      {
        short dmg = (short)(getEnemyDamage((short)bs[7 + currentSlot + 1], chosenAction) + (short)damageBonus);
        String damageText = new StringBuffer().append("-").append(dmg).toString();
        graphics.setColor(0xffffff);
        graphics.drawString(damageText, (panelLeft + screenWidth - hudRightInset + slotSpacingX*2), topMargin + headerHeight - waitCounter * 2, Graphics.TOP | Graphics.LEFT);
        waitCounter++;
      }
      else
      {
        short dmg = (short)(getEnemyDamage((short)bs[7 + currentSlot + 1], chosenAction) + (short)damageBonus);
        // Enemy damage is taken from life, not energy. When life drops to 0 the battle switches to the
        // defeat sequence (state 13) instead of the next enemy's turn.
        life -= dmg;
        if (life <= 0)
        {
          life = 0;
          currentSlot++;
          waitCounter = 0;
          bs[23] = 13;
          return false;
        }
        else
        {
          waitCounter = 0;
          currentSlot++;
          bs[23] = 2;
        }  
      }  
    }
    else if (bs[23] == 8)   // 攻击
    {
      // Player damage shows over each target for five frames, then is applied. Defeated slots
      // become -1 and add experience; when none is left the battle is won with cursorIndex 0,
      // otherwise the enemies' turns start at slot 0.
      if (waitCounter < 5)
      {
        for (int i5 = 0; i5 < bs[7]; i5++)
        {
          if ((targetIndex == i5 || targetIndex > 15) && bs[7 + i5 + 1] != -1)
          {
            // damageBonus adds 0..8 to every hit, taken from the clock when the animation ended.
            short dmg = (short)(getDamage((short)bs[7 + i5 + 1], chosenAction) + (short)damageBonus);
            String damageText = new StringBuffer().append("-").append(dmg).toString();
            graphics.setColor(0xffffff);
            graphics.drawString(damageText,
            		              panelLeft + enemyBaseX + 16 - slotSpacingX * i5 - slotSpacingX * (i5 & 15),
                                  topMargin + headerHeight + (rowHeight + 6 ) * (i5 & 15) - waitCounter * 2, Graphics.TOP | Graphics.LEFT);
          }
        }  
        waitCounter++;
      }  
      if (waitCounter == 5)
      {
        for (int i5 = 0; i5 < bs[7]; i5++)
        {
          if ((targetIndex == i5 || targetIndex > 15) && bs[7 + i5 + 1] != -1)
          {
            short dmg = (short)(getDamage((short)bs[7 + i5 + 1], chosenAction) + (short)damageBonus);
            slotHp[i5] -= dmg;
            if (slotHp[i5] <= 0)
            {
              // The exp reward per defeated enemy comes from getEnemyExp.
              expGained += getEnemyExp((short)bs[7 + i5 + 1]);
              slotHp[i5] = 0;
              bs[7 + i5 + 1] = -1;
            }  
          }  
        }
        waitCounter = 0;
        int i5;
        for (i5 = 0; i5 < bs[7] && bs[7 + i5 + 1] == -1; i5++)
        {
        }
	    if (i5 == bs[7])
        {
          cursorIndex = 0;
          bs[5] |= 1;
          return (completeEvent(bs));
        }
        currentSlot = 0;
        bs[23] = 2;
      }
    }
    else if (bs[23] == 2)
    {
      if (currentSlot < bs[7])
      {
        if (bs[7 + currentSlot + 1] != -1)
        {
          waitCounter = 0;
          bs[23] = 5;
        }
        else
        {
          waitCounter = 0;
          currentSlot++;
        }  
      }
      else  
      {
        waitCounter = 0;
        bs[23] = 1;
      }  
    }
    else if (bs[23] == 5)
    {
      waitCounter++;
      for (int i5 = 0; i5 < bs[7]; i5++)
      {
        if (bs[7 + i5 + 1] != -1)
        {
          LvTale.loadSprite(enemyImageIds[bs[7 + i5 + 1]]);
          int d1 = LvTale.spriteFrameWidth == 0 ? LvTale.spriteImage.getWidth() : LvTale.spriteFrameWidth;
          int height = LvTale.spriteImage.getHeight();
          int i6 = panelLeft + enemyBaseX - slotSpacingX * i5 - d1 / 2;
          int i7 = topMargin + headerHeight + rowHeight * i5 + 30 - height;
          int i8 = 10;
          if (enemyImageIds[bs[7 + i5 + 1]] == 13)
          {
            i8 = 20;
          }  
          if (i5 == currentSlot && waitCounter < 4)
          {
            // The clip starts after the first frame and the image is drawn one frame width to the
            // left, so only the second frame shows.
            graphics.setClip(i6 + i8, i7, LvTale.spriteImage.getWidth() - LvTale.spriteFrameWidth, height);
            graphics.drawImage(LvTale.spriteImage, i6 + i8 - LvTale.spriteFrameWidth, i7, Graphics.TOP | Graphics.LEFT);
          }
          else 
          {
            graphics.setClip(i6, i7, d1, height);
            graphics.drawImage(LvTale.spriteImage, i6, i7, Graphics.TOP | Graphics.LEFT);
          }  
          graphics.setClip(0, 0, getWidth(), getHeight());	  
        }  
      }
      if (waitCounter >= 4)
      {
        waitCounter = 0;
        damageBonus = (int)(System.currentTimeMillis() % 4);
        bs[23] = 9;
      }  
    }
    else if (bs[23] == 13)
    {
      waitCounter++;
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
      int i5 = (getWidth() - 48) / 3;
      int i6 = (getHeight() - 24) / 2;
      if (waitCounter >= 0)
      {
        drawOutlinedText(graphics, "吕", 0 * i5 + 24, i6);
      }  
      if (waitCounter >= 2)
      {
        drawOutlinedText(graphics, "布", 1 * i5 + 24, i6);
      }  
      if (waitCounter >= 4)
      {
        drawOutlinedText(graphics, "败", 2 * i5 + 24, i6);
      }  
      if (waitCounter >= 6)
      {
        drawOutlinedText(graphics, "北", 3 * i5 + 24, i6);
      }  
      graphics.setFont(TextCanvas.font);
      if (waitCounter >= 10)
      {   
        bs[5] |= 1;
        cursorIndex = 1;
        return (completeEvent(bs));
      }  
    }
  }

  // Status screen: life and energy bars with numbers, level and experience on the left, the four
  // equipment slots and the item row on the right, and a highlight around row bs[23].
  if (bs[2] == 11)
  {
    int i = 2;
    int i2 = 8;
    int i4 = 0;
    int i5 = 13;
    graphics.setColor(0xc0c0c0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    drawBackground(graphics, this);
    int i7 = 24;
    String[] ss =  {
        "命:",
        "",
        "气:",
        "",
        "等级:",
        "经验:"
    };
    Font font1 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(font1);
    graphics.setColor(0);
    for (int i8 = 0; i8 < 6; i8++)
    {
      // Left rows are 17 pixels apart from y 12.
      int i9 = i2 + i4 + i + i8 * 17;
      graphics.setColor(0);
      graphics.drawString(ss[i8], i, i9 + 1, Graphics.TOP | Graphics.LEFT);    
      if (i8 == 0)
      {
        graphics.setColor(0x5c5c5c);
        graphics.fillRect(i + font1.stringWidth(ss[i8]), i9 + 6, i7, 4);
        graphics.setColor(0x0df46a);
        // The bar is 24 pixels at full, so life 300 of 600 fills 12.
        graphics.fillRect(i + font1.stringWidth(ss[i8]), i9 + 6, (life * i7) / maxLife, 4);
      }
      else if (i8 == 1)
      {
        String s = new StringBuffer().append("").append(life).append("/").append(maxLife).toString();
        graphics.setColor(0);
        graphics.drawString(s, i + font1.stringWidth(ss[0]) + i7 - font1.stringWidth(s), i9 + 1, Graphics.TOP | Graphics.LEFT);
      }
      else if (i8 == 2)
      {
        graphics.setColor(0x5c5c5c);
        graphics.fillRect(i + font1.stringWidth(ss[i8]), i9 + 6, i7, 4);
        graphics.setColor(0x0000ff);
        graphics.fillRect(i + font1.stringWidth(ss[i8]), i9 + 6, (energy * i7) / maxEnergy, 4);
      }
      else if (i8 == 3)
      {
        String s = new StringBuffer().append("").append(energy).append("/").append(maxEnergy).toString();
        graphics.setColor(0);
        graphics.drawString(s, i + font1.stringWidth(ss[0]) + i7 - font1.stringWidth(s), i9 + 1, Graphics.TOP | Graphics.LEFT);
      }
      if (i8 == 4)
      {
        // The level is shown plus 9, the same offset gainExp uses in its message.
        String s = new StringBuffer().append(" ").append(level + 9).toString();
        graphics.setColor(0);
        graphics.drawString(s, i + font1.stringWidth(ss[i8]), i9 + 3, Graphics.TOP | Graphics.LEFT);
      }
      if (i8 == 5)
      {
        String s = new StringBuffer().append(" ").append(totalExp).toString();
        graphics.setColor(0);
        graphics.drawString(s, i + font1.stringWidth(ss[i8]), i9 + 3, Graphics.TOP | Graphics.LEFT);
      }
    }
    int i8 = 50;
    graphics.setColor(0);
    graphics.drawLine(i8, 10, i8, i2 + i4 + 4 * i5 - 4);
    graphics.setColor(0x804000);
    graphics.drawLine(i8 + 1, 10, i8 + 1, i2 + i4 + 4 * i5 - 4);
    int i9 = 18;
    String[] ss1 =  {
        "武器:",
        "防具:",
        "宝:",
        "坐骑:",
        "     "
     };
    for (int i10 = 0; i10 < 5; i10++)
    {
      graphics.setColor(0);
      graphics.drawString(ss1[i10], i8 + 6, 16 + i10 * i9, Graphics.TOP | Graphics.LEFT);
      graphics.drawLine(i8 + 6 + font1.stringWidth(ss1[i10]), 14 + i10 * i9 + font1.getHeight(),
                        getWidth() - 4, 14 + i10 * i9 + font1.getHeight());
    }
    String s;
    int i10;
    for (i10 = 0; i10 < 4; i10++)
    {
      if (equipSlots[i10] != 255)
      {
        graphics.setColor(128,64,0);
		int indexOf = texts[itemTextIds[equipSlots[i10]]].indexOf("/n");
		if (-1 == indexOf)
		{
		  s = texts[itemTextIds[equipSlots[i10]]];
		}
		else
        {
          s = texts[itemTextIds[equipSlots[i10]]].substring(indexOf+2);
        }
      }  
      else
      {
        s = "无";
      }  
      graphics.drawString(s, i8 + 6 + font1.stringWidth(ss1[i10]), 16 + i10 * i9, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setColor(0);
    s = "查看物品";
    graphics.drawString(s, i8 + 6 + font1.stringWidth(ss1[i10]), 16 + i10 * i9, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(90, 217, 255);
    graphics.drawRect(i8 + 6 + font1.stringWidth(ss1[bs[23]]), 16 + bs[23] * i9 - 1,
                      bs[23] != 2 && bs[23] != 4 ? font1.stringWidth("青铜甲") : font1.stringWidth(s), font1.getHeight() + 1);
    graphics.drawRect(i8 + 6 + font1.stringWidth(ss1[bs[23]]) - 1, 16 + bs[23] * i9 - 2,
                      bs[23] != 2 && bs[23] != 4 ? font1.stringWidth("青铜甲") : font1.stringWidth(s), font1.getHeight() + 3);
    graphics.setClip(0, getHeight() - 16, 16, 16);
    graphics.drawImage(LvTale.pageArrowImage, 0, getHeight() - 16 - 80, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0,0, getWidth(), getHeight());
  }

  graphics.setFont(font);
  graphics.setColor(color);
  graphics.setClip(0, 0, getWidth(), getHeight());
  return (done);

} 
  
  
  /**
   * Applies the end of an event and returns true once it is finished; an unfinished text just
   * moves to its next page and returns false.
   */
  protected final boolean completeEvent(byte[] bs)
{
  if (bs[2] == 2)
  {
    if ((bs[5] & 1) != 0)
    {
      // When the text ends, its linked event is marked done and its effect removed.
      if (bs[3] != -1)
      {
        byte[] target = findEventById(bs[3]);
        if (null != target)
        {
          markEventDone(target);
          applyEffects(target, false);
        }
        else
        {
          // If the linked event is not loaded, a blank record with its id is marked so the id
          // still lands in knownTypes and loadMapData flags it later.
          byte[] fresh = new byte[28];
          fresh[0] = bs[3];
          markEventDone(fresh);
        }
      }
      if ((bs[5] & 2) != 0)
      {
        applyEffects(bs, false);
      }  
      if ((bs[5] & 32) != 0)
      {
        markEventDone(bs);
      }  
      bs[5] &= -17;
      return (true);

    }
    bs[10]++;
    return (false);

  
  }  
  // A finished list passes its result (the pair's value, or 255 when cancelled or empty) to its
  // parent; if the parent returns false the link is cleared so it is no longer drawn beneath.
  if (bs[2] == 8)
  {
    if ((bs[5] & 1) != 0)
    {
      short result;
	  if (cursorIndex == 255)
		result = 255;
      else 
        result = (short)bs[7 + cursorIndex * 2 + 2];
      if (bs[7] == 0)
      {
        result = 255;
      }  
      if (bs[4] != -1)
      {  
        if (applyChoice(result, findEventById(bs[4])))
        {
          return (true);

        }   
        bs[4] = -1;
      } 
      return (true);
    }
    else
    {
      return (false);
    }
  }
  // Battle end, chosen by cursorIndex: 0 victory, 1 defeat, 2 flight.
  if (bs[2] == 3)
  {
    if ((bs[5] & 1) != 0)
	{
      int newLevel = 255;
      String text = "";
      if (0 == cursorIndex)		
	  {
        if (bs[0] == 21)
        {
          byte[] ids =  {
              -25, 98, 97, 96, 95
          };
          for (int i1 = 0; i1 < ids.length; i1++)
          {
            enqueueMessage(findEventById(ids[i1]));
          }
        }
	    if (bs[0] == 30)
        {
          short[] ids =  {
              187, 182, 144, 143, 142, 141, 140, 139, 138
          };

                 
          for(int i1 = 0; i1 < ids.length; i1++)
          {
             enqueueMessage(findEventById((byte)ids[i1]));
		  }
        }  
	    String msg = "战斗胜利。得到 ";
        if (bs[11] != 0)
        {
           msg = new StringBuffer().append(msg).append(bs[11] & 255).append(" 两银子").toString();
           gold += bs[11] & 255;
        }  
        // On maps 2, 5 and 8 the zone fought in is compared with the first nine zones; zone i
        // drops piece 30 + i once, appended to the drop list in byte 12.
        if (mapId == 2 || mapId == 5 || mapId == 8)
        { 
          int i1 = 0;
          for (;i1 < 9; i1++)
          {
            if (activeEvent != eventList[i1])
              continue;
	        if (items[30 + i1] == 0)
            {  
              bs[12 + bs[12] * 2 + 1] = (byte)(30 + i1);
              bs[12 + bs[12] * 2 + 2] = 1;
              bs[12]++;
		      puzzleCount++;
		      if (mapId == 2 && puzzleCount == 9)
		            {
			            byte[] msgBs = new byte[28];
                        setEventHeader(msgBs, (byte)-4, (byte)0, (byte)2);
                        msgBs[7] = 0;
                        msgBs[11] = -5;
                        msgBs[12] = 2;
                        msgBs[13] = 1;
                        msgBs[14] = -73;
                        enqueueMessage(msgBs);
                        if (processEvent(msgBs))
                        {
                          removeMessage(msgBs);
                        }
	            }
             }  
	         break;
           }
          if (mapId == 8 || mapId == 5)
          {
			// On map 8 zone 9 drops piece 38; on maps 5 and 8 the ninth piece raises max life and
			// energy by 2 percent, e.g. 600 to 612, and refills both.
			if (mapId == 8 && activeEvent == eventList[9] && items[38] == 0)
		    {  
              bs[12 + bs[12] * 2 + 1] = 38;
              bs[12 + bs[12] * 2 + 2] = 1;
              bs[12]++;
		      puzzleCount++;
	  		}
		    if (puzzleCount == 9)
            {
              byte[] msgBs = new byte[28];
              setEventHeader(msgBs, (byte)-4, (byte)0, (byte)2);
              msgBs[7] = 0;
              msgBs[11] = -5;
              msgBs[12] = 2;
              msgBs[13] = 1;
              msgBs[14] = 126;
              enqueueMessage(msgBs);
              if (processEvent(msgBs))
              {
                removeMessage(msgBs);
              }
              maxLife = 102 * maxLife / 100;
              life = maxLife;
              maxEnergy = 102 * maxEnergy / 100;
              energy = maxEnergy;
            }
          }	
        }  
        // Drops are added to the inventory and named in the message, using the display name after
        // "/n".
        for (int i1 = 0; i1 < bs[12]; i1++)
        {
		  int indexOf = texts[itemTextIds[bs[12 + i1 * 2 + 1]]].indexOf("/n");
		  String itemName;
          if (indexOf == -1)
          {
            itemName = texts[itemTextIds[bs[12 + i1 * 2 + 1]]];
          }
          else
          {
            itemName = texts[itemTextIds[bs[12 + i1 * 2 + 1]]].substring(indexOf + 2);
          }          
          msg = new StringBuffer().append(msg).append("，").append(bs[12 + i1 * 2 + 2]).append(" 个").append(itemName).toString();
	      items[bs[12 + i1 * 2 + 1]] += bs[12 + i1 * 2 + 2];
        }    
  	    // Completing the set on maps 5 or 8 uses up the pieces.
  	    if ((mapId == 5 || mapId == 8) && puzzleCount == 9)
        {
          puzzleCount = 0;
	      for (int i1 = 0; i1 < 9; i1++)
          {
   	        items[30 + i1] = 0;
	      }   
	    }  
        text = new StringBuffer().append(msg).append("。").toString();
        String levelText = gainExp(expGained);
        if (levelText != null)
        {
          text = new StringBuffer().append(text).append(levelText).toString();
        }  
        // Disables the zone just fought until clearEventFlags runs again.
        activeEvent[1] |= 1;
        if ((bs[5] & 32) != 0)
        {
          markEventDone(bs);
        }
		if ((bs[5] & 2) != 0)
		{
          applyEffects(bs, false);
		}   
	    }
		// Defeat reloads the map at its spawn point and re-enables every zone, with no closing
		// message.
		if (1 == cursorIndex)
		{
          changeMap(previousMapId, mapId, true);
          if (mapId == 2)
          {
            playerX -= 32;
          }
          clearEventFlags();
          stepCount = 0;
          return true;
        }
		if (2 == cursorIndex)		// 逃跑
		{
          text = "哼，不与你们一般见识。";	
        }
	    // Restores the enemy list, gold and drops so the battle can be fought again.
	    for (int i1 = 7; i1 < 28; i1++)
        {
          bs[i1] = savedBs[i1];
		}	
	    savedBs = null;
        if (newLevel != 255)
        {  
          text = new StringBuffer().append(text).append(playerName).append("升级为").append(newLevel).append("级").toString();
        }  
        // The closing message goes into texts[197] and is shown as a text with the player
        // portrait.
        byte[] endBs = new byte[28];
        setEventHeader(endBs, (byte)-5, (byte)0, (byte)2);
        endBs[7] = 0;
        endBs[11] = -5;
        endBs[12] = 2;
        texts[197] = text;
        endBs[13] = 1;
        endBs[14] = -59;
        enqueueMessage(endBs);
        if (processEvent(endBs))
        {
          removeMessage(endBs);
        }  
        return (true);

      }
      return (false);

    
    }
    return (false);

}
  
  /**
   * Receives a choice list's result for its parent event bs; returns true when the parent stays
   * active.
   */
  protected final boolean applyChoice(short choice, byte[] bs)
{
  if (bs[2] == 3)
  {
    // Skill list: 255 goes back to the menu. Skills 1 and 4 hit every enemy and the heal needs no
    // target, so those pay their cost and animate at once; others ask for a target when more than
    // one enemy lives, and pay when it is confirmed.
    if (bs[23] == 7)
    {
      if (choice == 255)
      {
        bs[23] = 1;
      }
	  else
      {
        chosenAction = choice;
        if (chosenAction == ANIM_SKILL || chosenAction == ANIM_BIG)
        {
          targetIndex |= 0xf0;
          bs[23] = 6;
          energy -= getSkillCost(chosenAction);
          startWait();
        }
		else if (chosenAction == ANIM_HEAL)
		{
		  bs[23] = 6;
		  energy -= getSkillCost(chosenAction);
		  startWait();
		}
		else
        {
          short last = 0;
          short count = 0;
          for (short s2 = 0; s2 < bs[7]; s2++)
          {
            if (bs[7 + s2 + 1] != -1)
            {
              last = s2;
              count++;
            }
          }
          if (count > 1)
          {
            targetIndex &= 15;
            bs[23] = 3;
            return true;
          }  
          targetIndex = last;
          if (chosenAction != 99)
          {  
            energy -= getSkillCost(chosenAction);
          }
		  bs[23] = 6;
          startWait();
        }  
      }  
    }
	else if (bs[23] == 12)
    {
      if (choice == 255)
      {
        bs[23] = 1;
      }  
	  else
      {
        pendingAmount = useItem(choice);
        startWait();
        bs[23] = 11;
      }  
    }
	else
    {
      if (bs[23] == 0)
      {
        return (completeEvent(bs));
      }  
    }  
    return true;   
  }  
  // Status screen: 255 does nothing, ids 30 to 40 cannot be used, other items are used or equipped
  // and a message is built in texts[197].
  if (bs[2] == 11)
  {
    if (choice == 255)
    {
      return true;
    }  
    if (choice >= 30 && choice <= 40)
    {
      texts[197] = "此物品无法使用！";
    }
    else
      {
        useItem(choice);
		int indexOf = texts[itemTextIds[choice]].indexOf("/n");
		String itemName;
        if (-1 == indexOf)
        {
          itemName = texts[itemTextIds[choice]];
        }
        else
        {
          itemName = texts[itemTextIds[choice]].substring(indexOf + 2);
        }  
        if (choice >= 7 && choice <= 24)
        {  
          texts[197] = new StringBuffer().append("装备").append(itemName).toString();
        }
        else
        {	
          texts[197] = new StringBuffer().append("使用了一个").append(itemName).toString();
        }  
      }
    handleKey(bs, LvTale.KEY_CONFIRM);
    byte[] msgBs = new byte[28];
    setEventHeader(msgBs, (byte)-5, (byte)0, (byte)2);
    msgBs[4] = -3;
    msgBs[11] = -1;
    msgBs[12] = -1;
    msgBs[13] = 1;
    // Shows texts[197], which was set just above. Parent -3 is the item list that handleKey just
    // reopened over the status screen, so the message is drawn over both.
    msgBs[14] = -59;
    enqueueMessage(msgBs);
    if (processEvent(msgBs))
    {
      removeMessage(msgBs);
    }  
    return (true);

  }

  // Any other parent is marked finished and completed; false tells the list to drop its link.
  bs[5] |= 1;
  completeEvent(bs);
  return (false);

}  
  
  /**
   * The top two bits of bs[6] pick the kind: 0x40 NPC one tile up, 0x80 mirrored tile, 0xC0 big
   * sprite one tile up, 0 plain tile. The low six bits are the frame. bs[6] = 0x45 at row 10,
   * column 3 gives kind -4, frame 5, x 48, y 144, depth 176. Removal matches every field except
   * depth.
   */
  public final void applyEffects(byte[] bs, boolean add)
{
  if ((bs[5] & 2) == 0)
  {
    return;
  }  
  // Only the low four bits of the map byte are compared, matching drawEffects.
  if ((bs[1] & 15) != mapId)
  {
    return;
  }  
  int effectX = 0;
  int effectY = 0;
  int effectOff = 0;
  if ((bs[6] & 192) == 64)
  {
    effectX = -4;
    effectOff = tileHeight;
  }
  else if ((bs[6] & 192) == 128)
  {
    effectX = -8;
    effectOff = 0;
  }
  else if ((bs[6] & 192) == 192)
  {
    effectX = -6;
    effectOff = tileHeight;
  }
  else if ((bs[6] & 192) == 0)
  {
    effectX = 127;
    effectOff = 0;
  }  
  byte kind = (byte)(bs[6] & ~192);
  if (!add)
  {
    for (int i3 = 0; i3 < effectCount; i3++)
    {
      if (effects[i3] != null && effects[i3][0] == effectX && effects[i3][1] == kind && effects[i3][2] == (bs[26] & 255) * 16
          && effects[i3][3] == (bs[25] & 255) * 16 - effectOff && effects[i3][5] == bs[1])
      {
        effects[i3] = null;
      }  
    }
    return;
  }
  effects[effectCount] = new int[6];
  effects[effectCount][0] = effectX;
  effects[effectCount][1] = kind;
  effects[effectCount][2] = (bs[26] & 255) * 16;
  effects[effectCount][3] = (bs[25] & 255) * 16 - effectOff;
  // Depth is one tile below the record's row, so drawEffects draws the effect in front of the
  // player once the player's feet line is above that.
  effects[effectCount][4] = (bs[25] & 255) * 16 + 16;
  effects[effectCount][5] = bs[1];
  effectCount++;
} 
  
  /**
   * Sets id, map and kind, and clears the flags and both links so the event starts with no parent
   * and no linked event.
   */
  public static final void setEventHeader(byte[] bs, byte b1, byte b2, byte b3)
{
  bs[0] = b1;
  bs[1] = b2;
  bs[2] = b3;
  bs[5] = 0;
  bs[4] = -1;
  bs[3] = -1;
}
  
  /**
   * Reuses the first null or done slot, else appends; it does not check whether bs is already
   * queued.
   */
  public final void enqueueMessage(byte[] bs)
{
  for (short s = 0; s < messageCount; s++)
  {
    if (messageQueue[s] == null || (messageQueue[s][5] & 8) != 0)
    {
      messageQueue[s] = bs;
      return;
    }  
  }  
  messageQueue[messageCount++] = bs;
} 
  
  /**
   * Clears only the first slot holding this same array; messageCount is not lowered.
   */
  public final void removeMessage(byte[] bs)
{
  for (short s = 0; s < messageCount; s++)
  {
    if (messageQueue[s] == bs)
    {
      messageQueue[s] = null;
      break;
    }  
  }
} 
  
  
  /**
   * Re-enables every trigger zone.
   */
  public final void clearEventFlags()
{
  for (short s = 0; s < eventCount; s++)
  {
    eventList[s][1] &= -2;
  }  
} 
  /**
   * Reads /i.pak (trigger zones, map bounds, spawn entries), then /0.pak (effects and tile layers)
   * for the given map. Any read failure is swallowed and leaves the map partly loaded.
   */
  protected final void loadMap(short map)
{
  try
  {
    for (int i2 = 0; i2 < 3; i2++)
    {
      mapLayers[i2] = null;
    }
    System.gc();
    InputStream stream = getClass().getResourceAsStream("/i.pak");
    int eventTotal = stream.read();
    eventCount = 0;
    for (int i2 = 0; i2 < eventTotal; i2++)
    {
	  byte b1 = (byte)stream.read();
      byte b2 = (byte)stream.read();
      byte b3 = (byte)stream.read();
      byte b4 = (byte)stream.read();
      byte b5 = (byte)stream.read();
      byte b6 = (byte)stream.read();
      // Zone byte 1 is zeroed, so every zone starts enabled.
      byte[] bs = new byte[b6 + 7];
      bs[0] = b1;
      bs[1] = 0;
      bs[2] = b2;
      bs[3] = b3;
      bs[4] = b4;
      bs[5] = b5;
      bs[6] = b6;
      for (short s1 = 0; s1 < bs[6]; s1++)
      {
        bs[6 + s1 + 1] = (byte)stream.read();
      }
      // A zone is kept for this map or when its high four map bits are set.
      if (bs[0] == mapId || (bs[0] & 240) != 0)
      {
        eventList[eventCount++] = bs;
      }
	}
    int mapTotal = stream.read();
    // Map records are 7 bytes: three layer ids, then min X, max X, min Y, max Y in tiles.
    // Skipping map*7 lands on this map's record.
    stream.skip(map * 7);
    for (int i2 = 0; i2 < 3; i2++)
    {
       layerIds[i2] = stream.read();
    }
    mapMinX = stream.read() * 16;
    mapMaxX = stream.read() * 16;
    mapMinY = stream.read() * 16;
    mapMaxY = stream.read() * 16;
    // Skips the map records after this one to reach the spawn entries.
    stream.skip((mapTotal - 1 - map) * 7);
    int spawnCount = stream.read();
    int i2;
    for (i2 = 0; i2 < spawnCount; i2++)
    {
      int fromMap = stream.read();
      int toMap = stream.read();
      spawnX = stream.read() * 16;
      spawnY = stream.read() * 16;
      cameraX = (short)(stream.read() * 16);
      cameraY = (short)(stream.read() * 16);
      // The camera is the spawn point less cameraMargin, clamped to the map's left edge and to
      // mapMaxX - width + 16; spawn x 40 on a map starting at 0 gives camera x 8.
      if (spawnX - cameraMargin < mapMinX)
      {
        cameraX = (short)mapMinX;
      }
      else
      {
        cameraX = (short)(spawnX - cameraMargin);
      }  
      if (cameraX > mapMaxX - getWidth() + tileWidth)
      {
        cameraX = (short)(mapMaxX - getWidth() + tileWidth);
      }  
      if (spawnY - cameraMargin < mapMinY)
      {
        cameraY = (short)mapMinY;
      }
      else
      {
        cameraY = (short)(spawnY - cameraMargin);
      }  
      if (cameraY > mapMaxY - getHeight() + tileHeight)
      {
        cameraY = (short)(mapMaxY - getHeight() + tileHeight);
      }  
      facing = (short)stream.read();
      // Stops on the entry for previousMapId to mapId; if none matches, the last entry's spawn,
      // camera and facing remain.
      if (fromMap == previousMapId && toMap == mapId)
      {
        break;
      }  
    }

    stream.skip((spawnCount - 1 - i2) * 7);
    stream.close();
    System.gc();
    // /0.pak: one skipped byte, effect records of 10 bytes (map, signed kind, frame, then x, y and
    // depth each as tile and pixel bytes), then the tile layers.
    DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream("/0.pak"));
    stream1.read();
    effectCount = 0;
    int effectTotal = stream1.read();
    byte[] bs = new byte[2];
    for (int i3 = 0; i3 < effectTotal; i3++)
    {
      effects[effectCount] = new int[6];
      effects[effectCount][5] = stream1.read();
      effects[effectCount][0] = (byte)stream1.read();
      effects[effectCount][1] = stream1.read();
      stream1.readFully(bs, 0, 2);
      // Each position is tile * 16 + pixel, so bytes 3 and 5 give 53.
      effects[effectCount][2] = bs[0] * 16 + bs[1];
      stream1.readFully(bs, 0, 2);
      effects[effectCount][3] = bs[0] * 16 + bs[1];
      stream1.readFully(bs, 0, 2);
      effects[effectCount][4] = bs[0] * 16 + bs[1];
      // Records of other maps are overwritten by the next read because the count does not advance.
      if (effects[effectCount][5] == map)
      {  
        effectCount++;
      }  
    }
    int layerTotal = stream1.read();
    mapCols = (mapMaxX - mapMinX) / 16 + 1;
    mapRows = (mapMaxY - mapMinY) / 16 + 1;
    for (int i3 = 0; i3 < layerTotal; i3++)
    {
      int  tileCols = stream1.read();
      int tileRows = stream1.read();
      int i4;
      for (i4 = 0; i4 < 3; i4++)
      {
        if (i3 == layerIds[i4])
        {
          mapLayers[i4] = new byte[mapCols * mapRows];
          // Rows outside the window are skipped; inside it, the left margin is skipped, mapCols
          // bytes are read and the rest of the row is skipped.
          for (short s1 = 0; s1 < tileRows; s1++)
          {
            if (s1 < mapMinY / 16 || s1 > mapMaxY / 16)
            {
              stream1.skip(tileCols);
            }
            else
            {
              stream1.skip((mapMinX / 16));
              stream1.readFully(mapLayers[i4], (s1 - mapMinY / 16) * mapCols, mapCols);
              stream1.skip(tileCols - 1 - (mapMaxX / 16));
            }  
          }  
          break;
        }  
      }  
      // Layers not referenced by this map are skipped whole.
      if (i4 == 3)
      {
        stream1.skip(tileCols*tileRows);
      }  
    }  
    stream1.close();
    System.gc();
    return;

  }

  catch (Exception ignored)
  {
  }  
} 
  
  /**
   * Reads /d.pak: item, skill and enemy tables, area rectangles, then texts stored as two-byte
   * little-endian code units. A unit with a zero high byte becomes one byte, any other a
   * three-byte UTF-8 sequence, e.g. unit 0x4E2D (stored 2D 4E) becomes E4 B8 AD.
   */
  public final void loadStrings()
{
  // A text's length is one byte, so at most 255 input bytes and 381 output bytes, within both
  // buffers.
  byte[] bs = new byte[500];
  byte[] bs1 = new byte[1000];
  try
  {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d.pak"));
    stream.read();
    int count1 = stream.read();
    itemTextIds = new int[count1];
    for (int i4 = 0; i4 < count1; i4++)
    {
      itemTextIds[i4] = stream.read();
    }
    int count2 = stream.read();
    skillIds = new int[count2];
    skillLevels = new int[count2];
    for (int i4 = 0; i4 < count2; i4++)
    {
      skillIds[i4] = stream.read();
      skillLevels[i4] = stream.read();
    }
    int count3 = stream.read();
    enemyImageIds = new int[count3];
    enemyLevels = new int[count3];
    enemyNameIds = new int[count3];
    for (int i4 = 0; i4 < count3; i4++)
    {
      enemyImageIds[i4] = stream.read();
      enemyLevels[i4] = stream.read();
      enemyNameIds[i4] = stream.read();
    }
    int count4 = stream.read();
    regionBounds = new int[count4 * 4];
    for (int i4 = 0; i4 < count4 * 4; i4++)
    {
      regionBounds[i4] = stream.read();
    }
    int count5 = stream.read();
    for (int i4 = 0; i4 < count5; i4++)
    {
      int i5 = 0;
      // The text index is two bytes, high byte first.
      int textIndex = stream.read() * 256 + stream.read();
      int len = stream.read();
      stream.readFully(bs, 0, len);
      for(short s = 0; s < len / 2; s++)
      {
         if (bs[s * 2 + 1] == 0)
         {
           bs1[i5++] = bs[s * 2];
         }
	     else
         {
           bs1[i5++] = (byte)(0xe0 | bs[s * 2 + 1] >> 4 & 15);
           bs1[i5++] = (byte)(0x80 | bs[s * 2 + 1] << 2 & 60 | bs[s * 2] >> 6 & 3);
           bs1[i5++] = (byte)(0x80 | bs[s * 2] & 63);
         }
		
	  }
      bs1[i5] = 0;
      texts[textIndex] = new String(bs1, 0, i5, "UTF-8");
    }  
    return;
  }
  catch (Exception ignored) {}
} 
  
  
  /**
   * Cuts 45 tiles of 16 pixels row by row from the sheet; tile 17 comes from (32, 16).
   */
  public final void loadTiles()
{
  tileSheet = LvTale.loadImage(7);
  npcImage = LvTale.loadImage(4);
  for (int i = 0; i < tileSheetCols * tileSheetRows; i++)
  {
    tileImages[i] = Image.createImage(tileSheet, i % tileSheetCols * tileWidth, i / tileSheetCols * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE);
  }
  tileSheet = null;
} 
  
  public final void changeMap(int fromMap, int toMap, boolean reload)
{
  // previousMapId holds the map being left, because callers pass the old mapId here after setting
  // mapId to the new one. loadMap picks the spawn entry whose from-map and to-map equal
  // previousMapId and mapId.
  previousMapId = (short)fromMap;
  loadMapData();
  // When reload is false, only objects and position are reset and the map stays loaded.
  if (reload)
  {
    redrawNeeded = true;
    loadMap((short)toMap);
    triggerEvents();
  }
  // The player is placed at the last loaded spawn point even when the map is not reloaded.
  playerX = (short)spawnX;
  playerY = (short)spawnY;
  // Arriving on map 2 from map 1 places the player 8 pixels higher.
  if (fromMap == 1 && toMap == 2)
  {  
    playerY -= 8;
  }
} 
  
  /**
   * Queues the ids from index 2 of every row matching the transition, skipping done events.
   */
  public final void queueMapEvents(int fromMap, int toMap)
{
  int entry;
  for (entry = 0; entry < mapEntryEvents.length; entry++)
  {  
    if (fromMap == (mapEntryEvents[entry][0] & 255) && toMap == (mapEntryEvents[entry][1] & 255))
    {
      for (int i = 0; i < mapEntryEvents[entry].length - 2; i++)
      {
        byte[] bs = findEventById(mapEntryEvents[entry][2 + i]);
        if ((bs[5] & 8) == 0)
        {  
          enqueueMessage(bs);
        }  
      }
    }
  }  
} 

  
  /**
   * Map pixel to screen pixel along x.
   */
  final int toScreenX(int x)
{
  return (x - cameraX);
} 
  
  final int toScreenY(int y)
{
  return (y - cameraY);
}  
  public final int getRows()
{
  return mapRows;
} 
  
  public final int getCols()
{
  return mapCols;
} 
  /**
   * Column and row count from the map window's top-left.
   */
  public final byte getTile(int layer, int col, int row)
{
  return mapLayers[layer][row * mapCols + col];
} 
  
  /**
   * Takes a map pixel; anything outside the bounds, including x at or past mapMaxX, is blocked.
   * Only the listed tile ids of layer 0 are walkable.
   */
  public final boolean isWalkable(int x, int y)
{
  if (x < mapMinX || x >= mapMaxX || y < mapMinY || y >= mapMaxY)
  {
    return (false);
  }  
  int tile = getTile(0, (x - mapMinX) / tileWidth, (y - mapMinY) / tileHeight) & 127;
  if (tile == 0 || tile == 1 || tile == 2 || tile == 5 || tile == 11 || tile == 14 || tile == 17 || tile == 18 || tile == 23 || tile == 27 || tile == 30 || tile == 31 || tile == 32 || tile == 35 || tile == 36)
  {
    return (true);
  } 
  else
  {
    return (false);
  }  
} 
  
  /**
   * Repaints tiles only when flagged and clears the flag.
   */
  public final void refreshTiles(Graphics graphics)
{
  if (redrawNeeded)
  {
    drawTiles(graphics);
    redrawNeeded = false;
  }  
} 
  public final void drawTiles(Graphics graphics)
{
  for (int i = 0; i < 3; i++)
  {
    if (layerIds[i] != 255)
    {
      drawLayer(graphics, i, tileWidth, tileHeight, cameraX - mapMinX, cameraY - mapMinY, getWidth(), getHeight());

    }  
  }  
} 
  /**
   * frame is the player's feet line; before picks effects deeper than it. Each effect is culled by
   * a size for its kind, clipped to one frame and drawn mirrored for kinds -8 and -10.
   */
  public final void drawEffects(Graphics graphics, int frame, boolean before)
{
  for (int i = 0; i < effectCount; i++)
  {
    if (effects[i] != null && ((effects[i][5] & 15) == mapId) && (before ? effects[i][4] > frame : effects[i][4] <= frame))
    {  
      int width = 0;
      int height = 0;
      int shiftX = 0;
      int kind = effects[i][0];
      if (kind == 127 || kind == -8)
      {
        width = tileWidth;
        height = tileHeight;
      }  
      if (kind == -9)
      {
        shiftX = 24;
      }  
      if (kind == -4 || kind == -9)
      {
        width = tileWidth * 13 / 8;
        height = tileHeight * 45 / 16;
      }  
      if (kind == -6 || kind == -10)
      {
        width = tileWidth * 25 / 8;
        height = tileHeight * 47 / 16;
      }  
      if (effects[i][2] > cameraX - width && effects[i][2] < cameraX + getWidth()
          && effects[i][3] > cameraY - height && effects[i][3] < cameraY + getHeight())
      {    
        Image image = getTileImage(kind, effects[i][1]);
        if (kind == -6 || kind == -10)
        {
          graphics.setClip(effects[i][2] - cameraX, effects[i][3] - cameraY, LvTale.spriteFrameWidth == 0 ? image.getWidth() : LvTale.spriteFrameWidth, height);
        }  
        if (kind == -9 || kind == -4)
        {
          graphics.setClip(effects[i][2] - cameraX, effects[i][3] - cameraY, 24, 39);
          graphics.drawImage(image, effects[i][2] - cameraX - shiftX, effects[i][3] - cameraY, Graphics.TOP | Graphics.LEFT);
        }
		else 
        {
          if (kind == -8 || kind == -10)
          {
            graphics.drawRegion(image, 0, 0, width, image.getHeight(), Sprite.TRANS_MIRROR, effects[i][2] - cameraX, effects[i][3] - cameraY, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            graphics.drawImage(image, effects[i][2] - cameraX, effects[i][3] - cameraY, Graphics.TOP | Graphics.LEFT);
          }  
        }  
        graphics.setClip(0, 0, getWidth(), getHeight());

      }  
    }
  }  
} 
  /**
   * Moves the camera one pixel at a time until the box is at least cameraMargin inside each edge
   * or a map edge stops it. On a 176-pixel screen a 23-pixel box at x - camera 130 exceeds 176 -
   * 32 - 23 = 121, so the camera moves 9 right.
   */
  public final boolean scrollCamera(int x, int y, int w, int h)
{
  boolean moved = false;
  int startX = cameraX;
  int newX = startX;
  int startY = cameraY;
  int newY = startY;
  for (; x - newX < cameraMargin && newX > mapMinX; newX--)
  {
    moved = true;
  }  
  for (; (x - newX > getWidth() - cameraMargin - w) && newX < mapMaxX - getWidth() + tileWidth; newX++)
  {
    moved = true;
  }  
  for (; y - newY < cameraMargin && newY > mapMinY; newY--)
  {
    moved = true;
  }  
  for (; y - newY > getHeight() - cameraMargin - h && newY < mapMaxY - getHeight() + tileHeight; newY++)
  {
    moved = true;
  }  
  cameraX += newX - startX;
  cameraY += newY - startY;
  if (moved)
  {
    redrawNeeded = true;
  }  
  return (moved);

} 
  /**
   * Level 1 gives max life 45 and max energy 35; the player starts with two of items 0 and 1 and
   * the first two skills.
   */
  public final void initNewGame()
{
  items[0] = 2;
  items[1] = 2;
  level = 1;
  updateLevelStats(1);
  life = maxLife;
  energy = maxEnergy;
  learnedCount = 2;
  learnedSkills[0] = ANIM_HIT;
  learnedSkills[1] = ANIM_SKILL;
  if (playerImage == null)
  {
    playerImage = LvTale.loadImage(5);
  }  
} 
  /**
   * Returns 2 for soft keys and other non-direction keys. For a direction it sets bit 0, and bit 1
   * when no trigger zone was hit, then tries the step.
   */
  public final byte handleMoveKey(int key)
{
  if (LvTale.keyKind(key) != 0)
  {
    return 0x02;
  }  
  int gameAction = getGameAction(key);
  int nx;
  nx = playerX;
  int ny;
  ny = playerY;
  if (Canvas.UP == gameAction)
  {
    facing = 0;
    ny -= stepSize;
    walkFrame = 1 - walkFrame;
  }
  else if (Canvas.DOWN == gameAction)
  {
    facing = 1;
    ny += stepSize;
    walkFrame = 1 - walkFrame;
  }
  else if (Canvas.LEFT == gameAction)
  {
    facing = 2;
    nx -= stepSize;
    walkFrame = 1 - walkFrame;
  }
  else if (Canvas.RIGHT == gameAction)
  {
    facing = 3;
    nx += stepSize;
    walkFrame = 1 - walkFrame;
  }
  else
  {
    return 0x02;
  }  
  byte result = 1;
  if (!hitsEventZone(nx, ny))
  {
    result |= 2;
    if (tryMove(nx, ny, key))
    {  
      // Each step regains 1/300 of max life and energy, so 600 max life gives 2 per step and below
      // 300 gives none.
      life += maxLife / 300;
      if (life > maxLife)
      {
        life = maxLife;
      }  
      energy += maxEnergy / 300;
      if (energy > maxEnergy)
      {
        energy = maxEnergy;
      }  
      stepCount++;
      if (stepCount >= 20)
      {
        clearEventFlags();
        stepCount = 0;
      }        
    }  
    // Tiles are redrawn after every step that hits no trigger zone, whether or not the camera
    // scrolled.
    if (!scrollCamera((short)(playerX + hitOffsetX), (short)(playerY + hitOffsetY), hitW, hitH))
    {
      redrawNeeded = true;
    }  
  } 
  return (result);

} 
  
  /**
   * Probes the feet box, then the same box moved left by feetOffsetX, so both positions can
   * trigger zones.
   */
  protected final boolean hitsEventZone(int x, int y)
{
  if (triggerObjects(facing, x + feetOffsetX, y + feetOffsetY, feetW, feetH))
  {
    return true;
  }  
  if (triggerObjects(facing, x, y + feetOffsetY, feetW, feetH))
  {
    return true;
  }  
  return false;
} 
  
  public final void drawPlayer(Graphics graphics)
{
  int clipX = graphics.getClipX();
  int clipY = graphics.getClipY();
  int clipW = graphics.getClipWidth();
  int clipH = graphics.getClipHeight();
  Image image = getTileImage(-5, facing * 2 + walkFrame);
  int sx = toScreenX(playerX);
  int sy = toScreenY(playerY);
  int offX = getEffectOffsetX(-5, facing * 2 + walkFrame);
  int offY = getEffectOffsetY(-5, facing * 2 + walkFrame);
  graphics.setClip(sx, sy, playerW, playerH);
  graphics.drawImage(image, sx + offX, sy + offY, Graphics.TOP | Graphics.LEFT);
  graphics.setClip(0, 0, getWidth(), getHeight());
  // On map 6 the second NPC frame is drawn 28 pixels left of the player.
  if (mapId == 6)
  {
    Image image1 = getTileImage(-4, 1);
    graphics.setClip(sx - 28, sy + 6, 24, 39);
    graphics.drawImage(image1, sx - 28 - 24, sy + 6, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, getWidth(), getHeight());
  }  
} 
  /**
   * Tests two points on the leading edge of the feet box. If either is blocked and sliding is on,
   * sideways offsets from 0 to slideStep - 1 are tried, first on the positive side then the
   * negative, and the step is moved by the first clear one; moving up with a wall on the left and
   * space 3 pixels right moves x by 3.
   */
  public final boolean tryMove(int nx, int ny, int key)
{
  int i3 = nx + feetOffsetX;
  int i4 = ny + feetOffsetY;
  int i5;
  int i6;
  int i7;
  int i8;
  int i9;
  int ac;
  if (nx - playerX < 0)
  {
    i5 = i3;
    i6 = i4;
    i7 = i5;
    i8 = i6 + feetH - 1;
    i9 = 0;
    ac = slideStep;
  }
  else if (ny - playerY < 0)
  {
    i5 = i3 + 4;
    i6 = i4;
    i7 = i5 + feetW - 4;
    i8 = i6;
    i9 = slideStep;
    ac = 0;
  }
  else if (nx - playerX > 0)
  {
    i5 = i3 + feetW - 4;
    i6 = i4;
    i7 = i5;
    i8 = i6 + feetH - 1;
    i9 = 0;
    ac = slideStep;
  }
  else if (ny - playerY > 0)
  {
    i5 = i3 + 4;
    i6 = i4 + feetH - 1;
    i7 = i5 + feetW - 4;
    i8 = i6;
    i9 = slideStep;
    ac = 0;
  }
  else
  {
    return false;
  }  
  boolean e1 = isWalkable(i5, i6);
  boolean e2 = isWalkable(i7, i8);
  if (false == e1 || false == e2)
  {
    if (!canSlide)
    {
      return false;
    }  
    int i10 = i9;
    int i11 = ac;
    while (i10 != 0 || i11 != 0)
    {
      boolean e3 = isWalkable(i5 + i9 - i10, i6 + ac - i11);
      boolean e4 = isWalkable(i7 + i9 - i10, i8 + ac - i11);
      if (false == e3 || false == e4)
      {
        boolean e5 = isWalkable(i5 - i9 + i10, i6 - ac + i11);
        boolean e6 = isWalkable(i7 - i9 + i10, i8 - ac + i11);
        if (false == e5 || false == e6)
        {
          if (i9 > 0)
          {
            i10--;
          }  
          if (ac > 0)
          {
            i11--;
          }  
        }
        else
        {
          nx -= i9 - i10;
          ny -= ac - i11;
          break;
        }  
      }
      else
      {  
        nx += i9 - i10;
        ny += ac - i11;
        break;
      }  
    }  
    if (i10 == 0 && i11 == 0)
    {
      return false;
    }  
  }  
  boolean moved = false;
  // Each axis is accepted separately, and only while the hit box stays inside the map window.
  if (nx + hitOffsetX >= mapMinX && nx + hitOffsetX + hitW <= mapMinX + getCols() * tileWidth && nx != playerX)
  {
    moved = true;
    playerX = nx;
  }  
  if (ny + hitOffsetY >= mapMinY && ny + hitOffsetY + hitH <= mapMinY + getRows() * tileHeight && ny != playerY)
  {
    moved = true;
    playerY = ny;
  }  
  return (moved);

} 
  public final short getEnemyLevel(short s)
{
  return (short)enemyLevels[s];
} 
  
  /**
   * 20 * level squared: a level 5 enemy has 500.
   */
  public final short getEnemyMaxHp(short s)
{
  short c1 = getEnemyLevel(s);
  return (short)(20 * c1 * c1);
} 
  
  /**
   * Enemy level squared times 20 divided by the player's level: 250 for a level 5 enemy against
   * level 2.
   */
  public final short getEnemyAttack(short s)
{
  short c1 = getEnemyLevel(s);
  return (short)(c1 * 20 * c1 / level);
} 
  
  /**
   * Plain attacks use (level squared + 6 * level) raised by attackBonus percent; the listed skills
   * replace it. The result is scaled by player level over enemy level: level 2 with 10 percent
   * bonus gives 17, so 17 * 2 / 4 = 8 against a level 4 enemy.
   */
  public final short getDamage(short s, short s1)
{
  short c1 = getEnemyLevel(s);
  int i = (level * level + 6 * level) * (100 + attackBonus) / 100;
  if ((s1 == ANIM_SKILL))
  {
    i = 30 + 4 * level * level;
  }
  else if ((s1 == ANIM_HIT))
  {
    i = 230 + (44 * level * level / 100);
  }
  else if ((s1 == ANIM_MAGIC))
  {
    i = 1000 + 4 * level * level;
  }
  else if ((s1 == ANIM_BIG))
  {
    i = 1000 + 4 * level * level;
  }  
  int result = i * level / c1;
  if (result < 0)
  {
    result = 0;
  }  
  return (short)result;
} 
  
  /**
   * Enemy attack less defenseBonus percent, kept between 0 and 30000; 250 with 20 percent defense
   * gives 200. The skill argument is not used.
   */
  public final short getEnemyDamage(short s, short s1)
{
  int i = getEnemyAttack(s) * (100 - defenseBonus) / 100;
  if (i < 0)
  {
    i = 0;
  }  
  if (i > 30000)
  {
    i = 30000;
  }  
  return (short)i;
} 
  
  /**
   * Level is capped per skill before the formula: the skill 0 cost at level 3 is 27 + 57 + 50 =
   * 134. Unlisted ids, including plain attack 99, cost 0.
   */
  public final short getSkillCost(short s)
{
  int w = level;
  if (s == ANIM_HIT)
  {
    if (w > 10)
    {  
      w = 10;
    }
    return (short)(3 * w * w + 19 * w + 50);
  }
  if (s == ANIM_SKILL)
  {
    if (w > 14)
    {  
      w = 14;
    }
    return (short)(4 * w * w + 19 * w + 150);
  }
  if (s == ANIM_MAGIC)
  {
    if (w > 16)
    {  
      w = 16;
    }
	return (short)(3 * w * w + 10 * w + 900);
  }
  if (s == ANIM_BIG)
  {
    if (w > 21)
    {  
      w = 21;
    }
	return (short)(4 * w * w + 10 * w + 1500);
  }
  if (s == ANIM_HEAL)
    return 200;
  return 0;
} 
  
  /**
   * 5 times 3 to the enemy level, then halved that many times with integer division: level 2 gives
   * 45, 22, then 11.
   */
  public final short getEnemyExp(short s)
{
  int i = 5;
  for (short s1 = 0; s1 < enemyLevels[s]; s1++)
  {
    i *= 3;
  }  
  for (short s1 = 0; s1 < enemyLevels[s]; s1++)
  {
    i /= 2;
  }  
  return (short)i;
} 
  
  public final String gainExp(short amount)
{
  totalExp += amount;
  String message = new StringBuffer().append("获得").append(amount).append("点经验").toString();
  int threshold = 0;
  // Total experience needed for the next level is summed over every level so far, and only one
  // level can be gained per call. Example at level 1: next = 2, factor = 12, growth = 800*167/150
  // = 890, threshold = 12*(890+3200)/1000 = 49.
  for (int lvl = 1; lvl < level + 1; lvl++)
  {
    int next = lvl + 1;
    int factor = next * next * (next + 1);
    int growth = 800;
    for (int k = 1; k < next; k++)
    {
      growth = growth * (165 + next) / 150;
    }  
    threshold += factor * (growth + 3200) / 1000;
  }  
  // At most one level is gained per call.
  int newLevel = level + 1;
  if (totalExp >= threshold)
  {
    updateLevelStats(newLevel);
    life = maxLife;
    energy = maxEnergy;
    message = new StringBuffer().append(message).append("。").append(playerName).append("升为").append(newLevel + 9).append("级").toString();
    for (int skill = 0; skill < skillLevels.length; skill++)
    {
      // Skills whose learn level lies above the old level and at or below the new one are learned
      // now.
      if (skillLevels[skill] > level && skillLevels[skill] <= newLevel)
      {
        learnedSkills[learnedCount] = (short)skill;
        learnedCount++;
		int indexOf = texts[skillIds[skill]].indexOf("/n");
		String skillName;
        if (indexOf == -1)
        {
          skillName = texts[skillIds[skill]];
        }  
        else
        {
          skillName = texts[skillIds[skill]].substring(indexOf + 2);
        }              
        message = new StringBuffer().append(message).append("，学会").append(skillName).toString();
      }  
    }  
    // The level is raised only after the skill check, which needs the old level.
    level = newLevel;
    return message;
  }
  return message;
} 
  
  public final void updateLevelStats(int lvl)
{
  // Level 2 gives maxLife 120 and maxEnergy 110. Items 18 and 19 in slot 2 add 20% to these.
  maxLife = 15 * lvl * lvl + 30 * lvl;
  if (equipSlots[2] == 18)
  {
    maxLife = 120 * maxLife / 100;
  }  
  if (life > maxLife)
  {
    life = maxLife;
  }  
  maxEnergy = 20 * lvl * lvl + 15 * lvl;
  if (equipSlots[2] == 19)
  {
    maxEnergy = 120 * maxEnergy / 100;
  }  
  if (energy > maxEnergy)
  {
    energy = maxEnergy;
  }  
} 
  
  /**
   * Returns 0 when none are held, -1 after equipping, and the amount restored for consumables.
   */
  public final short useItem(short s)
{
  if (items[s] <= 0)
  {
    return 0;
  }  
  // Sets the percent bonus of weapon and armour ids; other ids keep the current bonuses.
  if (s == 6)
  {
    attackBonus = 0;
  }
  else if (s == 7)
  {
    attackBonus = 10;
  }
  else if (s == 8)
  {
    attackBonus = 15;
  }
  else if (s == 9)
  {
    attackBonus = 20;
  }
  
  else if (s == 12)
  {
    defenseBonus = 0;
  }
  else if (s == 13)
  {
    defenseBonus = 10;
  }
  else if (s == 14)
  {
    defenseBonus = 15;
  }
  else if (s == 15)
  {
    defenseBonus = 25;
  }
  else if (s == 16)
  {
    defenseBonus = 20;
  }  
  // Swapping returns the old item to the inventory: equipping 8 while slot 0 holds 6 raises
  // items[6], lowers items[8] and puts 8 in the slot.
  if (s >= 6 && s <= 30)
  {
    if (equipSlots[(s - 6) / 6] != 255)
    {
      items[equipSlots[(s - 6) / 6]]++;
    }  
    items[s]--;
    equipSlots[(s - 6) / 6] = s;
    updateLevelStats(level);
    return -1;
  }
  int i = 0;
  // Items 0, 1 and 5 refill life, capped at the missing amount, and return it with bit 15 set.
  // Items 2, 3 and 4 refill energy without the flag.
  if (s == 0 || s == 1 || s == 5)
  {
    if (s == 0)
    {
      i = 100;
    }
    if (s == 1)
    {
      i = 300;
    }
    if (s == 5)
    {
      i = 30 * maxLife / 100;
    }
    if (maxLife - life < i)
    {
      i = (short)(maxLife - life);
    }
    life += i;
    i |= 32768;
    items[s]--;
  }
  if (s == 2 || s == 3 || s == 4)
  {
    if (s == 3)
    {
      i = 300;
    }
    if (s == 2)
    {
      i = 500;
    }
    if (s == 4)
    {
      i = 30 * maxEnergy / 100;
    }
    if (maxEnergy - energy < i)
    {
      i = (short)(maxEnergy - energy);
    }
    energy += i;
    items[s]--;
  }  
  return (short)i;

} 
  /**
   * Rewrites the store as a single record; the field order must match loadGame.
   */
  public final boolean saveGame()
{
  try
  {
    // Opening with create first makes sure the store exists, since deleting a missing store
    // throws.
    RecordStore store = RecordStore.openRecordStore("LvTale", true);
    store.closeRecordStore();
    RecordStore.deleteRecordStore("LvTale");
    store = RecordStore.openRecordStore("LvTale", true);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream stream1 = new DataOutputStream(stream);
    stream1.writeShort(previousMapId);
    stream1.writeShort(mapId);
    stream1.writeInt(cameraX);
    stream1.writeInt(cameraY);
    stream1.writeInt(playerX);
    stream1.writeInt(playerY);
    stream1.writeInt(facing);
    stream1.writeInt(maxLife);
    stream1.writeInt(life);
    stream1.writeInt(maxEnergy);
    stream1.writeInt(energy);
    stream1.writeInt(level);
    stream1.writeInt(totalExp);
    stream1.writeInt(gold);
    for (int i = 0; i < 50; i++)
    {
      stream1.writeShort(items[i]);
    }  
    for (int i = 0; i < 4; i++)
    {
      stream1.writeInt(equipSlots[i]);
    }  
    stream1.writeInt(attackBonus);
    stream1.writeInt(defenseBonus);
    stream1.writeInt(learnedCount);
    for (short s = 0; s < learnedCount; s++)
    {
      stream1.writeShort(learnedSkills[s]);
    }  
    stream1.writeShort(puzzleCount);
    stream1.writeShort(knownCount);
    for (short s = 0; s < knownCount; s++)
    {
      stream1.writeByte(knownTypes[s]);
    }  
    stream.flush();
    byte[] bs = stream.toByteArray();
    store.addRecord(bs, 0, bs.length);
    stream.close();
    stream1.close();
    store.closeRecordStore();
    return (true);

  }
  catch (Exception ignored)
  {
    return (false);

  }  
} 
  
  /**
   * Reads the first record in the same field order as saveGame; only fields are restored, no map
   * or tiles are loaded here. Returns false when there is no record or reading fails.
   */
  public final boolean loadGame()
{
  try
  {
    RecordStore store = RecordStore.openRecordStore("LvTale", true);
    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
    if (enumeration.numRecords() == 0)
    {
      store.closeRecordStore();
      return (false);

    }  
    byte[] bs = enumeration.nextRecord();
    ByteArrayInputStream stream = new ByteArrayInputStream(bs);
    DataInputStream stream1 = new DataInputStream(stream);
    previousMapId = stream1.readShort();
    mapId = stream1.readShort();
    cameraX = stream1.readInt();
    cameraY = stream1.readInt();
    playerX = stream1.readInt();
    playerY = stream1.readInt();
    facing = stream1.readInt();
    maxLife = stream1.readInt();
    life = stream1.readInt();
    maxEnergy = stream1.readInt();
    energy = stream1.readInt();
    level = stream1.readInt();
    totalExp = stream1.readInt();
    gold = stream1.readInt();
    for (int i = 0; i < 50; i++)
    {
      items[i] = stream1.readShort();
    }  
    for (int i = 0; i < 4; i++)
    {
      equipSlots[i] = stream1.readInt();
    }  
    attackBonus = stream1.readInt();
    defenseBonus = stream1.readInt();
    learnedCount = stream1.readInt();
    for (int i = 0; i < learnedCount; i++)
    {
      learnedSkills[i] = stream1.readShort();
    }
    puzzleCount = stream1.readShort();  
    knownCount = stream1.readShort();
    for (int i = 0; i < knownCount; i++)
    {
      knownTypes[i] = stream1.readByte();
    }  
    stream.close();
    stream1.close();
    enumeration.destroy();
    store.closeRecordStore();
    return (true);

  }
  catch (Exception ignored)
  {
    return (false);

  }  
} 
  
  /**
   * Sets the done flag and adds the id to knownTypes once, compared as unsigned bytes.
   */
  public final void markEventDone(byte[] bs)
{
  bs[5] |= 8;
  short s;
  for (s = 0; s < knownCount && (knownTypes[s] & 255) != (bs[0] & 255); s++)
  {
  }
  if (s == knownCount)
  {
    knownTypes[knownCount++] = bs[0];
  }  
} 
  /**
   * Same scan as drawScene: the topmost entry that is neither null nor done, or null.
   */
  byte[] topVisibleMessage()
{
  if (messageCount <= 0)
  {
    return null;
  }  
  int i;
  for (i = messageCount - 1; i >= 0 && (messageQueue[i] == null || (messageQueue[i][5] & 8) != 0); i--)
  {
  }  
  if (i < 0)
  {
    return null;
  }  
  return messageQueue[i];
} 
  /**
   * Draws a 25 x 25 tile window around the player, clamped to the map, as 2-pixel white dots for
   * walkable tiles at the top right, with the player as a red dot; on a 176-pixel screen it starts
   * at x 176 - 48 - 1 = 127.
   */
  public final void drawMinimap(Graphics graphics)
{
  if (hasPendingMessage())
  {
    return;
  }  
  if (!showMinimap)
  {
    return;
  }  
  int span = 12;
  int firstCol;
  if (playerX / tileWidth - span < mapMinX / tileWidth)
  {  
    firstCol = mapMinX / tileWidth;
  }    
  else
  {
    firstCol = playerX / tileWidth - span;
  }  
  int lastCol;
  if (firstCol + 2 * span > mapMaxX / tileWidth)
  {   
    lastCol = mapMaxX / tileWidth;
  }    
  else
  {
    lastCol = firstCol + 2 * span;
  }  
  int firstRow;
  if (playerY / tileHeight - span < mapMinY / tileHeight)
  {   
    firstRow = mapMinY / tileHeight;
  }    
  else
  {
    firstRow = playerY / tileHeight - span;
  }  
  int lastRow;
  if (firstRow + 2 * span > mapMaxY / tileHeight)
  {   
    lastRow = mapMaxY / tileHeight;
  }    
  else
  {
    lastRow = firstRow + 2 * span;
  }  
  int dot = 2;
  int originX = getWidth() - span * 2 * dot - 1;
  int originY = 0;
  graphics.setColor(0xffffff);
  for (int row = firstRow; row <= lastRow; row++)
  {
    for (int col = firstCol; col <= lastCol; col++)
    {
      if (isWalkable(col * tileWidth, row * tileHeight))
      {
        graphics.fillRect(originX + (col - firstCol) * dot, originY + (row - firstRow) * dot, dot, dot);
      }  
    }
  }  
  graphics.setColor(0xff0000);
  graphics.fillRect( originX + ((playerX + feetOffsetX) / tileWidth - firstCol) * dot, originY + ((playerY + feetOffsetY) / tileHeight - firstRow) * dot, dot, dot);
} 
  

  /**
   * Only on maps whose first layer id is 1; shows the name of the first area rectangle holding the
   * player's feet tile in a box at the top left.
   */
  public final void drawAreaName(Graphics graphics)
{

  if (hasPendingMessage())
  {
    return;
  }  
  if (layerIds[0] != 1)
  {
    return;
  }  
  String[] names =  {
      "纤影阁", "风竹院", "回风廊", "朝霞阁", "闲云亭", "霞日廊", "映月小筑", "嵌雨亭", "百花轩", "星驿轩", "夜月阁", "抚风轩"
  };
  int tx = (playerX + feetOffsetX) / tileWidth;
  int ty = (playerY + feetOffsetY) / tileHeight;
  int i2 = 0;
  for (; i2 < regionBounds.length / 4; i2++)
  {
    if (tx < (regionBounds[i2 * 4]) || ty < (regionBounds[i2 * 4 + 1]) || tx > (regionBounds[i2 * 4 + 2]) || ty > (regionBounds[i2 * 4 + 3]))
    {
      continue;
    }  
    int nameWidth = TextCanvas.font.stringWidth(names[i2]);
    graphics.setColor(0x520a01);
    graphics.fillRect(0, 0, nameWidth + 4, TextCanvas.font.getHeight() + 2);
    graphics.setColor(0xf6c433);
    graphics.drawRect( 0, 0, nameWidth + 4, TextCanvas.font.getHeight() + 2);
    graphics.setColor(0xffffff);
    graphics.setFont(TextCanvas.font);
    graphics.drawString(names[i2], 2, 2, Graphics.LEFT | Graphics.TOP);
    break;
  }
} 
  /**
   * Border strips from cursorImage across the top and bottom of the given canvas.
   */
  public static final void drawBackground(Graphics graphics, Canvas canvas)
{
  for (int i = 0; i < canvas.getWidth() / 16 + 1; i++)
  {
    graphics.setClip(i * 16, 0, 16, 9);
    graphics.drawImage(LvTale.cursorImage, i * 16, -9, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(i * 16, canvas.getHeight() - 8, 16, 9);
    graphics.drawImage(LvTale.cursorImage, i * 16, canvas.getHeight() - 7 - 9, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
  }
} 
  
  /**
   * Draws a 40 x 42 cell of battleImage and a 16-pixel cell to its left, offset by dx and dy for
   * animation.
   */
  public final void drawLeftHud(Graphics graphics, int dx, int dy)
{
  int x = hudBaseX - 16 + dx;
  int y = hudBaseY - 42 + dy;
  graphics.setClip(x, y, 40, 42);
  graphics.drawImage(LvTale.battleImage, x - 40, y - 48, Graphics.TOP | Graphics.LEFT);
  graphics.setClip(x - 16, y, 16, 16);
  graphics.drawImage(LvTale.battleImage, x - 16 - 16, y - 48, Graphics.TOP | Graphics.LEFT);
  graphics.setClip(0, 0, getWidth(), getHeight());
} 
  
  /**
   * Leaves the clip on the arrow cell; drawEvent resets it afterwards.
   */
  public final void drawRightHud(Graphics graphics, int dx, int dy)
{
  int x = hudBaseX + dx;
  int y = hudBaseY + dy - 48;
  graphics.setClip(x, y, 32, 48);
  graphics.drawImage(LvTale.battleImage, x - 48, y, Graphics.TOP | Graphics.LEFT);
  graphics.setClip(x + 32, y + 8, 16, 16);
  graphics.drawImage(LvTale.pageArrowImage, x + 32, y + 8 - 32, Graphics.TOP | Graphics.LEFT);
} 
  
  /**
   * Draws a 32 x 48 cell of battleImage left of the HUD, offset by dx and dy.
   */
  public final void drawBottomHud(Graphics graphics, int dx, int dy)
{
  graphics.setClip(hudBaseX - 48 + dx, hudBaseY - 48 + dy, 32, 48);
  graphics.drawImage(LvTale.battleImage, hudBaseX - 48 + dx - 16, hudBaseY - 48 + dy, Graphics.TOP | Graphics.LEFT);
  graphics.setClip(0, 0, getWidth(), getHeight());
} 
  
}
