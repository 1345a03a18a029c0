/*
 * Runs a 176×220 full-screen canvas on its own thread. It turns key events into per-frame key
 * states, plays sound effects and MIDI music, and draws sprites for the GameCanvas it owns.
 * keyPressed and keyReleased write raw flags into keys. Once per frame, run calls shiftKeyStates
 * to derive curKeys, prevKeys and pressedKeys, then updateSounds, then a blocking repaint; paint
 * stores its Graphics for the drawing helpers before handing off to game.paint. The key arrays are
 * static and shared by every instance, and init must run first so the effect clips exist before
 * frames start.
 */
package unnamed;

import MILE.MILEENTRY;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas2
  extends Canvas
  implements Runnable
{
  /**
   * Both loops in run test this, so stopThread ends them at their next check; volatile makes the
   * change visible to the loop thread.
   */
  private volatile Thread thread = null;
  public GameCanvas game;
  public int stopped = 0;
  public int frameLoop = 0;
  /**
   * Target frame rate. run waits until more than 1000 / fps ms have passed, so 18 gives a 55 ms
   * threshold and a frame starts only after 56 ms or more. ResultMode multiplies its time limit by
   * this value to get frames.
   */
  public int fps = 18;
  public int frameCount;
  /**
   * When 0, loadMusic("loadit") returns before loading anything, so playMusic finds no player and
   * plays nothing.
   */
  public int musicOn = 1;
  public Graphics graphics;
  /**
   * Running estimate in bytes, two per pixel, added by loadImage; releaseImage does not subtract
   * from it.
   */
  public int memoryUsed = 0;
  /**
   * Effect index that updateSounds starts while soundActive is 0; -1 means nothing is waiting.
   */
  public int pendingSound;
  /**
   * While non-zero, updateSounds counts soundTicks and, after more than 20 frames, stops every
   * effect and resets this to 0.
   */
  public int soundActive;
  public int soundTicks;
  /**
   * When 0, playEffect returns at once.
   */
  public int playSounds;
  /**
   * Holds the player that playMusic starts and stopMusic closes; it is rebuilt on each "loadit"
   * call.
   */
  public SoundClip midiClip;
  /**
   * Set by loadMusic with a name and read when loadMusic is given "loadit".
   */
  public String midiPath;
  /**
   * Raw held flags indexed by the slots keyPressed sets, written from key events and read once per
   * frame by shiftKeyStates.
   */
  public static int[] keys;
  /**
   * Snapshot of the previous frame's curKeys, including the combined entries.
   */
  public static int[] prevKeys;
  public static int[] curKeys;
  // Keys that went down since the previous frame
  public static int[] pressedKeys;
  
  /**
   * All four arrays have 31 entries, matching the loops in shiftKeyStates.
   */
  static
  {
    keys = new int[31];
    prevKeys = new int[31];
    curKeys = new int[31];
    pressedKeys = new int[31];
  }
  
  public GameCanvas2()
  {
    this.pendingSound = -1;
    this.soundActive = 0;
    this.soundTicks = 0;
    this.playSounds = 1;
    this.game = new GameCanvas();
  }
  
  /**
   * Loads the seven effect clips before starting the frame thread, so playEffect and updateSounds
   * find game.soundEffects filled.
   */
  public final void init()
  {
    loadSoundEffects();
    startThread();
  }
  
  /**
   * Setting both flags makes run leave the inner loop, fail the outer test without calling onShow
   * again, and reach MILEENTRY.shutdown.
   */
  public final void release()
  {
    stopMusic();
    frameLoop = 1;
    stopped = 1;
  }
  
  public final void startThread()
  {
    thread = new Thread(this);
    thread.start();
  }
  
  public final void stopThread()
  {
    thread = null;
  }
  
  public final void yieldThread()
  {
    Thread.yield();
  }
  
  public final void showNotify()
  {
    clearKeys();
  }
  
  /**
   * Clearing keys here and in showNotify drops any held flags across a visibility change, so no
   * key counts as held when play resumes.
   */
  public final void hideNotify()
  {
    stopMusic();
    clearKeys();
    GameCanvas.requestMenu();
  }
  
  /**
   * The outer loop runs onShow again each time frameLoop is set non-zero. Setting stopped non-zero
   * ends both loops and shuts the program down, and so does stopThread.
   */
  public final void run()
  {
    // Time of the last frame; starting at 0 lets the first frame run at once.
    long l = 0L;
    while ((stopped == 0) && (thread != null))
    {
      // Full-screen mode and the 176×220 size are applied again each time the outer loop restarts,
      // before game.onShow gets this canvas.
      setFullScreenMode(true);
      sizeChanged(176, 220);
      game.onShow(this);
      // Cleared after onShow returns, so a frameLoop set during onShow is discarded and the inner
      // loop still runs.
      frameLoop = 0;
      while ((frameLoop == 0) && (thread != null))
      {
        long l1;
        // The loop spins without sleeping, and a frame runs only when the elapsed time exceeds
        // 1000 / fps ms (integer division, 55 at 18 fps).
        if ((l1 = System.currentTimeMillis()) - l > 1000 / fps)
        {
          // Input and sound advance before the repaint, so paint sees this frame's pressedKeys.
          shiftKeyStates();
          updateSounds();
          l = l1;
          repaint();
          // serviceRepaints blocks until paint has run, so each frame is drawn before the next
          // state update.
          serviceRepaints();
          Thread.yield();
          frameCount++;
        }
      }
    }
    MILEENTRY.shutdown();
  }
  
  public final void paint(Graphics paramGraphics)
  {
    // The drawing helpers draw on this field, so they depend on paint having stored it; it is
    // meant for use during game.paint.
    graphics = paramGraphics;
    game.paint(this);
  }
  
  /**
   * Returns paramSprite unchanged when it is already loaded, so calling it again on the same field
   * loads nothing. Otherwise it loads paramString + ".png" and records the size; for example, a
   * 32×16 image adds 32*16*2 = 1024 to memoryUsed. Returns null, and adds nothing, when the image
   * cannot be created.
   */
  public final Sprite loadImage(Sprite paramSprite, String paramString)
  {
    Sprite localSprite;
    if (paramSprite != null) {
      return paramSprite;
    }
    try
    {
      (localSprite = new Sprite()).image = Image.createImage(paramString + ".png");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    localSprite.width = localSprite.image.getWidth();
    localSprite.height = localSprite.image.getHeight();
    memoryUsed += localSprite.width * localSprite.height * 2;
    return localSprite;
  }
  
  /**
   * Returns null for any input, so callers assign the result back to drop their own reference;
   * clearing the parameter alone does not clear the caller's field.
   */
  public static Sprite releaseImage(Sprite paramSprite)
  {
    if (paramSprite != null)
    {
      paramSprite.image = null;
      paramSprite = null;
      System.gc();
    }
    return paramSprite;
  }
  
  /**
   * Draws the paramInt3×paramInt4 region at source (paramInt5, paramInt6) of the sprite, placed at
   * (paramInt1, paramInt2). The clip limits output to the destination rectangle, and the whole
   * image is drawn shifted left and up by the source offset. Anchor 20 is TOP|LEFT. It does
   * nothing when the sprite or its image is null, and it leaves the clip narrowed to the
   * destination.
   */
  public final void drawSpriteFrame(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    int i = 0;
    int j = paramInt5;
    int k = paramInt6;
    if (paramSprite == null) {
      return;
    }
    if (paramSprite.image == null) {
      return;
    }
    // Bit 1 mirrors horizontally, bit 2 vertically
    if ((paramInt7 & 0x1) == 1)
    {
      i = DirectGraphics.FLIP_HORIZONTAL;
      // Flipping mirrors the whole image, so the source column is mirrored too. For example, width
      // 60, frame width 10 and paramInt5 10 give j = 60 - 10 - 10 = 40.
      j = paramSprite.width - paramInt5 - paramInt3;
    }
    if ((paramInt7 & 0x2) == 2)
    {
      i |= DirectGraphics.FLIP_VERTICAL;
      k = paramSprite.height - paramInt6 - paramInt4;
    }
    DirectGraphics localDirectGraphics = DirectUtils.getDirectGraphics(graphics);
    graphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    graphics.clipRect(paramInt1, paramInt2, paramInt3, paramInt4);
    if (i != 0) {
      localDirectGraphics.drawImage(paramSprite.image, paramInt1 - j, paramInt2 - k, 20, i);
    } else {
      graphics.drawImage(paramSprite.image, paramInt1 - j, paramInt2 - k, 20);
    }
  }
  
  public final void drawSprite(Sprite paramSprite, int paramInt1, int paramInt2)
  {
    if (paramSprite == null) {
      return;
    }
    if (paramSprite.image == null) {
      return;
    }
    // The clip is reset to the sprite's own bounds first, since the other helpers leave it
    // narrowed.
    graphics.setClip(paramInt1, paramInt2, paramSprite.width, paramSprite.height);
    graphics.drawImage(paramSprite.image, paramInt1, paramInt2, 20);
  }
  
  /**
   * The colour is set through DirectGraphics as ARGB, so its top byte is used as alpha, unlike
   * fillRect, which takes a plain RGB int through setColor.
   */
  public final void fillRectArgb(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    graphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    graphics.clipRect(paramInt1, paramInt2, paramInt3, paramInt4);
    DirectUtils.getDirectGraphics(graphics).setARGBColor(paramInt5);
    graphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  public final void fillRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    graphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    graphics.clipRect(paramInt1, paramInt2, paramInt3, paramInt4);
    graphics.setColor(paramInt5);
    graphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  /**
   * Draws one frame at once and waits for paint to finish, without advancing keys or sounds.
   */
  public final void flushFrame()
  {
    repaint();
    serviceRepaints();
    Thread.yield();
  }
  
  public final void loadSoundEffects()
  {
    // Effects 0 to 6 come from /S0.WAV to /S6.WAV; one that cannot be loaded leaves a clip with a
    // null player.
    for (int i = 0; i < 7; i++) {
      game.soundEffects[i] = loadClip("/S" + i + ".WAV");
    }
  }
  
  // Any other argument only remembers the path; "loadit" loads the remembered one
  public final void loadMusic(String paramString)
  {
    if (paramString != "loadit")
    {
      // Only stores the name with .MID appended; nothing is loaded until the "loadit" call.
      midiPath = (paramString + ".MID");
      return;
    }
    if (musicOn == 0) {
      return;
    }
    InputStream localInputStream = null;
    // Any previous player is stopped and closed before a new one is built, so only one MIDI player
    // is held at a time.
    if ((midiClip != null) && (midiClip.player != null))
    {
      try
      {
        midiClip.player.stop();
        midiClip.player.close();
      }
      catch (Exception localException1) {}
      midiClip.player = null;
    }
    midiClip = null;
    midiClip = new SoundClip();
    try
    {
      localInputStream = getClass().getResourceAsStream(midiPath);
      midiClip.player = Manager.createPlayer(localInputStream, "audio/midi");
      // The player is prefetched and rewound here so playMusic can start it with no further setup.
      midiClip.player.prefetch();
      midiClip.player.realize();
      midiClip.player.setMediaTime(0L);
      localInputStream.close();
    }
    catch (Exception localException2)
    {
      // On failure midiClip stays non-null with a null player, which playMusic checks for.
      try
      {
        localInputStream.close();
        midiClip.player.close();
      }
      catch (Exception localException3) {}
      midiClip.player = null;
      return;
    }
  }
  
  public final void playMusic()
  {
    // stopMusic runs first and the track is reloaded each time, so every call restarts it from the
    // beginning.
    stopMusic();
    loadMusic("loadit");
    if ((midiClip == null) || (midiClip.player == null)) {
      return;
    }
    try
    {
      // Under MMAPI, a loop count of -1 repeats without end.
      midiClip.player.setLoopCount(-1);
      midiClip.player.start();
    }
    catch (Exception localException) {}
  }
  
  /**
   * Stops and closes the player. If either throws, midiClip is kept.
   */
  public final void stopMusic()
  {
    if (midiClip != null) {
      try
      {
        midiClip.player.stop();
        midiClip.player.close();
        midiClip = null;
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * Builds a realized, prefetched player for a resource, picking MIDI for names that end in
   * lowercase ".mid" and WAV for any other name. The name is kept so playEffect can rebuild the
   * clip after its player is closed. Errors are caught and leave the player null or partly set up.
   */
  private SoundClip loadClip(String paramString)
  {
    SoundClip localSoundClip;
    (localSoundClip = new SoundClip()).name = paramString;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      if (paramString.endsWith(".mid")) {
        localSoundClip.player = Manager.createPlayer(localInputStream, "audio/midi");
      } else {
        localSoundClip.player = Manager.createPlayer(localInputStream, "audio/x-wav");
      }
      localSoundClip.player.realize();
      localSoundClip.player.prefetch();
      localInputStream.close();
    }
    catch (Exception localException) {}
    return localSoundClip;
  }
  
  /**
   * Stops and closes every other effect, so only one effect plays at a time. effect must be 0 to
   * 6.
   */
  public final void playEffect(int effect)
  {
    if (playSounds == 0) {
      return;
    }
    // Stopping also closes those players, so a later playEffect for any of them goes through the
    // CLOSED branch and reloads.
    for (int i = 0; i < 7; i++) {
      if (i != effect) {
        stopEffect(i);
      }
    }
    if ((game.soundEffects[effect] == null) || (game.soundEffects[effect].player == null)) {
      return;
    }
    switch (game.soundEffects[effect].player.getState())
    {
    // The case falls through on purpose so the reloaded clip is started.
    case Player.CLOSED: 
      // A closed player has to be created again
      game.soundEffects[effect] = loadClip(game.soundEffects[effect].name);
    default: 
      if (game.soundEffects[effect].player == null) {
        return;
      }
      try
      {
        game.soundEffects[effect].player.start();
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * After close, the clip cannot sound until playEffect reloads it; a null player throws inside
   * the try and is ignored.
   */
  private void stopEffect(int effect)
  {
    if (game.soundEffects[effect] != null) {
      try
      {
        game.soundEffects[effect].player.stop();
        game.soundEffects[effect].player.close();
      }
      catch (Exception localException) {}
    }
  }
  
  /**
   * Called once per frame by run, after shiftKeyStates.
   */
  private void updateSounds()
  {
    if (soundActive == 0)
    {
      if (pendingSound != -1)
      {
        try
        {
          // If start throws, pendingSound is kept and the start is tried again on the next frame.
          game.soundEffects[pendingSound].player.realize();
          game.soundEffects[pendingSound].player.start();
          pendingSound = -1;
        }
        catch (Exception localException1) {}
      }
      soundTicks = 0;
      return;
    }
    soundTicks += 1;
    // After 21 counted frames, about 1.2 s at 18 fps, every effect is stopped.
    if (soundTicks > 20)
    {
      soundActive = 0;
      pendingSound = -1;
      for (int i = 0; i < 7; i++) {
        try
        {
          game.soundEffects[i].player.stop();
        }
        catch (Exception localException2) {}
      }
    }
  }
  
  /**
   * curKeys must be copied into prevKeys before curKeys is refreshed from keys. If the two blocks
   * were swapped, prevKeys and curKeys would match and pressedKeys would never be set.
   */
  private static void shiftKeyStates()
  {
    for (int i = 0; i < 31; i++) {
      prevKeys[i] = curKeys[i];
    }
    // Entries 18 to 30 combine arrow keys with their keypad equivalents
    prevKeys[19] = (curKeys[0] | curKeys[5]);
    // Same pairing as entry 19: for example, 20 is set when keys[1] (code -2) or keys[11] (keypad
    // 8) is down, and 18 and 23 both take keys[8] (keypad 5) or keys[18] (code -5).
    prevKeys[20] = (curKeys[1] | curKeys[11]);
    prevKeys[21] = (curKeys[2] | curKeys[7]);
    prevKeys[22] = (curKeys[3] | curKeys[9]);
    prevKeys[23] = (curKeys[8] | curKeys[18]);
    prevKeys[18] = (curKeys[8] | curKeys[18]);
    prevKeys[25] = curKeys[11];
    prevKeys[26] = curKeys[14];
    prevKeys[24] = curKeys[13];
    prevKeys[27] = curKeys[4];
    prevKeys[28] = curKeys[6];
    prevKeys[29] = curKeys[10];
    prevKeys[30] = curKeys[12];
    for (int i = 0; i < 31; i++) {
      curKeys[i] = keys[i];
    }
    curKeys[19] = (keys[0] | keys[5]);
    curKeys[20] = (keys[1] | keys[11]);
    curKeys[21] = (keys[2] | keys[7]);
    curKeys[22] = (keys[3] | keys[9]);
    curKeys[23] = (keys[8] | keys[18]);
    curKeys[18] = (keys[8] | keys[18]);
    curKeys[25] = keys[11];
    curKeys[26] = keys[14];
    curKeys[24] = keys[13];
    curKeys[27] = keys[4];
    curKeys[28] = keys[6];
    curKeys[29] = keys[10];
    curKeys[30] = keys[12];
    // An entry is 1 only on the frame where it goes from 0 to non-zero; keys are sampled once per
    // frame, so a press and release between two samples leaves no change.
    for (int i = 0; i < 31; i++) {
      if ((curKeys[i] != 0) && (prevKeys[i] == 0)) {
        pressedKeys[i] = 1;
      } else {
        pressedKeys[i] = 0;
      }
    }
  }
  
  /**
   * Clears every raw slot keyPressed can set (0 to 18) plus 19 to 23; curKeys and prevKeys catch
   * up on the next shiftKeyStates.
   */
  private static void clearKeys()
  {
    keys[0] = 0;
    keys[1] = 0;
    keys[2] = 0;
    keys[3] = 0;
    keys[18] = 0;
    keys[16] = 0;
    keys[17] = 0;
    keys[4] = 0;
    keys[5] = 0;
    keys[6] = 0;
    keys[7] = 0;
    keys[8] = 0;
    keys[9] = 0;
    keys[10] = 0;
    keys[11] = 0;
    keys[12] = 0;
    keys[13] = 0;
    keys[14] = 0;
    keys[15] = 0;
    keys[19] = 0;
    keys[20] = 0;
    keys[21] = 0;
    keys[22] = 0;
    keys[23] = 0;
  }
  
  /**
   * Codes 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND values.
   * KEY_NUM1 to KEY_NUM9 map to slots 4 to 12, KEY_NUM0 to 13, star to 14 and pound to 15.
   * Negative codes set slots 0 to 3, 18 and 16, and -7 and -8 share slot 17. Any other code
   * changes nothing.
   */
  public final void keyPressed(int paramInt)
  {
    switch (paramInt)
    {
    case 49: 
      keys[4] = 1;
      break;
    case 50: 
      keys[5] = 1;
      break;
    case 51: 
      keys[6] = 1;
      break;
    case 52: 
      keys[7] = 1;
      break;
    case 53: 
      keys[8] = 1;
      break;
    case 54: 
      keys[9] = 1;
      break;
    case 55: 
      keys[10] = 1;
      break;
    case 56: 
      keys[11] = 1;
      break;
    case 57: 
      keys[12] = 1;
      break;
    case 42: 
      keys[14] = 1;
      break;
    case 48: 
      keys[13] = 1;
      break;
    case 35: 
      keys[15] = 1;
    }
    if (paramInt == -1) {
      keys[0] = 1;
    }
    if (paramInt == -2) {
      keys[1] = 1;
    }
    if (paramInt == -3) {
      keys[2] = 1;
    }
    if (paramInt == -4) {
      keys[3] = 1;
    }
    if (paramInt == -5) {
      keys[18] = 1;
    }
    if (paramInt == -6) {
      keys[16] = 1;
    }
    if ((paramInt == -7) || (paramInt == -8)) {
      keys[17] = 1;
    }
  }
  
  /**
   * Mirrors keyPressed slot for slot, clearing the flag that the same code set.
   */
  public final void keyReleased(int paramInt)
  {
    switch (paramInt)
    {
    case 49: 
      keys[4] = 0;
      break;
    case 50: 
      keys[5] = 0;
      break;
    case 51: 
      keys[6] = 0;
      break;
    case 52: 
      keys[7] = 0;
      break;
    case 53: 
      keys[8] = 0;
      break;
    case 54: 
      keys[9] = 0;
      break;
    case 55: 
      keys[10] = 0;
      break;
    case 56: 
      keys[11] = 0;
      break;
    case 57: 
      keys[12] = 0;
      break;
    case 42: 
      keys[14] = 0;
      break;
    case 48: 
      keys[13] = 0;
      break;
    case 35: 
      keys[15] = 0;
    }
    if (paramInt == -1) {
      keys[0] = 0;
    }
    if (paramInt == -2) {
      keys[1] = 0;
    }
    if (paramInt == -3) {
      keys[2] = 0;
    }
    if (paramInt == -4) {
      keys[3] = 0;
    }
    if (paramInt == -5) {
      keys[18] = 0;
    }
    if (paramInt == -6) {
      keys[16] = 0;
    }
    if ((paramInt == -7) || (paramInt == -8)) {
      keys[17] = 0;
    }
  }
  
  /**
   * Fills paramArrayOfByte from index 0 and returns the number of bytes read. It loops because one
   * read may return fewer bytes, and stops at end of stream or when the buffer is full, so a
   * longer resource is cut to the buffer length. Returns 0 when the resource is missing, and on an
   * I/O error returns the count read so far.
   */
  public static int readResource(String paramString, byte[] paramArrayOfByte)
  {
    int i = 0;
    int j = 0;
    try
    {
      InputStream localInputStream;
      if ((localInputStream = openResource(paramString)) == null) {
        return 0;
      }
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      do
      {
        if ((i = localDataInputStream.read(paramArrayOfByte, j, paramArrayOfByte.length - j)) != -1) {
          j += i;
        }
      } while ((i != -1) && (j < paramArrayOfByte.length));
      localDataInputStream.close();
    }
    catch (Exception localException) {}
    return j;
  }
  
  /**
   * The path is resolved against this class, so it must be absolute ("/...").
   */
  private static InputStream openResource(String paramString)
  {
    return GameCanvas2.class.getResourceAsStream(paramString);
  }
}
