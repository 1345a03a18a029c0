/*
 * Runs a menu-driven, turn-based, multi-event game on a 176 by 220 screen as a state machine.
 * paint draws the splash and loading screens itself and otherwise calls update, which picks a
 * per-screen method from the static state field and drives the current mode object while in state
 * 4. onShow binds the drawing surface and runs initGame, which loads length-prefixed text and
 * seven image groups while reporting progress, then opens the title screen. Turn and score
 * progress lives in static fields (progress, playerIndex, humanCount, stageScores, stageCleared,
 * scoreTable) shared by beginStage, updateStageSelect and updateResult, and saveGame and loadGame
 * move them to and from a single record in a fixed order. Text is drawn from four bitmap fonts
 * through glyphIndex, glyphAdvance and drawGlyphs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most game state is static, so every instance and every static helper sees one shared game, and
 * screen must be set by onShow before any drawing helper is called.
 */
public final class GameCanvas {
  // background colour behind each splash screen
  public static final int[] DEFAULT_COLORS = new int[] { 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF };

  /**
   * Only row 10 is read in this class: its fourth entry is an extra upward offset for the sprite
   * drawn above the first-place column in updateStandings.
   */
  public static final int[][] LAYOUT_RECTS = new int[][] {
      new int[] { 0x0, 0x184, 0x31, 0x56 },
      new int[] { 0x0, 0x350, 0x31, 0x36 },
      new int[] { 0x0, 0x2CC, 0x31, 0x3E },
      new int[] { 0x0, 0x30F, 0x31, 0x3C },
      new int[] { 0x0, 0x235, 0x31, 0x47 },
      new int[] { 0x0, 0x281, 0x31, 0x46 },
      new int[] { 0x0, 0x1DE, 0x31, 0x52 },
      new int[] { 0x0, 0x6A, 0x31, 0x59 },
      new int[] { 0x0, 0xC8, 0x31, 0x59 },
      new int[] { 0x0, 0x126, 0x31, 0x59 },
      new int[] { 0x0, 0x0, 0x31, 0x65 } };

  public static final int[] ROW_OFFSETS = new int[] { 0x24, 0x12, 0x13, 0x14, -0x9, -0x29, -0x20, -0x2F, -0x30, -0x30, -0x33 };

  public static final int[] ROW_SPACING = new int[] { -0x2, -0x2, -0x2, -0x2, -0x2, -0xC, 0x0, 0x4, 0x4, 0x4, 0xE };

  public static final int[][] ICON_RECTS = new int[][] {
      new int[] { 0x10, 0x0, 0x8, 0x24 },
      new int[] { 0x0, 0x0, 0x8, 0x26 },
      new int[] { 0x8, 0x0, 0x8, 0x25 },
      new int[] { 0x18, 0x0, 0x8, 0x24 },
      new int[] { 0x20, 0x0, 0x8, 0x24 },
      new int[] { 0x28, 0x0, 0x8, 0x23 },
      new int[] { 0x30, 0x0, 0x7, 0x24 } };

  public static final int[][] ICON_INFO = new int[][] {
      new int[] { 0x2, 0x9 },
      new int[] { 0x2, 0x8 },
      new int[] { 0x2, 0x9 },
      new int[] { 0x2, 0x9 },
      new int[] { 0x2, 0xA },
      new int[] { 0x2, 0xB },
      new int[] { 0x3, 0xC } };

  public static final int[][] HUD_RECTS = new int[][] {
      new int[] { 0x10, 0x0, 0x8, 0x24 },
      new int[] { 0x18, 0x0, 0x8, 0x24 },
      new int[] { 0x28, 0x0, 0x8, 0x23 },
      new int[] { 0x20, 0x0, 0x8, 0x24 },
      new int[] { 0x0, 0x0, 0x8, 0x26 },
      new int[] { 0x8, 0x0, 0x8, 0x25 },
      new int[] { 0x30, 0x0, 0x7, 0x24 } };

  public static final int[][] HUD_INFO = new int[][] {
      new int[] { 0x1B, 0x9 },
      new int[] { 0x1B, 0xA },
      new int[] { 0x1B, 0xB },
      new int[] { 0x1B, 0x9 },
      new int[] { 0x1B, 0x8 },
      new int[] { 0x1B, 0x9 },
      new int[] { 0x1B, 0xC } };

  public static final int[][] DIGIT_INFO = new int[][] {
      new int[] { 0xA, 0xA },
      new int[] { 0xA, 0xA },
      new int[] { 0xA, 0xB },
      new int[] { 0xA, 0xA },
      new int[] { 0xA, 0xA },
      new int[] { 0xA, 0xB },
      new int[] { 0xA, 0xB } };

  public static final int[][] BUTTON_RECTS = new int[][] {
      new int[] { 0x20, 0x0, 0xF, 0x1A },
      new int[] { 0x3E, 0x0, 0xF, 0x1A },
      new int[] { 0x11, 0x0, 0xF, 0x1A },
      new int[] { 0x2F, 0x0, 0xF, 0x1A },
      new int[] { 0x4D, 0x0, 0xF, 0x19 },
      new int[] { 0x5C, 0x0, 0xF, 0x19 },
      new int[] { 0x0, 0x0, 0x11, 0x18 } };

  public static final int[][] BUTTON_INFO = new int[][] {
      new int[] { 0xB, 0x18 },
      new int[] { 0xB, 0x18 },
      new int[] { 0xB, 0x19 },
      new int[] { 0xB, 0x18 },
      new int[] { 0xB, 0x18 },
      new int[] { 0xB, 0x19 },
      new int[] { 0xA, 0x19 } };

  public static final int[][] MENU_INFO = new int[][] {
      new int[] { 0xE, 0x3 },
      new int[] { 0xE, 0x3 },
      new int[] { 0xE, 0x4 },
      new int[] { 0xE, 0x3 },
      new int[] { 0xE, 0x3 },
      new int[] { 0xE, 0x4 },
      new int[] { 0xE, 0x5 } };

  public static final int[][] TEXT_RECTS = new int[][] {
      new int[] { 0x23, 0x0, 0x23, 0x1E },
      new int[] { 0xD1, 0x15, 0x1D, 0x11 },
      new int[] { 0xB3, 0x15, 0x1E, 0x13 },
      new int[] { 0xD1, 0x0, 0x1E, 0x14 },
      new int[] { 0xB3, 0x0, 0x1E, 0x15 },
      new int[] { 0x0, 0x2A, 0x1E, 0x16 },
      new int[] { 0x46, 0x21, 0x1C, 0x1E },
      new int[] { 0x7D, 0x1E, 0x1C, 0x1D },
      new int[] { 0x7D, 0x0, 0x1C, 0x1E },
      new int[] { 0x99, 0x0, 0x1A, 0x20 },
      new int[] { 0x63, 0x0, 0x1A, 0x21 },
      new int[] { 0x23, 0x1E, 0x1D, 0x20 },
      new int[] { 0x46, 0x0, 0x1D, 0x21 },
      new int[] { 0x0, 0x0, 0x23, 0x2A },
      new int[] { 0x63, 0x21, 0x18, 0x1A } };

  public static final int[][] TEXT_INFO = new int[][] {
      new int[] { 0x0, 0x6 }, new int[] { 0x3, 0x13 }, new int[] { 0x3, 0x11 }, new int[] { 0x3, 0x10 },
      new int[] { 0x3, 0xF }, new int[] { 0x3, 0xE }, new int[] { 0x3, 0x6 }, new int[] { 0x3, 0x7 },
      new int[] { 0x3, 0x6 }, new int[] { 0x4, 0x4 }, new int[] { 0x4, 0x3 }, new int[] { 0x3, 0x10 },
      new int[] { 0x3, 0xF }, new int[] { 0x0, 0x6 }, new int[] { 0x5, 0x16 } };

  public static final int[][] LABEL_INFO = new int[][] {
      new int[] { 0xE, 0x0 }, new int[] { 0xE, 0x10 }, new int[] { 0xE, 0xB }, new int[] { 0xE, 0xA },
      new int[] { 0xE, 0x9 }, new int[] { 0xE, 0x8 }, new int[] { 0xE, 0x8 }, new int[] { 0xE, 0x8 },
      new int[] { 0xE, 0x8 }, new int[] { 0xE, 0x8 }, new int[] { 0xE, 0x8 }, new int[] { 0xE, 0xB },
      new int[] { 0xE, 0xA }, new int[] { 0xE, 0x0 }, new int[] { 0xE, 0x0 } };

  // glyphs of font 0: { source x, width, row }
  public static final int[][] FONT_GLYPHS = new int[][] {
      new int[] { 0, 8, 0 }, new int[] { 8, 4, 0 }, new int[] { 12, 8, 0 }, new int[] { 20, 8, 0 },
      new int[] { 28, 8, 0 }, new int[] { 36, 8, 0 }, new int[] { 44, 8, 0 }, new int[] { 52, 8, 0 },
      new int[] { 60, 8, 0 }, new int[] { 68, 8, 0 }, new int[] { 76, 8, 0 }, new int[] { 84, 8, 0 },
      new int[] { 92, 8, 0 }, new int[] { 100, 8, 0 }, new int[] { 108, 8, 0 }, new int[] { 116, 8, 0 },
      new int[] { 124, 8, 0 }, new int[] { 132, 8, 0 }, new int[] { 140, 3, 0 }, new int[] { 143, 8, 0 },
      new int[] { 151, 8, 0 }, new int[] { 159, 8, 0 }, new int[] { 0, 12, 1 }, new int[] { 12, 8, 1 },
      new int[] { 20, 8, 1 }, new int[] { 28, 8, 1 }, new int[] { 36, 9, 1 }, new int[] { 45, 8, 1 },
      new int[] { 53, 8, 1 }, new int[] { 61, 9, 1 }, new int[] { 70, 8, 1 }, new int[] { 78, 8, 1 },
      new int[] { 86, 12, 1 }, new int[] { 99, 8, 1 }, new int[] { 107, 8, 1 }, new int[] { 115, 7, 1 },
      new int[] { 122, 5, 1 }, new int[] { 127, 9, 1 }, new int[] { 136, 3, 1 }, new int[] { 139, 3, 1 },
      new int[] { 142, 7, 1 }, new int[] { 149, 8, 1 }, new int[] { 157, 3, 1 }, new int[] { 160, 3, 1 },
      new int[] { 163, 3, 1 }, new int[] { 0, 7, 2 }, new int[] { 7, 3, 2 }, new int[] { 10, 8, 2 },
      new int[] { 18, 9, 2 }, new int[] { 27, 9, 2 }, new int[] { 36, 6, 2 }, new int[] { 43, 6, 2 },
      new int[] { 51, 6, 2 }, new int[] { 59, 6, 2 }, new int[] { 66, 8, 2 }, new int[] { 74, 4, 2 },
      new int[] { 78, 4, 2 }, new int[] { 82, 6, 2 }, new int[] { 89, 5, 2 }, new int[] { 94, 5, 2 },
      new int[] { 99, 7, 2 }, new int[] { 106, 8, 2 }, new int[] { 114, 8, 2 }, new int[] { 122, 8, 2 },
      new int[] { 130, 8, 2 }, new int[] { 138, 8, 2 }, new int[] { 146, 8, 2 }, new int[] { 154, 3, 2 },
      new int[] { 157, 3, 2 }, new int[] { 160, 3, 2 }, new int[] { 0, 8, 3 }, new int[] { 8, 8, 3 },
      new int[] { 16, 8, 3 }, new int[] { 24, 8, 3 }, new int[] { 32, 8, 3 }, new int[] { 40, 8, 3 },
      new int[] { 48, 8, 3 }, new int[] { 56, 8, 3 }, new int[] { 64, 3, 3 }, new int[] { 67, 8, 3 },
      new int[] { 75, 8, 3 }, new int[] { 84, 5, 3 }, new int[] { 90, 8, 3 }, new int[] { 98, 8, 3 },
      new int[] { 106, 8, 3 }, new int[] { 114, 8, 3 }, new int[] { 122, 8, 3 }, new int[] { 130, 4, 3 } };

  /**
   * Seven groups of resource paths; loadImages(group, array) loads path i into slot i of the array
   * sized from the same group, so each Sprite array below is exactly as long as its group.
   */
  public static final String[][] IMAGE_PATHS = new String[][] {
      new String[] { "/ab", "/ac", "/ad", "/ae", "/af", "/ag", "/ah" },
      new String[] { "/ai", "/aj", "/ak", "/al", "/am", "/an", "/ao", "/ap", "/aq", "/ar" },
      new String[] { "/as", "/at", "/au", "/av", "/aw", "/ax", "/ay", "/az", "/ba", "/bb", "/bc", "/bd", "/be", "/bf",
          "/bg", "/bh", "/bi", "/bj", "/bk", "/bl", "/bm", "/bn", "/bo" },
      new String[] { "/bq", "/cb", "/cc", "/cd", "/ce", "/cf", "/cg", "/ch" },
      new String[] { "/ci", "/cj", "/ck", "/cl", "/cm", "/cn" },
      new String[] { "/co", "/cp", "/cq", "/cr", "/cs", "/ct", "/cu", "/cv", "/cw", "/cx", "/cy", "/cz", "/da", "/db",
          "/dc" },
      new String[] { "/dd", "/de", "/df", "/dg", "/dh", "/di", "/dj", "/dk", "/dl", "/dm", "/dn" } };

  /**
   * Filled from group 0: slot 2 is the background, slots 3 to 6 form the title scene, and slots 0
   * and 1 are the sheets for fonts 0 and 1 through glyphSheetIndex.
   */
  public static final Sprite[] MAIN_SPRITES = new Sprite[IMAGE_PATHS[0].length];

  /**
   * Filled from group 1; slots 3 and 4 are the glyph sheets for fonts 2 and 3 through
   * glyphSheetIndex.
   */
  public static final Sprite[] OPTION_SPRITES = new Sprite[IMAGE_PATHS[1].length];

  public static final Sprite[] LEVEL_SPRITES = new Sprite[IMAGE_PATHS[2].length];

  public static final Sprite[] MARK_SPRITES = new Sprite[IMAGE_PATHS[3].length];

  /**
   * Filled from group 4: slots 0 to 2 are the pictures of the three selectable entries, slot 3 is
   * the podium tile, slot 4 is drawn in front of the podium and slot 5 above the winner.
   */
  public static final Sprite[] SLOT_SPRITES = new Sprite[IMAGE_PATHS[4].length];

  public static final Sprite[] BADGE_SPRITES = new Sprite[IMAGE_PATHS[5].length];

  public static final Sprite[] LOGO_SPRITES = new Sprite[IMAGE_PATHS[6].length];

  /**
   * updateResult adds scrollSpeed to this every frame and zeroes it whenever a selection is
   * committed.
   */
  public int scrollOffset = 0;

  /**
   * Set by onShow before initGame runs; every static drawing helper draws through it.
   */
  public static GameCanvas2 screen;

  /**
   * Mode type of the stage now running, copied from levelSequence by beginStage; type 0 is the one
   * whose end score goes into stageScores.
   */
  public static int gameMode = 0;

  /**
   * Holds "0" to "9", filled in loadResources and used to show humanCount on the player-count
   * screen.
   */
  public static final String[] digitLabels = new String[10];

  /**
   * Text drawn by drawAnimatedSprite for its drop-in (flag 4) and blinking (flag 0x10) effects.
   */
  public static String pendingText = null;

  /**
   * updateTitle counts this up to 64 to animate the title scene before the menu appears.
   */
  public int introTicks = 0;

  /**
   * Top y of vertical menu lists; updateTitle sets it to 105 just for its own menu and then puts
   * back 50 for the other screens.
   */
  public int baseY;

  /**
   * True when the game was started from title entries 0 or 1 and false from entry 2; it gates
   * saveGame, the cleared flags and the footer during play.
   */
  public static boolean hasSavedGame = false;

  /**
   * The sizes of these string arrays decide how many length-prefixed strings loadResources reads
   * into each, so resizing one shifts every array read after it from the data file.
   */
  public static final String[] menuLabels = new String[5];

  public static final String[] confirmLabels = new String[2];

  public static final String[] saveLabels = new String[3];

  public static final String[] loadLabels = new String[3];

  public static String[] eventTexts = new String[3];

  public static final String[] helpTexts = new String[8];

  /**
   * Allocated in loadResources with 8 entries when platform is 3 and 6 otherwise; drawPage reads
   * it as title/body pairs.
   */
  public static String[] tipTexts = null;

  public static final String[] stageLabels = new String[4];

  public static final String[] slotLabels = new String[3];

  public static final String[] slotScores = new String[3];

  public static final String[] difficultyLabels = new String[3];

  public static final String[] starLabels = new String[4];

  public static final String[] rankLabels = new String[4];

  public static final String[] rankNames = new String[4];

  /**
   * Allocated and filled only when platform is not 0, so it stays null on that platform.
   */
  public static String[] extraLabels = null;

  public static final String[] resultLabels = new String[4];

  /**
   * Entries 5 to 7 name human players 0 to 2, entry 14 names every computer player and entry 12
   * prefixes the turn hint.
   */
  public static final String[] messageTexts = new String[17];

  /**
   * Entries 0 to 2 are the per-player lines chosen by cursor or cursorStage; the rest are fixed
   * prompts and headings indexed directly.
   */
  public static final String[] strings = new String[49];

  /**
   * Reset to 0 by finishStage whenever a stage starts.
   */
  public int menuCounter = 0;

  /**
   * Screen number dispatched by update (and by paint for 15 and 16); change it through setState so
   * the music, redraw flag and menu cursor are updated with it.
   */
  public static int state = 0;

  /**
   * Screen that updatePause returns to, recorded by requestMenu when it opens the pause screen.
   */
  public static int previousState = 1;

  public int[] selectionCodes = new int[] { -1, -1, -1, -1, 0 };

  /**
   * Entry 0 is overwritten each frame by updateSelect with the digit for humanCount.
   */
  public String[] slotNames = new String[] { "1", "", "" };

  /**
   * Only the length is read here: it bounds lastSelected when browsing entries.
   */
  public static final int[] levelOrder = new int[] { 0x0, 0x1, 0x2 };

  public static int[] pageRows;

  public static int[] columnRows;

  /**
   * Per selectable entry, the player who took it, or -1 while free; resetGame refills it with -1.
   */
  public int[] stageResults = new int[] { -1, -1, -1 };

  public int[] stageIndexes;

  /**
   * Per player, the entry index chosen in updateResult; it picks the label shown in the standings
   * table and is saved with the game.
   */
  public static int[] sortedStages = new int[] { 0x0, 0x0, 0x0 };

  /**
   * False while initGame loads, so a paint triggered by setLoadProgress does not run update before
   * the strings, sprites and mode exist.
   */
  public boolean canRender;

  /**
   * When set, the next onShow skips reinitialising and paint sets the surface's frameLoop to 1.
   */
  public static boolean skipNextUpdate = false;

  /**
   * The two splash images, loaded on demand by paint and released by loadResources after 15
   * repaints each.
   */
  public Sprite[] splashImages = new Sprite[2];

  public static int splashIndex;

  public SoundClip[] soundEffects = new SoundClip[] { null, null, null, null, null, null, null, null };

  /**
   * Mode object driven in states 4, 8 and 12; createMode replaces it and binds it to this canvas.
   */
  public static GameContext currentMode;

  /**
   * Tracks whether music is playing so setState starts it only on the first menu screen and stops
   * it only once.
   */
  public static boolean soundOn = false;

  public String statusText = "";

  /**
   * Per player, whether the player has cleared in a saved game; resetGame presets slots at or
   * beyond playerCount to true so turn loops skip them.
   */
  public static final boolean[] stageCleared = new boolean[] { false, false, false };

  /**
   * Per player, the timed-mode score, or -1 while the player has none; resetGame presets unused
   * slots to 0.
   */
  public static final int[] stageScores = new int[] { -1, -1, -1 };

  /**
   * First human whose turn prompt the standings screen shows; updateStageSelect moves it past
   * humans who already scored.
   */
  public static int cursorStage = 0;

  /**
   * While true, updateStageSelect rebuilds and redraws the standings table on its next call and
   * then clears it; the table is drawn once and stays on screen.
   */
  public static boolean pendingReturn;

  /**
   * Set when the standings screen showed a waiting message instead of a turn prompt; then key 18
   * only schedules a redraw and the next stage does not start.
   */
  public static boolean lastFailed;

  /**
   * First activeCount entries are the human players tied on the best total.
   */
  public static int[] stageIndexList = new int[] { 0x0, 0x0, 0x0 };

  /**
   * Number of human players sharing the best total, or -1 when a lone player has cleared;
   * setResultText and updateStandings choose their texts from it.
   */
  public static int activeCount = 0;

  /**
   * Player with the highest total, rankOrder[0].
   */
  public static int leadStage;

  /**
   * Cursor value kept while the standings screen is up, restored by updatePause when the table
   * must be redrawn.
   */
  public static int savedStage = 0;

  /**
   * Player indexes ordered by total, highest first, as returned by sortIndices.
   */
  public static int[] rankOrder = null;

  /**
   * Podium place per drawing position in updateStandings: 0 is full height, 1 half, 2 a quarter
   * and -1 no column; ties copy the place of the position they tie with.
   */
  public static int[] rankSlots = new int[] { 0x1, 0x0, 0x2 };

  /**
   * Open only inside saveGame, loadGame and hasSave, which close it and set it back to null before
   * returning.
   */
  public static RecordStore recordStore;

  /**
   * Mode type behind each scoreTable column: column 3 holds mode 0, so the timed scores are added
   * there, and addScore finds a stage's column by searching for its type.
   */
  public final int[] digitOrder = new int[] { 1, 2, 3, 0 };

  /**
   * Index into levelSequence of the next stage to start; beginStage increments it after creating
   * the stage's mode.
   */
  public static int progress;

  /**
   * Mode types in play order, built in initGame; beginStage walks it and addScore reads the entry
   * just started.
   */
  public int[] levelSequence;

  /**
   * Per player, one running total per column of digitOrder; 3 rows of 4, zeroed in initGame and
   * resetGame.
   */
  private static int[][] scoreTable;

  /**
   * Heading drawn at the top of the winner animation in updateAnim.
   */
  public static String infoText = "";

  public static String[] rankStrings = new String[] { "", "", "", "" };

  public static boolean loading = false;

  /**
   * Frames spent on the intro screen; the title opens once it passes 30.
   */
  public int idleTicks = 0;

  /**
   * Entry currently shown on the selection screen, or -1 before one is chosen; lastSelected is the
   * entry the arrow keys move to.
   */
  public int selected = -1;

  public int lastSelected = -1;

  /**
   * Any negative value commits lastSelected to selected on the same frame, so the change shows
   * without intermediate scrolling.
   */
  public int scrollSpeed = 0;

  public String hintText = null;

  /**
   * Set by setState; screens that draw only when something changes redraw once and clear it.
   */
  public static boolean needsRedraw = false;

  public boolean moved = false;

  /**
   * Player whose turn it is; advanceStage moves it on and several loops leave it at playerCount or
   * humanCount when finished.
   */
  public static int playerIndex = 0;

  public static int slotIndex = 0;

  /**
   * Player index used to pick the name line strings[cursor] in turn prompts.
   */
  public static int cursor = 0;

  /**
   * Highlighted menu row, reset to 0 by every setState so each screen opens on its first entry.
   */
  public static int menuIndex = 0;

  /**
   * Flipped every frame by the menu screens; the highlighted row is drawn only when it is 1, so it
   * blinks.
   */
  public static int toggle = 0;

  /**
   * animPos, animTick, animPhase, animAlpha and animStep drive updateAnim; beginStage resets them
   * with a fade step of 4.
   */
  public static int animPos = 0x0;

  public static int animTick = 0x0;

  public static int animPhase = 0x0;

  public static int animAlpha = 0x0;

  public static int animStep = 0;

  /**
   * Screen opened when key 18 is pressed during the winner animation.
   */
  public static int nextState = 0x0;

  /**
   * Drawing order of rankOrder entries on the podium: second, first, third, so the leader stands
   * in the middle column.
   */
  public static final int[] rankPermutation = new int[] { 0x1, 0x0, 0x2 };

  /**
   * Reused by updateStandings as the width of one podium column: SLOT_SPRITES[4] width plus 10,
   * rounded up to even.
   */
  public static int logoY = 55;

  /**
   * Podium place of the column being drawn, set just before its figure is drawn.
   */
  public static int dragStage = -1;

  /**
   * Players in the game including computer players; resetGame sets 3 for one human, otherwise the
   * human count.
   */
  public static int playerCount = 3;

  public static int humanCount = 1;

  /**
   * Reused by formatDistance so that a new StringBuffer is created only once.
   */
  public StringBuffer textBuffer;

  /**
   * Value formatted last by formatDistance; versionText holds its text so an unchanged value is
   * not formatted again.
   */
  public int cachedVersionKey;

  public String versionText;

  /**
   * Seconds formatted last by timeString; timeText holds the cached result.
   */
  public int cachedTime = 0;

  public String timeText;

  /**
   * Built in loadResources as the event texts followed by one fixed label.
   */
  public String[] eventMenuItems = null;

  public boolean showEventChoice = false;

  /**
   * 1 when music is enabled; toggled on the options screen and stored as the first int of the save
   * record.
   */
  public static int soundFlag = 0x1;

  /**
   * Set to 3 by loadResources; it decides the tip page count, whether extraLabels is read and the
   * order of the two turn-prompt lines.
   */
  public static int platform;

  public static String dataPath = "/text.dat";

  /**
   * Percentage drawn as the green loading bar in state 16.
   */
  public static int loadPercent;

  /**
   * When true, loadGame reads past the first stored int instead of assigning it to soundFlag;
   * saveGame clears it.
   */
  public boolean skipRecordHeader = false;

  /**
   * While true, saveGame writes and loadGame reads only the sound flag, leaving the game progress
   * untouched.
   */
  public static boolean ignoreStages = false;

  /**
   * Value column of the options screen; entry 0 becomes the sound on/off text every frame.
   */
  public String[] resultTexts = new String[] { "", "", "", "" };

  public String[] eventMenuValues = new String[] { "", "", "", "" };

  /**
   * While true, loadGame does not call setState, so the options screen can reload the record
   * without switching screens.
   */
  public boolean saving = false;

  /**
   * Current page of the help or tip pages; each page uses two entries of its array.
   */
  public static int pageIndex = 0;

  // y just below the last line drawn by drawGlyphs
  public static int textEndY;

  // font 3 glyphs: { x offset, source x, width }
  public static int[][] glyphMetrics = new int[][] { { 10, 0, 19 }, { 0, 19, 40 }, { 0, 59, 39 } };

  /**
   * Per font, the slot of its glyph sheet: fonts 0 and 1 read MAIN_SPRITES, fonts 2 and 3 read
   * OPTION_SPRITES; set in initTables.
   */
  public static int[] glyphSheetIndex;

  /**
   * Per font, the characters other than digits and capital letters; a character at position i maps
   * to glyph glyphBases[font][2] + i.
   */
  public static final String[] glyphAlphabets = new String[] { "-%:;@\u00a9.,!?'&^\u00a3+/\\\"*()#<>\u00ac\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00ce\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1\u00df\u00a1\u00bf$o\u00c7\u00c2\u00d4\u00db |",
      ".,:;/!?-+'\"&()*#@\u00a9\u00c7\u00c9\u00c8.\u00c0...\u00d9\u00d6\u00dc\u00df\u00c1\u00d1\u00cd\u00d3\u00da\u00a1\u00bf\u00c4\u00cc o|", ":. ",
      " " };

  // per font: first glyph of the digits, of the letters and of the other characters
  public static final int[][] glyphBases = new int[][] {
      new int[] { 0, 10, 36 },
      new int[] { 0, 10, 36 },
      new int[] { 0, 0, 10 },
      new int[] { -1, 0, 0 } };

  /**
   * Upward offsets subtracted from y for frames 11 to 19 of the drop-in text effect; with only
   * entry 0 nonzero, the text lifts by one pixel on frame 11.
   */
  public static int[] stageBonus = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * State of the linear congruential generator advanced once per frame by update.
   */
  public static int randomSeed = 564356;

  /**
   * Negating Integer.MIN_VALUE overflows back to itself, so that input is returned negative.
   */
  public static int abs(int value) {
    return value < 0 ? -value : value;
  }

  public static int min(int first, int second) {
    return first < second ? first : second;
  }

  public static int max(int first, int second) {
    return first > second ? first : second;
  }

  /**
   * Must run before any text is drawn, because drawGlyphs reads glyphSheetIndex; loadResources
   * calls it first.
   */
  private void initTables() {
    stageIndexes = new int[] { 0xE, 0x10, 0xF, 0xF, 0xF, 0xF };
    glyphSheetIndex = new int[] { 0x0, 0x1, 0x3, 0x4 };
    pageRows = new int[] { 0x8, 0x9, 0xA };
    columnRows = new int[] { 0xB, 0xC, 0xD };
  }

  /**
   * canRender stays false for the whole of initGame so paint shows only the splash and loading bar
   * until everything exists.
   */
  public final void onShow(GameCanvas2 canvas) {
    if (skipNextUpdate) {
      skipNextUpdate = false;
      return;
    }
    canRender = false;
    screen = canvas;
    initGame();
    canRender = true;
  }

  /**
   * Renders one frame: state 15 draws the current splash centred on its colour, state 16 draws the
   * loading bar and every other state runs update.
   */
  public final void paint(GameCanvas2 canvas) {
    if (state == 15) {
      // loadImage is handed the current slot, so the splash is fetched on the first paint and then
      // reused until loadResources releases it.
      splashImages[splashIndex] = canvas.loadImage(splashImages[splashIndex], "/SP" + splashIndex);
      canvas.fillRect(0, 0, 176, 220, DEFAULT_COLORS[splashIndex]);
      canvas.drawSprite(splashImages[splashIndex], (176 - splashImages[splashIndex].width) >> 1,
          (220 - splashImages[splashIndex].height) >> 1);
    } else {
      if (state == 16) {
        // Bar width scales with loadPercent over the full 176 pixels, so 50 gives 88 pixels.
        canvas.fillRect(0, 210, 176 * loadPercent / 100, 10, 0xFF00FF00);
      }
      if (canRender) {
        update();
      }
      if (skipNextUpdate) {
        canvas.frameLoop = 1;
      }

    }
  }

  /**
   * Order matters: loadResources fills the strings, sprites and the saved sound flag before the
   * first mode is bound, and setState(1) comes last so the title starts with music if enabled.
   */
  private void initGame() {
    loadResources();
    currentMode = new TimedRound();
    currentMode.bind(this, screen);
    // Mode 0 alternates with modes 1, 2 and 3 for the first six stages; the rest are mode 0.
    levelSequence = new int[] { 0, 1, 0, 2, 0, 3, 0, 0, 0, 0, 0 };
    scoreTable = new int[3][digitOrder.length];
    for (int i = 0; i < scoreTable.length; i++) {
      GameContext.fillArray(scoreTable[i], 0);
    }
    setState(1);
  }

  /**
   * Entering states 0 to 3 starts the music if it is enabled and not already on; any other state
   * stops it. The call also resets menuIndex and requests a redraw.
   */
  public static void setState(int newState) {
    needsRedraw = true;
    // menu screens keep the music playing, everything else stops it
    if ((newState == 1) || (newState == 0) || (newState == 2) || (newState == 3)) {
      if (soundFlag == 1) {
        if (!soundOn) {
          screen.playMusic();
        }
        soundOn = true;
      }
    } else {
      if (soundOn) {
        screen.stopMusic();
      }
      soundOn = false;
    }
    System.gc();
    menuIndex = 0;
    state = newState;
  }

  /**
   * During play the mode is told to pause itself by setting its state to 2; on any other screen
   * the current state is remembered and the pause screen (13) opens, unless it is already open.
   */
  public static void requestMenu() {
    GameContext.running = true;
    GameContext.drawing = true;
    if (state == 4) {
      if (currentMode != null) {
        currentMode.state = 2;
      }
    } else if (state != 13) {
      previousState = state;
      state = 13;
    }
    soundOn = false;
  }

  /**
   * The random generator advances once per frame whichever screen is showing, so later draws
   * depend on how many frames have passed.
   */
  private void update() {
    nextRandom();

    switch (state) {
      case 0 :
        updateIntro();
        return;
      case 1 :
        updateTitle();
        return;
      case 2 :
        updateOptions();
        return;
      case 3 :
        updateSelect();
        return;
      case 4 :
        // runState returning false means the stage ended. With bonus 1 the timed mode keeps only
        // the player's first score, and other modes mark a saved-game player as cleared; the turn
        // then passes to the next eligible player.
        if (!currentMode.runState()) {
          if (currentMode.bonus == 1) {
            if (gameMode == 0) {
              if (stageScores[playerIndex] == -1)
                stageScores[playerIndex] = TimedRound.score;
            } else if (hasSavedGame) {
              stageCleared[playerIndex] = true;
            }
          }
          advanceStage();
          // Another human still has to play: show the intermission (state 12) naming that player
          // through cursor.
          if (playerIndex < humanCount) {
            setState(12);
            statusText = rankLabels[gameMode];
            if (gameMode == 0) {
              statusText = statusText + " " + TimedRound.bonusText;
            }
            cursor = playerIndex;
            return;
          }
          // Once progress is past 5, computer players with no timed score take the last TimedRound
          // score so the totals can be completed.
          if (progress > 5) {
            for (int i = humanCount; i < playerCount; i++) {
              if (stageScores[i] == -1)
                stageScores[i] = TimedRound.score;
            }
          }
          currentMode.updateAi();
          cursor = humanCount - 1;
          cursorStage = 0;
          setState(8);
          statusText = rankLabels[gameMode];
          if (gameMode == 0) {
            statusText = statusText + " " + TimedRound.bonusText;
            return;
          }
        }
        break;
      case 5 :
        updateResult();
        return;
      // Shows the stage result until the mode goes inactive; the timed scores are added to column
      // 3 only when every player has one, then the standings table is rebuilt.
      case 8 : {
        boolean running = currentMode.isActive();
        drawWrappedText(statusText, 9, 19, 0);
        if (!running) {
          pendingReturn = true;
          boolean missingScore = false;
          for (int i = 0; i < playerCount; i++) {
            if (stageScores[i] == -1)
              missingScore = true;
          }
          if (!missingScore) {
            for (int i = 0; i < playerCount; i++) {
              scoreTable[i][3] += stageScores[i];
            }
          }
          setState(9);
          return;
        }
        break;
      }
      // updateStageSelect returns false only when key 18 confirms a turn, and then the next stage
      // starts.
      case 9 : {
        boolean firstRound = progress == 0;
        if (!updateStageSelect(firstRound)) {
          beginStage();
          return;
        }
        if (firstRound) {
          progress = 0;
          return;
        }
        break;
      }
      case 11 :
        updateConfirm();
        return;
      // Intermission before the next human's turn: it names the player, and when the mode goes
      // inactive finishStage restarts the mode for that player.
      case 12 : {
        boolean running = currentMode.isActive();
        drawWrappedText(statusText, 10, 19, 0);
        drawTextCentered(strings[8], -1, 187, 0);
        drawTextCentered(strings[0 + cursor], -1, 187 + lineHeight(0), 0);
        if (!running) {
          setState(4);
          finishStage();
          return;
        }
        break;
      }
      case 13 :
        updatePause();
        return;
      case 17 :
        updateAnim();
        return;
      case 18 :
        updateStandings();
        return;
      case 19 : {
        int choice;
        // drawChoice returns 1 for the first entry, which stops the surface loop, and 0 for the
        // second, which goes back to the title.
        if ((choice = drawChoice(30, -1)) == 1) {
          screen.frameLoop = 1;
          screen.stopped = 1;
        }
        if (choice == 0) {
          setState(1);
          return;
        }
        break;
      }
      case 20 :
        updateNoSave();
        return;
      case 21 :
        updateHint();
        break;
      case 22 :
        drawPage(helpTexts, 20);
        return;
      case 23 :
        drawPage(tipTexts, 22);
        return;
      default :
        break;
    }
  }

  /**
   * Moves to the next player, skipping players who already have a timed score or, in saved games,
   * have cleared. It may end at or past playerCount, and callers test for that.
   */
  private static void advanceStage() {
    // Recursion depth is at most playerCount, since each call moves one player on and stops at
    // playerCount.
    playerIndex += 1;
    if (playerIndex < playerCount) {
      if (gameMode == 0) {
        if (stageScores[playerIndex] != -1)
          advanceStage();
        return;
      }
      if (hasSavedGame && stageCleared[playerIndex])
        advanceStage();
    }
  }

  /**
   * Steps the cursor down until it is below humanCount, skipping computer players.
   */
  private static void retreatStage() {
    // With humanCount 1 and cursor 2 this steps 2 to 1 to 0 and stops.
    cursor -= 1;
    if (cursor >= humanCount)
      retreatStage();
  }

  /**
   * Builds the standings table when pendingReturn is set, then shows either the turn prompt or a
   * waiting message. It returns false only when key 18 is pressed after a turn prompt, which tells
   * update to start the next stage.
   */
  private boolean updateStageSelect(boolean firstRound) {
    int[] totals = new int[playerCount];
    int[][] points = new int[playerCount][digitOrder.length];

    if (pendingReturn) {
      // points per event: 5 for the best, then 3 and 1, equal scores share a place
      for (int event = 0; event < digitOrder.length; event++) {
        int[] eventScores = new int[playerCount];
        for (int n = 0; n < eventScores.length; n++)
          eventScores[n] = scoreTable[n][event];
        int[] order = sortIndices(eventScores, null);
        // Equal scores keep the same award and a lower score drops it by 2 per place passed:
        // scores 40, 40, 10 get 5, 5 and 1, scores 40, 20, 10 get 5, 3, 1, and a score of 0 gets
        // nothing.
        int award = 5;
        for (int n = 0; n < order.length; n++) {
          points[order[n]][event] = 0;
          if (eventScores[order[n]] > 0)
            points[order[n]][event] = award;
          if ((n < order.length - 1) && (eventScores[order[n + 1]] < eventScores[order[n]]))
            award = 5 - ((n + 1) << 1);
        }
      }

      for (int j = 0; j < totals.length; j++) {
        totals[j] = 0;
        for (int n = 0; n < points[j].length; n++)
          totals[j] += points[j][n];
      }

      // Ties move places together: equal top totals put the first drawing position on place 0, and
      // a tie between second and third gives the third column the same place as the first.
      rankOrder = sortIndices(totals, null);
      rankSlots[0] = 1;
      rankSlots[1] = 0;
      if (totals[rankOrder[0]] == totals[rankOrder[1]])
        rankSlots[0] = 0;
      if (playerCount == 2) {
        rankSlots[2] = -1;
      } else {
        rankSlots[2] = 2;
        if (totals[rankOrder[1]] == totals[rankOrder[2]])
          rankSlots[2] = rankSlots[0];
      }
      // Each inner array is drawn as one vertical block of lines with a heading on top, so on
      // screen the blocks are name, entry label, four event columns and total, with one line per
      // player in rank order.
      String[][] table = new String[digitOrder.length + 3][playerCount + 1];
      table[0][0] = "";
      table[1][0] = "";
      // Headings follow digitOrder {1, 2, 3, 0}, so each event block is titled with starLabels of
      // that column's mode type.
      table[2][0] = starLabels[1];
      table[3][0] = starLabels[2];
      table[4][0] = starLabels[3];
      table[5][0] = starLabels[0];
      table[6][0] = "";
      leadStage = rankOrder[0];
      int bestTotal = totals[leadStage];
      activeCount = 0;

      for (int column = 1; column < table[0].length; column++) {
        int player = rankOrder[column - 1];
        // Only human players equal to the best total go into stageIndexList; a computer leader
        // leaves activeCount at 0.
        if ((totals[player] == bestTotal) && (player < humanCount))
          stageIndexList[activeCount++] = player;
        if (player < humanCount)
          table[0][column] = messageTexts[5 + player];
        else
          table[0][column] = messageTexts[14];
        table[1][column] = ":" + difficultyLabels[sortedStages[player]] + "|";
        for (int row = 2; row < table.length - 1; row++) {
          table[row][column] = "" + points[player][row - 2];
        }
        table[table.length - 1][column] = "" + totals[player];
      }
      drawBackground();
      drawTextCentered(strings[35], -1, 10, 0);
      // The first call only measures the width from x 0, so the second can centre the table: a
      // width of 150 starts it at 13.
      drawBlocks(table, (176 - drawBlocks(table, 0, 0, true)) >> 1, 73, false);

      pendingReturn = false;
      savedStage = cursor;
      // With a single human the turn prompt always follows cursorStage rather than the last player
      // shown.
      if (humanCount == 1) {
        cursor = cursorStage;
      }
      if (cursor > cursorStage) {
        lastFailed = true;
        retreatStage();
        drawTextCentered(strings[8], -1, 187, 0);
        drawTextCentered(strings[0 + cursor], -1, 187 + lineHeight(0), 0);
      } else {
        lastFailed = false;
        boolean showPrompt = true;
        if (humanCount == 1) {
          if (stageCleared[0])
            showPrompt = false;
          else if ((progress > 5) && (stageScores[0] != -1)) {
            showPrompt = false;
          }
        } else {
          if (progress > 5) {
            showPrompt = false;
            for (int j = 0; j < humanCount; j++) {
              if (stageScores[j] == -1)
                showPrompt = true;
            }
          }
          // In a mode 0 stage where the prompted human already scored, cursorStage jumps to the
          // next human without a score and the whole table is rebuilt for that player.
          if ((levelSequence[progress] == 0) && (stageScores[cursorStage] != -1)) {
            for (int j = cursorStage; j < humanCount; j++) {
              if (stageScores[j] == -1) {
                cursorStage = j;
                cursor = j + 1;
                pendingReturn = true;
                return updateStageSelect(firstRound);
              }
            }
          }
        }
        if (showPrompt) {
          // On platforms other than 0 and 4 the two prompt lines swap places.
          drawTextCentered(strings[0 + cursorStage], -1, platform != 0 && platform != 4 ? 187 + lineHeight(0) : 187, 0);
          drawTextCentered(strings[9], -1, platform != 0 && platform != 4 ? 187 : 187 + lineHeight(0), 0);
        }
      }
    }
    // Pressing key 18 always schedules a redraw; it ends the screen only when a turn prompt, not a
    // waiting message, is showing.
    if (GameCanvas2.pressedKeys[18] != 0) {
      pendingReturn = true;
      if (!lastFailed) {
        return false;
      }
    }
    return true;
  }

  /**
   * Closes any open store and deletes the saved game; errors are ignored, so this also succeeds
   * when no store exists.
   */
  private static void clearSaveStore() {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }
      recordStore = null;
    }
    try {
      RecordStore.deleteRecordStore("StrongMan");
    } catch (RecordStoreException ignored) {
    }
  }

  /**
   * Writes the whole game as one record. The store is deleted first, so setRecord on record 1
   * normally fails and addRecord creates it as the store's first record, which MIDP numbers 1.
   */
  private void saveGame() {
    if (!hasSavedGame)
      return;
    clearSaveStore();
    try {
      byte[] data;
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        DataOutputStream out = new DataOutputStream(bytes);

        // Record layout: sound flag, then, unless ignoreStages is set, progress, humanCount,
        // playerIndex, state, then for each of the 3 players the event scores, sortedStages,
        // stageResults, the cleared flag (1 or 0) and the stage score, then gameMode, then the
        // mode's own data. loadGame must read fields in this same order.
        out.writeInt(soundFlag);
        skipRecordHeader = false;
        if (!ignoreStages) {
          out.writeInt(progress);
          out.writeInt(humanCount);
          out.writeInt(playerIndex);
          out.writeInt(state);
          for (int i = 0; i < 3; i++) {
            for (int j = 0; j < digitOrder.length; j++) {
              out.writeInt(scoreTable[i][j]);
            }
            out.writeInt(sortedStages[i]);
            out.writeInt(stageResults[i]);
            out.writeInt(stageCleared[i] ? 1 : 0);
            out.writeInt(stageScores[i]);
          }
          out.writeInt(gameMode);
          currentMode.save(out);
        }
        data = bytes.toByteArray();

        out.close();
      } catch (IOException e) {
        // Turning the stream error into RecordStoreException lets the outer catch drop the whole
        // save in one place.
        throw new RecordStoreException();
      }
      try {
        recordStore = RecordStore.openRecordStore("StrongMan", true);
      } catch (RecordStoreException ignored) {
        return;
      }
      try {
        recordStore.setRecord(1, data, 0, data.length);
      } catch (RecordStoreException e) {
        recordStore.addRecord(data, 0, data.length);
      }
    } catch (RecordStoreException ignored) {
    }
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }
      recordStore = null;
    }
  }

  /**
   * Reports a saved game only when record 1 holds at least two ints; a record written with
   * ignoreStages holds only the sound flag, so the second read fails and the answer is false.
   */
  private static boolean hasSave() {
    boolean found = true;
    try {
      // Opening with create set to true leaves an empty store behind when none existed.
      recordStore = RecordStore.openRecordStore("StrongMan", true);
      byte[] data;
      if ((data = recordStore.getRecord(1)) == null) {
        found = false;
      } else {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        DataInputStream in = new DataInputStream(bytes);

        in.readInt();
        in.readInt();
      }
      recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception e) {
      found = false;
    }
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }
      recordStore = null;
    }
    return found;
  }

  /**
   * Reads the fields in saveGame's order and, unless saving is set, reapplies the loaded state
   * through setState. With ignoreStages set only the sound flag is restored, which is how startup
   * applies the saved sound setting.
   */
  private void loadGame() {
    GameContext.running = true;
    GameContext.drawing = true;
    try {
      recordStore = RecordStore.openRecordStore("StrongMan", true);
      byte[] data;
      if ((data = recordStore.getRecord(1)) != null)
        try {
          ByteArrayInputStream bytes = new ByteArrayInputStream(data);

          DataInputStream in = new DataInputStream(bytes);

          if (skipRecordHeader) {
            in.readInt();
            skipRecordHeader = false;
          } else {
            soundFlag = in.readInt();
          }
          if (!ignoreStages) {
            progress = in.readInt();
            humanCount = in.readInt();
            playerIndex = in.readInt();
            state = in.readInt();
            for (int i = 0; i < 3; i++) {
              for (int j = 0; j < digitOrder.length; j++) {
                scoreTable[i][j] = in.readInt();
              }
              sortedStages[i] = in.readInt();
              stageResults[i] = in.readInt();
              stageCleared[i] = (in.readInt() == 1);
              stageScores[i] = in.readInt();
            }
            gameMode = in.readInt();
            // The mode is rebuilt from the stored type before its own data is read, so that the
            // mode writing the tail of the record is also the one reading it.
            createMode(gameMode);
            currentMode.reset();
            currentMode.load(in);
          }
          // A truncated record stops reading at the EOF, leaving whatever fields were already
          // assigned in place.
          in.close();
        } catch (IOException ignored) {
        }
    } catch (RecordStoreException ignored) {
    }
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }
      recordStore = null;
    }
    if (!saving)
      setState(state);
  }

  /**
   * Switches to play (state 4) and resets the current mode so each player starts the stage from
   * its start.
   */
  private void finishStage() {
    setState(4);
    currentMode.reset();
    menuCounter = 0;
  }

  /**
   * Starts the stage at progress or, when no stage remains or every human has cleared, ends the
   * game. Saved games run the whole levelSequence, other games its first 7 entries.
   */
  public final void beginStage() {
    playerIndex = 0;
    slotIndex = 0;
    if (!allStagesCleared()) {
      int limit = hasSavedGame ? levelSequence.length : 7;
      if (progress < limit) {
        // Progress 0 is a new game, so the static scores kept by the three mode classes are reset
        // first.
        if (progress == 0) {
          TimedRound.resetGlobals();
          LevelMode.resetScores();
          ResultMode.resetScores();
        }
        createMode(levelSequence[progress]);
        gameMode = levelSequence[progress];
        boolean allScored;
        // For a mode 0 stage, humans who already have a timed score are skipped by moving
        // playerIndex on; if every human has one the stage is passed over by recursing to the next
        // entry.
        if (allScored = levelSequence[progress] == 0) {
          for (int j = 0; j < humanCount; j++) {
            if (stageScores[j] == -1) {
              allScored = false;
              break;
            }
            playerIndex += 1;
          }
        }
        finishStage();

        progress += 1;
        if (!allScored) {
          // The record written below never holds a progress at or past the limit.
          if (progress >= limit) {
            progress -= 1;
          }
          saveGame();
          return;
        }
        beginStage();
        return;
      }
    }
    // End of game: standings screen, then title.
    setState(18);
    nextState = 1;
    // When hasSavedGame is set in a multi-human game or past progress 6, the record is rewritten
    // with only the sound flag, so continuing is no longer offered.
    if ((humanCount > 1) || (progress > 6)) {
      ignoreStages = true;
      clearSaveStore();
      saveGame();
      ignoreStages = false;
    }
    // A single human who cleared gets activeCount -1, which updateStandings shows as its cleared
    // text instead of the podium.
    if (humanCount == 1) {
      if (!stageCleared[0])
        setResultText();
      else
        activeCount = -1;
    } else {
      setResultText();
    }
    animPos = 0;
    animTick = 0;
    animPhase = 0;
    animAlpha = 0;
    // Step 4 fades from alpha 0 to 256 in 64 frames.
    animStep = 4;
  }

  private static void setResultText() {
    int i = activeCount;
    if (activeCount == 1) {
      infoText = strings[0 + stageIndexList[0]] + strings[22];
      setState(17);
      nextState = 18;
    } else if (activeCount > 0) {
      rankStrings[i++] = strings[36];
    } else {
      rankStrings[1] = strings[38];
      rankStrings[2] = strings[38 + leadStage];
      rankStrings[3] = strings[41];
    }

    for (int j = 0; j < activeCount; j++) {
      rankStrings[j] = strings[26];
      if (humanCount > 1)
        rankStrings[j] = rankStrings[j] + " " + strings[0 + stageIndexList[j]];
    }
    for (int j = i; j <= 3; j++)
      rankStrings[j] = "";
  }

  /**
   * Always false outside saved games; when every human has cleared it also deletes the save for
   * multi-human games or past progress 6.
   */
  private boolean allStagesCleared() {
    if (!hasSavedGame) {
      return false;
    }
    // The loop leaves playerIndex at the first uncleared player, or at humanCount when every
    // player has cleared.
    for (playerIndex = 0; playerIndex < humanCount; playerIndex += 1) {
      if (!stageCleared[playerIndex]) {
        return false;
      }
    }
    if ((humanCount > 1) || (progress > 6)) {
      clearSaveStore();
    }
    return true;
  }

  /**
   * The tests are not chained, so a later match replaces an earlier one; a type matching none
   * leaves currentMode null and the bind call throws NullPointerException.
   */
  private void createMode(int modeType) {
    currentMode = null;
    if (modeType == 0) {
      currentMode = new TimedRound();
    }
    if (modeType == 1) {
      currentMode = new ResultMode();
    }
    if (modeType == LevelMode.modeIndex) {
      currentMode = new LevelMode();
    }
    if (modeType == 3) {
      currentMode = new SchedulerCanvas();
    }
    currentMode.bind(this, screen);
  }

  /**
   * The check runs before the increment, so the title opens on the 32nd frame.
   */
  private void updateIntro()
  {
    drawFrame(0);
    if (idleTicks > 30)
      setState(1);
    idleTicks += 1;
  }

  /**
   * Both selection fields go to -1 so updateResult moves to the first free entry on its next
   * frame.
   */
  private void openSelection()
  {
    setState(5);
    selected = -1;
    lastSelected = selected;
  }

  /**
   * Shows the description of the selected entry until key 17 returns to the selection screen.
   */
  private void updateHint()
  {
    if (needsRedraw) {
      needsRedraw = false;
      drawBackground();
      drawWrappedText(stageLabels[selected + 1], 20, 19, 0);
      drawTextCentered(strings[34], 174 - textWidth(strings[34], 0), 220 - lineHeight(0), 0);
    }
    if (GameCanvas2.pressedKeys[17] != 0)
      setState(5);
  }

  /**
   * Lets the player named by playerIndex pick one of three entries: keys 21 and 22 step between
   * free entries, key 18 takes one and key 15 opens its description.
   */
  private void updateResult()
  {
    int shown = 0;
    if (selected != -1) {
      shown = selected;
    }
    int spriteWidth = SLOT_SPRITES[0 + shown].width;
    int spriteHeight = SLOT_SPRITES[0 + shown].height;

    // With nothing selected yet, a step of 1 is forced so the first free entry gets picked
    // automatically.
    int step = 0;
    if (selected == -1) {
      step = 1;
    }
    moved = false;
    if (lastSelected == selected) {
      if (GameCanvas2.pressedKeys[22] != 0) {
        step = 1;
      }
      if (GameCanvas2.pressedKeys[21] != 0)
        step = -1;
      moved = (step != 0);
      // skip entries that another player has already taken
      while (step != 0) {
        lastSelected += step;
        lastSelected = clamp(lastSelected, 0, levelOrder.length - 1);
        if (stageResults[lastSelected] == -1) {
          scrollSpeed = -spriteWidth / 4;
          step = 0;
        }
      }
    }

    scrollOffset += scrollSpeed;
    if (scrollSpeed < 0) {
      selected = lastSelected;
      scrollOffset = 0;
      scrollSpeed = 0;
      hintText = messageTexts[12] + (playerIndex + 1);
    }
    if (moved)
      needsRedraw = true;
    if (needsRedraw) {
      needsRedraw = false;

      drawBackground();
      if (selected != -1) {
        drawTextCentered(slotLabels[selected], -1, 3, 0);
        drawTextCentered(slotScores[selected], 88 - (textWidth(slotScores[selected], 0) >> 1), 3 + lineHeight(0), 0);
        screen.drawSpriteFrame(SLOT_SPRITES[0 + selected], 88 - (spriteWidth >> 1), 27, spriteWidth, spriteHeight, 0, 0, 0);
      }

      drawWrappedText(hintText, 195, 19, 0);
      drawWrappedText(stageLabels[0], 90, 19, 0);

      // The arrows are drawn only while playerIndex is below 2.
      if (playerIndex < 2) {
        drawTextCentered("^", 5, 27 + (SLOT_SPRITES[0].height - lineHeight(0) >> 1), 0);
        drawTextCentered("\u00a3", 176 - textWidth("\u00a3", 0) - 5, 27 + (SLOT_SPRITES[0].height - lineHeight(0) >> 1), 0);
      }
    }

    if (selected != -1) {
      // Clearing the key makes one press take only one entry.
      if ((GameCanvas2.pressedKeys[18] != 0) || (GameCanvas2.pressedKeys[18] != 0)) {
        GameCanvas2.pressedKeys[18] = 0;
        needsRedraw = true;
        if (stageResults[selected] == -1) {
          stageResults[selected] = playerIndex;
          scrollOffset = 0;
          scrollSpeed = 0;
          sortedStages[playerIndex] = selected;
          nextStageAfterReturn();
          // State is no longer 5 once the last human has chosen; computer players then take the
          // free entries in index order, so if a lone human takes entry 1 the two computers get 0
          // and 2.
          if (state != 5) {
            // computer players take the remaining entries
            for (int n = humanCount; n < playerCount; n++) {
              selected = 0;
              while (selected < stageResults.length) {
                if (stageResults[selected] == -1) {
                  stageResults[selected] = n;
                  sortedStages[n] = selected;
                  break;
                }
                selected += 1;
              }
            }
          }
        }
      }

      if (GameCanvas2.pressedKeys[15] != 0)
        setState(21);
    }
    drawFooter();
  }

  /**
   * After the last human has chosen, turns restart from player 0 at progress 0 and the standings
   * screen opens with its table scheduled; otherwise the selection screen reopens for the next
   * human.
   */
  private void nextStageAfterReturn() {
    advanceStage();
    if (playerIndex >= humanCount) {
      playerIndex = 0;
      slotIndex = 0;
      pendingReturn = true;
      progress = 0;
      cursor = humanCount - 1;
      cursorStage = 0;
      setState(9);
      return;
    }
    openSelection();
  }

  /**
   * Draws the title scene. Frames below 32 draw it at rest without clearing; from 32 the
   * background is redrawn and the pieces slide apart, the middle one 7 pixels down per frame, so
   * at frame 64 it is 224 pixels down, below the 220-pixel screen.
   */
  private static void drawFrame(int frame)
  {
    if (frame < 32)
      frame = 0;
    else {
      drawBackground();
      frame -= 32;
    }
    if (MAIN_SPRITES[4] == null)
      return;
    if (MAIN_SPRITES[5] == null)
      return;
    int i = 176 - MAIN_SPRITES[4].width >> 1;
    int j = 220 - MAIN_SPRITES[4].height >> 1;
    screen.drawSprite(MAIN_SPRITES[4], i, j + frame * 7);

    int k = i - MAIN_SPRITES[3].width;
    int m = (220 - MAIN_SPRITES[3].height >> 1) - frame * 7;
    screen.drawSprite(MAIN_SPRITES[3], k, m);

    int n = i + MAIN_SPRITES[4].width;
    screen.drawSprite(MAIN_SPRITES[5], n, m);

    screen.drawSprite(MAIN_SPRITES[6], 176 - MAIN_SPRITES[6].width >> 1, 133 - frame * 3);

    screen.drawSprite(MAIN_SPRITES[6], 176 - MAIN_SPRITES[6].width >> 1, 133 - frame * 3);
  }

  private static void drawLabelsAt(int titleIndex, int bodyIndex) {
    drawRow(titleIndex, strings, bodyIndex, strings, 0);
  }

  /**
   * Draws a title and three consecutive body lines from bodyIndex; a negative index skips that
   * part. Outside state 18 the screen is cleared first and the text moves to the top and middle.
   */
  private static void drawRow(int titleIndex, String[] titles, int bodyIndex, String[] lines, int font)
  {
    int titleY = 105;
    int bodyY = 105 + (lineHeight(font) << 1);

    if (state != 18) {
      drawBackground();
      bodyY = 120;
      titleY = 5;
    }

    if (titleIndex >= 0) {
      drawTextCentered(titles[titleIndex], -1, titleY, 0);
    }
    if (bodyIndex >= 0) {
      drawTextCentered(lines[bodyIndex], -1, bodyY, font);
      drawTextCentered(lines[bodyIndex + 1], -1, bodyY + lineHeight(font), font);
      drawTextCentered(lines[bodyIndex + 2], -1, bodyY + (lineHeight(font) << 1), font);
    }
  }

  /**
   * Returns 1 when key 18 picks the first entry, 0 for the second and -1 otherwise; the key is
   * cleared so the same press is not handled twice.
   */
  public final int drawChoice(int titleIndex, int bodyIndex)
  {
    drawLabelsAt(titleIndex, bodyIndex);

    drawMenuItems(confirmLabels, toggle, 0);
    toggle ^= 1;

    moveSelection(confirmLabels.length);
    if (GameCanvas2.pressedKeys[18] != 0) {
      GameCanvas2.pressedKeys[18] = 0;
      if (menuIndex == 0)
        return 1;
      if (menuIndex == 1)
        return 0;
    }
    return -1;
  }

  /**
   * Shown when a new saved game is started over an existing save; a yes starts it, and the first
   * beginStage overwrites the old record.
   */
  private void updateConfirm() {
    int choice;
    if ((choice = drawChoice(11, 12)) == 1) {
      hasSavedGame = true;
      resetGame();
    }
    if (choice == 0)
      setState(1);
  }

  /**
   * After 64 frames of intro the menu appears: entry 0 continues a save, 1 starts a saved game, 2
   * starts an unsaved game with player count choice, 3 opens options and 4 asks to quit.
   */
  private void updateTitle() {
    drawFrame(introTicks);
    if (introTicks < 64) {
      introTicks += 1;
      return;
    }
    baseY = 105;
    drawMenuItems(menuLabels, toggle, 0);
    baseY = 50;
    toggle ^= 1;
    clampSelection(menuLabels.length);
    if (GameCanvas2.pressedKeys[18] != 0) {
      GameCanvas2.pressedKeys[18] = 0;
      // Each branch ends in setState, which zeroes menuIndex, so the later tests in this block
      // cannot fire on the same press.
      if (menuIndex == 0) {
        menuIndex = 0;
        if (hasSave()) {
          hasSavedGame = true;
          loadGame();
        } else {
          setState(20);
        }
      }
      if (menuIndex == 1) {
        hasSavedGame = true;
        playerIndex = 0;
        slotIndex = 0;
        humanCount = 1;
        if (hasSave())
          setState(11);
        else {
          resetGame();
        }
      }
      if (menuIndex == 2) {
        hasSavedGame = false;
        playerIndex = 0;
        slotIndex = 0;
        setState(3);
      }
      if (menuIndex == 3) {
        menuIndex = 0;
        setState(2);
      }
      if (menuIndex == 4)
        setState(19);
    }
  }

  /**
   * Resuming the standings screen after it was covered by the pause screen forces its table to be
   * redrawn and puts back the cursor it had.
   */
  private static void updatePause()
  {
    drawLabelsAt(15, 16);

    if (GameCanvas2.pressedKeys[18] != 0)
    {
      if ((previousState == 9) && (!pendingReturn)) {
        pendingReturn = true;
        cursor = savedStage;
      }
      GameContext.running = true;
      GameContext.drawing = true;
      setState(previousState);
    }
  }

  /**
   * Shown when continue is chosen with no save; key 18 goes back to the title.
   */
  private static void updateNoSave()
  {
    drawLabelsAt(-1, 31);

    if (GameCanvas2.pressedKeys[18] != 0) {
      setState(1);
    }
  }

  /**
   * Plays the lone winner's three scenes with fades between them. Even phases move the scene, odd
   * phases fade to black; key 18 skips straight to nextState.
   */
  private static void updateAnim()
  {
    // Odd phases skip the redraw, so each translucent black fill darkens the frame left by the one
    // before.
    if ((animPhase & 0x1) == 0) {
      drawBackground();
      drawTextCentered(infoText, -1, 5, 0);
    }
    if (activeCount > 0)
    {
      if (animPhase == 0) {
        // Phase 0 runs 225 frames; at animPos 100 the distance passed to TimedRound is 100 * 342 /
        // 5 = 6840.
        int distance = animPos * 342 / 5;
        int range = TimedRound.findRange(distance);
        int step = TimedRound.mapProgress(range, distance);
        TimedRound.drawLane(88, 110, TimedRound.levelSequences[range][step], stageIndexList[0], 1);
      }
      if (animPhase == 2) {
        ResultMode.label = "";
        ResultMode.drawPlayerRow(animPos, 64, sortedStages[stageIndexList[0]], (animPos + 88) / 1, 2);
      }
      if (animPhase == 4) {
        LevelMode.label = "";
        LevelMode.drawRunner(88, 220 - animPos, animPos / 1 % 6, sortedStages[stageIndexList[0]], 2);
      }

      // odd phases fade to black, even phases move the scene
      if ((animPhase & 0x1) == 1) {
        screen.fillRectArgb(0, 0, 176, 220, animAlpha << 24);
        animAlpha += animStep;
        // Fade-out ends at alpha 256, reversing animStep so the next phase fades in through the
        // animStep < 0 block below.
        if (animAlpha >= 256) {
          animStep = -animStep;

          animPhase += 1;

          if (animPhase > 4) {
            setState(18);
          }
        }
      } else {
        animTick += 1;
        if (animPhase == 0) {
          animPos = animTick;
          if (animPos >= 225) {
            animPos = -88;
            // animTick restarts at -704 so that animTick >> 3 starts at -88, matching animPos.
            animTick = -704;
            animPhase += 1;
            animAlpha = 0;
          }
        } else if (animPhase == 2) {
          animPos = (animTick >> 3);
          if (animPos > 88) {
            animPos = 0;
            animTick = 0;
            animPhase += 1;
            animAlpha = 0;
          }
        } else if (animPhase == 4) {
          animPos = (animTick / 10);
          if (animPos > 215 - lineHeight(0)) {
            animPos = 0;
            animTick = 0;
            animPhase += 1;
            animAlpha = 0;
          }
        }
      }

      if (animStep < 0) {
        screen.fillRectArgb(0, 0, 176, 220, animAlpha << 24);
        animAlpha += animStep;
        if (animAlpha < 0) {
          animStep = -animStep;
        }
      }
    }

    if (GameCanvas2.pressedKeys[18] != 0)
      setState(nextState);
  }

  /**
   * With activeCount other than -1 it draws the podium, tiling SLOT_SPRITES[3] across each column
   * and cutting the tile height by the place; with -1 it draws the title scene and the cleared
   * text.
   */
  private static void updateStandings()
  {
    if (activeCount != -1) {
      drawBackground();

      // For example a front sprite 41 wide gives columns of 51, rounded up to 52.
      logoY = SLOT_SPRITES[4].width + 10;

      if ((logoY & 0x1) == 1) {
        logoY += 1;
      }
      int offsetY = 0;
      int podiumHeight = 0 >> rankSlots[0];

      // Columns are centred as a group: three columns of 52 start at (176 - 156) / 2 = 10.
      int x = 176 - logoY * playerCount >> 1;

      int frontX = 176 - SLOT_SPRITES[4].width >> 1;

      if ((playerCount == 2) && (rankSlots[0] == 1)) {
        frontX += (logoY >> 1);
      }

      for (int m = 0; m < playerCount; m++) {
        if (rankSlots[m] != -1) {
          int tileWidth = SLOT_SPRITES[3].width;
          // Height halves per place and the source y is taken from the bottom of the tile, so
          // lower places show only the bottom of the same picture.
          podiumHeight = SLOT_SPRITES[3].height >> rankSlots[m];
          for (int i2 = 0; i2 < logoY; i2 += SLOT_SPRITES[3].width) {
            // The last tile is clipped so the column is exactly logoY wide.
            if (i2 + SLOT_SPRITES[3].width > logoY) {
              tileWidth = logoY - i2;
            }
            screen.drawSpriteFrame(SLOT_SPRITES[3], x + i2, 220 - podiumHeight, tileWidth, podiumHeight, 0, SLOT_SPRITES[3].height - podiumHeight, 0);
          }

          int pose = 10;
          if (rankSlots[m] != 0)
            pose = 0;
          dragStage = rankSlots[m];
          TimedRound.drawLane(x + (logoY >> 1), 220 - podiumHeight + offsetY, pose, rankOrder[rankPermutation[m]], 2);

          if (dragStage == 0) {
            screen.drawSprite(SLOT_SPRITES[5], x + (logoY - SLOT_SPRITES[5].width >> 1), 225 - podiumHeight + offsetY - SLOT_SPRITES[5].height - LAYOUT_RECTS[10][3]);
          }

          x += logoY;
        }
      }

      // podiumHeight stays 0 unless at least one column was drawn, so the front sprite appears
      // only over a podium.
      if (podiumHeight > 0) {
        screen.drawSprite(SLOT_SPRITES[4], frontX, 220 - SLOT_SPRITES[4].height);
      }

      if (GameCanvas2.pressedKeys[18] != 0) {
        setState(1);
      }
      return;
    }
    drawFrame(64);
    if (activeCount == -1) {
      drawRow(37, strings, 42, strings, 0);
    }
    if (activeCount == 0) {
      drawRow(37, strings, 1, rankStrings, 0);
    }
    if (activeCount == 1) {
      drawRow(0, rankStrings, 27, strings, 0);
    }
    if (activeCount > 1) {
      drawRow(-1, null, 0, rankStrings, 0);
    }

    if (GameCanvas2.pressedKeys[18] != 0)
      setState(1);
  }

  /**
   * A single human plays against two computer players; 2 or 3 humans play among themselves. Slots
   * beyond playerCount count as cleared with score 0 so turn and scoring loops skip them.
   */
  private void resetGame() {
    GameContext.fillArray(stageResults, -1);
    playerCount = humanCount;
    if (playerCount == 1)
      playerCount = 3;
    for (int i = 0; i < stageCleared.length; i++) {
      if (i < playerCount) {
        stageCleared[i] = false;
        stageScores[i] = -1;
      } else {
        stageCleared[i] = true;
        stageScores[i] = 0;
      }

    }

    progress = 0;
    TimedRound.score = 150;
    for (int i = 0; i < scoreTable.length; i++)
      GameContext.fillArray(scoreTable[i], 0);
    // beginStage creates the first stage's mode and sets state 4, and openSelection then replaces
    // it with the selection screen, so entries are picked before play begins.
    beginStage();
    openSelection();
    GameContext.running = true;
    GameContext.drawing = true;
  }

  // the selected item is only drawn on every other frame, so it blinks
  private void drawMenuItems(String[] items, int blink, int font)
  {
    for (int i = 0; i < items.length; i++)
      if ((menuIndex != i) || (blink != 0))
        drawTextCentered(items[i], -1, baseY + lineHeight(font) * i, font);
  }

  /**
   * Each label is placed so that the label and its value, side by side, are centred. The return
   * value is where row 0's label ends: widths 40 and 20 put the label at 58 and return 98.
   */
  private int drawTwoColumn(String[] labels, String[] values, int blink, int font)
  {
    for (int i = 0; i < labels.length; i++) {
      if ((menuIndex != i) || (blink != 0)) {
        drawTextCentered(labels[i], 176 - textWidth(labels[i], font) - textWidth(values[i], font) >> 1, baseY + lineHeight(font) * i, font);
      }
    }

    return 176 + textWidth(labels[0], font) - textWidth(values[0], font) >> 1;
  }

  /**
   * Same placement as drawTwoColumn, limited to the first count rows.
   */
  public final int drawColumns(String[] labels, String[] values, int blink, int count, int font)
  {
    for (int i = 0; i < count; i++) {
      if ((menuIndex != i) || (blink != 0)) {
        drawTextCentered(labels[i], 176 - textWidth(labels[i], font) - textWidth(values[i], font) >> 1, baseY + lineHeight(font) * i, font);
      }
    }

    return 176 + textWidth(labels[0], font) - textWidth(values[0], font) >> 1;
  }

  /**
   * Draws the first count items at the same left x, one line apart from baseY, without blinking.
   */
  public final void drawColumnsAt(String[] items, int x, int count, int font)
  {
    for (int i = 0; i < count; i++) {
      drawTextCentered(items[i], x, baseY + lineHeight(font) * i, font);
    }
  }

  public final void moveSelection(int count) {
    clampSelection(count);
  }

  /**
   * Keys 19 and 20 move by one and clamp wraps the result, so moving up from row 0 of five rows
   * lands on row 4.
   */
  private static void clampSelection(int count)
  {
    if (GameCanvas2.pressedKeys[19] != 0)
      menuIndex -= 1;
    if (GameCanvas2.pressedKeys[20] != 0)
      menuIndex += 1;
    menuIndex = clamp(menuIndex, 0, count - 1);
  }

  /**
   * Picks the player count for an unsaved game: row 0 changes it, row 1 starts and row 2 goes
   * back.
   */
  private void updateSelect()
  {
    slotNames[0] = digitLabels[humanCount];
    drawBackground();
    int valueX = drawTwoColumn(saveLabels, slotNames, toggle, 0);
    drawColumnsAt(slotNames, valueX, 1, 0);
    toggle ^= 1;
    moveSelection(saveLabels.length);
    if (GameCanvas2.pressedKeys[18] != 0) {
      if (menuIndex == 1) {
        hasSavedGame = false;
        resetGame();
      }
      if (menuIndex == 2) {
        menuIndex = 0;
        setState(1);
      }
    }
    if (menuIndex == 0) {
      // Runs every frame the cursor is on row 0, so a humanCount of 1 becomes 2 straight away;
      // only 2 or 3 can be chosen here.
      humanCount = adjustByKeys(humanCount, 2, 3, 1);
    }
    drawFooter();
  }

  // indices of the first playerCount entries, highest value first
  public static int[] sortIndices(int[] values, int[] tieBreak)
  {
    int[] order = new int[values.length];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    // Only the first playerCount positions are sorted. Entries at or beyond playerCount stay in
    // index order at the end. For values {3, 9, 5} with playerCount 3, the result is {1, 2, 0}.
    for (int i = 1; i < playerCount; i++) {
      for (int j = 0; j < i; j++) {
        int k = order[i];
        int m = order[j];
        if ((values[k] >= values[m]) && ((tieBreak != null ? (values[k] != values[m]) || (tieBreak[k] < tieBreak[m]) : values[k] != values[m]))) {
          int n = order[i];
          System.arraycopy(order, j, order, j + 1, i - j);
          order[j] = n;
          break;
        }
      }
    }
    return order;
  }

  /**
   * Formats a fixed-point value with 8 fraction bits and caches the text until a different value
   * is asked for.
   */
  public final String formatDistance(int value)
  {
    if ((versionText == null) || (value != cachedVersionKey)) {
      if (textBuffer == null)
        textBuffer = new StringBuffer(5);
      textBuffer.delete(0, textBuffer.length());

      // Digits come from the high bits: the whole metres are (value / 100) >> 8, and the two decimal
      // digits are (value >> 8) % 100. For value 31488 (123 << 8), this gives 314 >> 8 = 1, then
      // 23, so the text is "1.23".
      textBuffer.append(value / 100 >> 8).append(".").append((value >> 8) % 100 / 10).append((value >> 8) % 100 % 10);

      cachedVersionKey = value;
      versionText = textBuffer.toString();
    }
    return versionText;
  }

  /**
   * Minutes and zero-padded seconds, cached like formatDistance: 125 gives "2:05".
   */
  public final String timeString(int seconds)
  {
    if ((timeText == null) || (seconds != cachedTime)) {
      timeText = "" + seconds / 60 + ":" + seconds % 60 / 10 + seconds % 60 % 10;

      cachedTime = seconds;
    }
    return timeText;
  }

  /**
   * Null paths leave their slot as it is; loadImage receives the current slot content with each
   * path.
   */
  private static void loadImages(int group, Sprite[] sprites)
  {
    for (int i = 0; i < IMAGE_PATHS[group].length; i++) {
      if (IMAGE_PATHS[group][i] != null) {
        sprites[i] = screen.loadImage(sprites[i], IMAGE_PATHS[group][i]);
        if (loading) {
          setLoadProgress(i * 100 / IMAGE_PATHS[group].length);
        }
      }
    }
    if (loading)
      setLoadProgress(100);
  }

  // each string is stored as a length byte followed by its bytes
  private static int readStrings(byte[] data, String[] target, int offset)
  {
    int count = target.length;
    for (int j = 0; j < count; j++) {
      int length;
      // The length byte is signed in Java, so 256 is added to negatives: byte -56 means 200,
      // allowing lengths up to 255.
      if ((length = data[offset++]) < 0) {
        length += 256;
      }
      target[j] = null;
      System.gc();
      target[j] = new String(data, offset, length);
      offset += length;
    }
    return offset;
  }

  /**
   * Switching to state 16 makes the next paint draw the loading bar instead of a screen.
   */
  private static void setLoadProgress(int percent) {
    loadPercent = percent;
    state = 16;
    screen.repaint();
  }

  /**
   * Runs the splash screens, then reads every text array from the data file in a fixed order,
   * loads the image groups, loads the music and restores the saved sound flag, ending on the intro
   * screen (state 0).
   */
  private void loadResources()
  {
    platform = 3;
    initTables();
    screen.flushFrame();

    state = 15;

    int ticks = 0;
    splashIndex = 0;
    // Each splash stays for 15 repaints of this loop before its image is released, so its time on
    // screen depends on how fast repaint returns.
    while (splashIndex < 2) {
      screen.repaint();
      if (++ticks == 15) {
        splashImages[splashIndex] = GameCanvas2.releaseImage(splashImages[splashIndex]);
        splashIndex += 1;
        ticks = 0;
      }
    }
    state = 16;

    for (int j = 0; j < 10; j++) {
      digitLabels[j] = "" + j;
    }
    setLoadProgress(5);

    // The whole data file must fit in this 5000-byte buffer.
    byte[] data = new byte[5000];
    GameCanvas2.readResource(dataPath, data);
    // Each read starts at the offset returned by the previous one, so this order must match the
    // order of the strings in the data file.
    int offset = readStrings(data, menuLabels, 0);

    offset = readStrings(data, confirmLabels, offset);

    setLoadProgress(6);

    offset = readStrings(data, saveLabels, offset);
    offset = readStrings(data, loadLabels, offset);

    setLoadProgress(7);

    offset = readStrings(data, eventTexts, offset);
    offset = readStrings(data, helpTexts, offset);

    setLoadProgress(8);

    tipTexts = new String[platform == 3 ? 8 : 6];
    offset = readStrings(data, tipTexts, offset);
    offset = readStrings(data, stageLabels, offset);

    setLoadProgress(9);

    offset = readStrings(data, slotLabels, offset);
    offset = readStrings(data, slotScores, offset);

    setLoadProgress(10);

    offset = readStrings(data, difficultyLabels, offset);
    offset = readStrings(data, starLabels, offset);

    setLoadProgress(11);

    offset = readStrings(data, rankLabels, offset);
    offset = readStrings(data, rankNames, offset);
    if (platform != 0) {
      extraLabels = new String[2];
      offset = readStrings(data, extraLabels, offset);
    }
    setLoadProgress(12);

    offset = readStrings(data, resultLabels, offset);
    offset = readStrings(data, messageTexts, offset);
    readStrings(data, strings, offset);

    setLoadProgress(13);

    StringBuffer buffer = new StringBuffer();
    String[] tips = tipTexts;
    tips[3] = buffer.append(tips[3]).append("\n\nVERSION 1.0.1").toString();

    System.gc();
    setLoadProgress(15);
    loading = false;

    loadImages(0, MAIN_SPRITES);
    setLoadProgress(20);
    loadImages(1, OPTION_SPRITES);
    setLoadProgress(30);
    loadImages(4, SLOT_SPRITES);
    setLoadProgress(40);
    loadImages(2, LEVEL_SPRITES);
    setLoadProgress(50);
    loadImages(3, MARK_SPRITES);
    setLoadProgress(60);
    loadImages(5, BADGE_SPRITES);
    setLoadProgress(70);
    loadImages(6, LOGO_SPRITES);
    setLoadProgress(80);

    System.gc();
    // eventTexts is set to null after the copy, so later code must use eventMenuItems.
    eventMenuItems = new String[eventTexts.length + 1];
    eventMenuItems[eventTexts.length] = "EVENT: ";
    System.arraycopy(eventTexts, 0, eventMenuItems, 0, eventTexts.length);
    eventTexts = null;

    System.gc();
    setLoadProgress(90);
    resultTexts[0] = new StringBuffer().append("0.00").append(strings[5]).toString();
    // Music is loaded and stopped at once, so it first plays when setState enters a menu state
    // with the sound enabled.
    screen.loadMusic("/T0");
    screen.stopMusic();
    // Only the sound flag is loaded here; the game progress stays unloaded until continue is
    // chosen.
    ignoreStages = true;
    loadGame();

    ignoreStages = false;
    setLoadProgress(100);
    state = 0;
  }

  /**
   * Options screen: row 0 toggles sound and stores the choice, rows 1 and 2 open the help and tip
   * pages.
   */
  private void updateOptions() {
    drawBackground();
    drawTextCentered(strings[4], -1, 5, 0);

    resultTexts[0] = (soundFlag == 1 ? strings[19] : strings[20]);

    int valueX = drawTwoColumn(loadLabels, resultTexts, toggle, 0);
    drawColumnsAt(resultTexts, valueX, 2, 0);

    toggle ^= 1;

    moveSelection(loadLabels.length);

    if (GameCanvas2.pressedKeys[18] != 0)
    {
      if (menuIndex == 0) {
        soundFlag ^= 1;
        if (soundFlag == 0) {
          screen.stopMusic();
        }
        if (soundFlag == 1) {
          screen.playMusic();
        }
        soundOn = soundFlag == 1;

        // rewrite the stored record so that it keeps the new sound setting
        boolean savedFlag = hasSavedGame;
        hasSavedGame = true;
        saving = true;

        int newFlag = soundFlag;

        // Loading first pulls any stored game into the static fields so the save below writes it
        // back unchanged apart from the new sound flag; saving keeps loadGame from changing
        // screens.
        loadGame();

        soundFlag = newFlag;
        // Without a full saved game only the sound flag is written, so hasSave keeps reporting no
        // save.
        ignoreStages = !hasSave();
        saveGame();
        ignoreStages = false;
        saving = false;
        hasSavedGame = savedFlag;

        state = 2;
        setState(2);
      }
      if (menuIndex == 1) {
        pageIndex = 0;
        setState(22);
      }

      if (menuIndex == 2) {
        pageIndex = 0;
        setState(23);
      }
    }

    drawFooter();
  }

  // pages are stored as title/body pairs
  private void drawPage(String[] pages, int lineChars) {
    drawBackground();

    drawTextCentered(pages[pageIndex << 1], -1, 5, 0);

    drawWrappedText(pages[(pageIndex << 1) + 1], 35, lineChars, 0);

    if (pageIndex > 0) {
      drawTextCentered(strings[46], 2, 220 - lineHeight(0), 0);
      if (GameCanvas2.pressedKeys[16] != 0) {
        GameCanvas2.pressedKeys[16] = 0;
        pageIndex -= 1;
      }

    }

    // Non-last pages show the next-page label, the last page shows the closing label.
    int i = pageIndex < (pages.length >> 1) - 1 ? 45 : 47;

    drawTextCentered(strings[i], 176 - textWidth(strings[i], 0) - 2, 220 - lineHeight(0), 0);
    if (GameCanvas2.pressedKeys[17] != 0) {
      GameCanvas2.pressedKeys[17] = 0;
      pageIndex += 1;
      if (pageIndex >= pages.length >> 1)
        setState(2);
    }
  }

  /**
   * Keys 22 or 9 add step and keys 21 or 7 subtract it, so pressing both leaves the value
   * unchanged; the result is held within lower and upper.
   */
  public static int adjustByKeys(int value, int lower, int upper, int step)
  {
    if ((GameCanvas2.pressedKeys[22] != 0) || (GameCanvas2.pressedKeys[9] != 0))
      value += step;
    if ((GameCanvas2.pressedKeys[21] != 0) || (GameCanvas2.pressedKeys[7] != 0)) {
      value -= step;
    }
    return wrapValue(value, lower, upper);
  }

  // draws centred lines of at most lineChars characters, breaking at spaces and newlines
  public static int drawWrappedText(String text, int y, int lineChars, int font)
  {
    int lineY = y;
    int maxX = 0;
    int length;
    for (int start = 0; start < text.length(); start += length) {
      length = min(lineChars, text.length() - start);
      int spaceBreak = 0;
      int newlineBreak = 0;
      // The scan also runs over spaces past the limit, so they can become the break point instead
      // of starting the next line.
      for (int pos = 0; pos < length || pos < text.length() - start && text.charAt(start + pos) == ' '; pos++) {
        if (text.charAt(start + pos) == '\n') {
          newlineBreak = pos + 1;
          break;
        }
        if (text.charAt(start + pos) == ' ') {
          spaceBreak = pos + 1;
        }
      }
      // With lineChars 10 and "ONE TWO THREE", the first 10 characters hold a space at position 7,
      // so the line is "ONE TWO " and "THREE" is drawn next.
      if ((length == lineChars) && (spaceBreak != 0)) {
        length = spaceBreak;
      }
      if (newlineBreak != 0) {
        length = newlineBreak;
      }

      maxX = max(maxX, drawGlyphs(text, 176 - measureText(text, start, length, font) >> 1, lineY, start, length, font));
      lineY = textEndY;
    }

    return maxX;
  }

  /**
   * x of -1 centres the text on the screen; any other x is its left edge. Returns the x just past
   * the last glyph.
   */
  public static int drawTextCentered(String text, int x, int y, int font)
  {
    if (x == -1) {
      x = 176 - textWidth(text, font) >> 1;
    }
    return drawGlyphs(text, x, y, 0, text.length(), font);
  }

  /**
   * Newlines are skipped without moving x, spaces only advance x, and '|' advances 3 pixels in
   * every font. Returns the x after the last glyph and leaves textEndY one line below y.
   */
  private static int drawGlyphs(String text, int x, int y, int start, int count, int font)
  {
    for (int i = start; i < start + count; i++) {
      char c;
      if ((c = text.charAt(i)) != '\n') {
        int glyph = glyphIndex(font, c);
        if (c != ' ') {
          if (font == 0) {
            screen.drawSpriteFrame(MAIN_SPRITES[glyphSheetIndex[0]], x, y, FONT_GLYPHS[glyph][1], 11, FONT_GLYPHS[glyph][0], FONT_GLYPHS[glyph][2] * 11, 0);
          }
          if (font == 1) {
            int width = 7;
            if (c == '|') {
              width = 3;
            }
            // Font 1 cells are 7 by 9 in rows of 17, so glyph 20 is read from column 3 of row 1,
            // at source x 21 and y 9.
            screen.drawSpriteFrame(MAIN_SPRITES[glyphSheetIndex[1]], x, y, width, 9, glyph % 17 * 7, glyph / 17 * 9, 0);
          }
          if (font == 2) {
            // Glyph 10 is a 5-pixel piece padded 2 pixels on each side, and glyph 11 takes the
            // rest of the sheet from x 135; other glyphs are 13-pixel cells.
            if (glyph == 10) {
              x += 2;
              screen.drawSpriteFrame(OPTION_SPRITES[glyphSheetIndex[2]], x, y, 5, OPTION_SPRITES[glyphSheetIndex[2]].height, 130, 0, 0);

              x += 2;
            } else if (glyph == 11) {
              int width = OPTION_SPRITES[glyphSheetIndex[2]].width - 135;
              screen.drawSpriteFrame(OPTION_SPRITES[glyphSheetIndex[2]], x, y, width, OPTION_SPRITES[glyphSheetIndex[2]].height, 135, 0, 0);
            } else {
              screen.drawSpriteFrame(OPTION_SPRITES[glyphSheetIndex[2]], x, y, 13, OPTION_SPRITES[glyphSheetIndex[2]].height, glyph * 13, 0, 0);
            }
          }
          if (font == 3) {
            screen.drawSpriteFrame(OPTION_SPRITES[glyphSheetIndex[3]], x + glyphMetrics[glyph][0], y, glyphMetrics[glyph][2], 33, glyphMetrics[glyph][1], 0, 0);
          }

        }

        if (c == '|')
          x += 3;
        else {
          x += glyphAdvance(glyph, font);
        }
      }
    }
    textEndY = y + lineHeight(font);
    return x;
  }

  public static int textWidth(String text, int font) {
    return measureText(text, 0, text.length(), font);
  }

  /**
   * Returns the widest of the newline-separated lines in the range; '|' counts as 3 pixels only
   * for font 1.
   */
  private static int measureText(String text, int start, int count, int font)
  {
    int widest = 0;
    int width = 0;
    char c;
    int end = start + count;
    for (int m = start; m < end; m++) {
      if ((c = text.charAt(m)) == '\n') {
        if (widest < width) {
          widest = width;
        }
        width = 0;
      } else {
        int glyph = glyphIndex(font, c);
        if ((font == 1) && (c == '|'))
          width += 3;
        else {
          width += glyphAdvance(glyph, font);
        }
      }
    }
    if (widest < width) {
      widest = width;
    }
    return widest;
  }

  /**
   * Blocks are placed left to right, each starting at the previous block's right edge; with
   * measureOnly set nothing is drawn and the return value is the right edge.
   */
  public final int drawBlocks(String[][] columns, int x, int y, boolean measureOnly)
  {
    int i = x;
    for (int j = 0; j < columns.length; j++) {
      i = drawBlock(columns[j], i, y, measureOnly);
    }
    return i;
  }

  /**
   * Lines are stacked 12 pixels apart in font 0, all with the same left x; the return value is x
   * plus the widest line.
   */
  private static int drawBlock(String[] lines, int x, int y, boolean measureOnly) {
    int lineY = y;
    int widest = 0;
    for (int n = 0; n < lines.length; n++) {
      if (!measureOnly) {
        drawTextCentered(lines[n], x, lineY, 0);
      }
      lineY += lineHeight(0);
      widest = max(widest, textWidth(lines[n], 0));
    }

    return x + widest;
  }

  /**
   * Digits and capital letters map by offset from the font's bases, other characters by position
   * in the font's alphabet; anything else returns 0. For font 0, 'C' gives 10 + 2 = 12.
   */
  private static int glyphIndex(int font, char c)
  {
    if ((font == 2) && (c == '*')) {
      return 11;
    }

    if ((c >= '0') && (c <= '9'))
      return c - '0' + glyphBases[font][0];
    if ((c >= 'A') && (c <= 'Z'))
      return c - 'A' + glyphBases[font][1];
    for (int i = 0; i < glyphAlphabets[font].length(); i++) {
      if (c == glyphAlphabets[font].charAt(i)) {
        return glyphBases[font][2] + i;
      }
    }

    return 0;
  }

  /**
   * Font 0 advances by the glyph's own width, font 1 by 6 pixels (one less than its 7-pixel cell),
   * font 2 by 13, and any other font by 40.
   */
  private static int glyphAdvance(int glyph, int font) {
    if (font == 0)
      return FONT_GLYPHS[glyph][1];
    if (font == 1) {
      if (glyph == 75)
        return 3;
      return 6;
    }
    if (font == 2) {
      if (glyph == 10)
        return 5;
      if (glyph == 11)
        return OPTION_SPRITES[glyphSheetIndex[2]].width - 135;
      return 13;
    }
    return 40;
  }

  /**
   * Font 3 and any unknown font return 0, so their lines do not move textEndY.
   */
  public static int lineHeight(int font)
  {
    if (font == 0)
      return 12;
    if (font == 2) {
      return 16;
    }
    if (font == 1) {
      return 9;
    }
    return 0;
  }

  /**
   * frame is {source x, source y, width, height}.
   */
  public static void drawSpriteFrame(Sprite sprite, int x, int y, int[] frame) {
    screen.drawSpriteFrame(sprite, x, y, frame[2], frame[3], frame[0], frame[1], 0);
  }

  // frames below 32 show pendingText, 32-63 run the effect chosen by the flags, 64 and above play it back
  public static int drawAnimatedSprite(Sprite sprite, int x, int y, int frame, int flags)
  {
    int i = frame;

    if (frame < 32) {
      if ((flags & 0x4) == 4) {
        if (frame <= 10) {
          // The drop-in scales y by frame/10, so target y 100 is drawn at 50 on frame 5 and
          // reaches 100 on frame 10.
          y = y * i / 10;
        } else if (frame < 20) {
          y -= stageBonus[i - 11];
        }
        drawTextCentered(pendingText, x - (textWidth(pendingText, 0) >> 1), y - (lineHeight(0) >> 1), 0);
      }
      else {
        // Without the drop-in flag the early frames go straight to the effect range.
        frame += 32;
      }
    }

    // The first matching flag wins, in the order 1, 0x80, 0x100, 0x20, 0x40, 0x10; with none the
    // sprite is drawn whole and centred.
    if ((frame >= 32) && (frame < 64))
    {
      if ((flags & 0x1) == 1) {
        // Frames 32 to 42 collapse the sprite toward its middle row; frame 37 shows only the
        // middle half, and after 42 nothing is drawn.
        if (frame > 42) {
          i = 42;
        }
        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y - sprite.height * (42 - i) / 20, sprite.width, sprite.height * (42 - i) / 10, 0, sprite.height * (i - 32) / 20, 0);
      }
      else if ((flags & 0x80) == 128)
      {
        // The two edge pieces shrink from half the width at frame 32 to a sixteenth of that by
        // frame 62, opening the sprite from its centre outward.
        int j = (sprite.width >> 1) * (16 - (frame - 32 >> 1)) >> 4;
        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y - (sprite.height >> 1), j, sprite.height, 0, 0, 0);

        screen.drawSpriteFrame(sprite, x + (sprite.width >> 1) - j, y - (sprite.height >> 1), j, sprite.height, sprite.width - j, 0, 0);

      }
      else if ((flags & 0x100) == 256)
      {
        int j = frame - 32 >> 1;
        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y - (sprite.height >> 1), sprite.width, sprite.height * (16 - j) >> 5, 0, 0, 0);

        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y + (sprite.height * j >> 5), sprite.width, sprite.height * (16 - j) >> 5, 0, (sprite.height >> 1) + (sprite.height * j >> 5), 0);

      }
      else if ((flags & 0x20) == 32)
      {
        int j = frame - 32;
        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y - (sprite.height >> 1) + (j * sprite.height >> 5), sprite.width, (sprite.height >> 5) + 1, 0, j * sprite.height >> 5, 0);

        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y + (sprite.height >> 1) - (j * sprite.height >> 5), sprite.width, (sprite.height >> 5) + 1, 0, sprite.height - (j * sprite.height >> 5), 0);

      }
      else if ((flags & 0x40) == 64)
      {
        // The reverse of the 0x80 effect: edge pieces grow from nothing to about half the width,
        // closing toward the centre.
        int j = frame - 32 >> 1;
        screen.drawSpriteFrame(sprite, x - (sprite.width >> 1), y - (sprite.height >> 1), j * sprite.width >> 5, sprite.height, 0, 0, 0);

        screen.drawSpriteFrame(sprite, x + (sprite.width >> 1) - (j * sprite.width >> 5), y - (sprite.height >> 1), j * sprite.width >> 5, sprite.height, sprite.width - (j * sprite.width >> 5), 0, 0);

      }
      else if ((flags & 0x10) == 16)
      {
        if ((frame - 32 & 0x7) < 4) {
          drawTextCentered(pendingText, x - (textWidth(pendingText, 0) >> 1), y - (lineHeight(0) >> 1), 0);
        }
      }
      else {
        screen.drawSprite(sprite, x - (sprite.width >> 1), y - (sprite.height >> 1));
      }

    }

    // Frames from 64 replay the effect at frame - 32; with flag 8 the text drop-in runs backwards
    // instead, frame 90 drawing it at 6/10 of y.
    if (frame >= 64)
    {
      if ((flags & 0x8) == 8) {
        int j;
        if ((j = 96 - frame) > 10)
          j = 10;
        return drawAnimatedSprite(sprite, x, y, j, 4);
      }

      drawAnimatedSprite(sprite, x, y, frame - 32, flags);
    }
    // Every path ends here or in the flag 8 call, which also ends here, so the result is always
    // -1.
    return -1;
  }

  public static void drawBackground()
  {
    screen.drawSprite(MAIN_SPRITES[2], 176 - MAIN_SPRITES[2].width >> 1, 220 - MAIN_SPRITES[2].height >> 1);
  }

  /**
   * Draws the back label bottom-right and handles key 17 as back; it is left out during play of an
   * unsaved game.
   */
  private void drawFooter()
  {
    if (!hasSavedGame && state == 4) {
      return;
    }
    drawTextCentered(strings[34], 174 - textWidth(strings[34], 0), 220 - lineHeight(0), 0);

    if (GameCanvas2.pressedKeys[17] != 0) {
      GameCanvas2.pressedKeys[17] = 0;
      back();
    }
  }

  /**
   * Leaving any screen other than title or options saves the game first (saveGame returns at once
   * when hasSavedGame is false), then the title opens.
   */
  public final void back()
  {
    if (state != 1) {
      if (state != 2)
        saveGame();
      setState(1);
    }
  }

  // wraps value into the range [lower, upper]
  public static final int clamp(int value, int lower, int upper)
  {
    if (upper < lower) {
      int swap = lower;
      lower = upper;
      upper = swap;
    }
    int i = value - lower;
    int j = upper - lower;
    if (i > j) {
      i %= (j + 1);
    } else if (i < 0) {
      i = j - (abs(i) + j) % (j + 1);
    }
    return i + lower;
  }

  /**
   * Limits rather than wraps: wrapValue(5, 2, 3) gives 3.
   */
  public static final int wrapValue(int value, int lower, int upper) {
    return max(lower, min(upper, value));
  }

  /**
   * The seed overflows modulo 2 to the 32nd, and the signed division can make the result negative,
   * anywhere from -32767 to 32767.
   */
  public static final int nextRandom()
  {
    randomSeed = randomSeed * 1103515245 + 12345;
    return randomSeed / 65536 % 32768;
  }

  /**
   * Adds to the column whose type matches the stage started last, levelSequence[progress - 1],
   * since beginStage increments progress after starting it. Cleared players get nothing, and
   * progress must be at least 1.
   */
  public final void addScore(int player, int amount)
  {
    if (stageCleared[player]) {
      return;
    }

    for (int i = 0; i < digitOrder.length; i++)
      if (digitOrder[i] == levelSequence[progress - 1])
      {
        scoreTable[player][i] += amount;
        return;
      }
  }
}
