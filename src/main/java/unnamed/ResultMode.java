/*
 * Runs one timed event. Each frame, stepRace draws the track and HUD and, while time and distance
 * remain, turns key presses into changes of speed[0], which then add to distance[0]. A marker in
 * position2 swings between -248 and 248. A correct-side press applies an impulse picked by
 * thresholds and impulses, a wrong-side press subtracts hitPenalty, and either one reverses the
 * marker. Once time or distance ends the race, stepRace shows the outcome, and animateEnd draws a
 * sorted results table once and then waits for a key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A timed screen driven by presses on the correct side of a swinging marker. speed[0] is a
 * meter from 0 to 1536, and distance[0] adds up the distance.
 */
public final class ResultMode
  extends BaseScreen
{
  /**
   * Static, so it is shared by every instance; tileAt reads it and resetScores zeroes it.
   */
  public static int[] scores = new int[3];
  public int baseSpeed = 37;
  public int eventFired = 0;
  /**
   * Outer edge of the swing. thresholds[4] copies this value at construction, so changing limit2
   * later leaves that threshold as it was.
   */
  public int limit2 = 248;
  /**
   * Tested in order against |position2|, and the first threshold it is below picks the impulse:
   * |position2| 50 gives -30, 120 gives 119, 160 gives 14, and 248 gives none.
   */
  public int[] thresholds = { 105, 150, 176, 195, limit2 };
  public int[] impulses = { -30, 119, 14, 14, 14 };
  public int hitPenalty = 58;
  public int friction = 10;
  /**
   * Seven event slots. triggerEvent only fills slot 0 after clearing every timer, and drawHud
   * shows the first slot whose timer is positive.
   */
  public int[] eventSprites = { 0, 0, 0, 0, 0, 0, 0 };
  public int[] eventTimers = { 0, 0, 0, 0, 0, 0, 0 };
  private int[] eventValues = { 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Marker position, drawn at x 88 + position2 * 170 / 512; direction2 is +1 or -1.
   */
  public int position2 = 0;
  public int direction2 = 1;
  /**
   * Static, so a drawPlayerRow call with paramInt5 other than 0 or 1 reuses the last label set.
   */
  public static String label;
  
  public static void resetScores()
  {
    GameContext.fillArray(scores, 0);
  }
  
  public final int tileAt(int paramInt)
  {
    return scores[paramInt];
  }
  
  public final boolean isOver()
  {
    return stepRace();
  }
  
  public final boolean isActive()
  {
    return animateEnd();
  }
  
  /**
   * Starts a new run: the frame counter, the player's speed and distance, then the tuning defaults
   * from resetParams.
   */
  public final void reset()
  {
    super.reset();
    ticks = 0;
    speed[0] = 0;
    distance[0] = 0;
    resetParams();
  }
  
  private void resetParams()
  {
    targetDistance = 256000;
    timeLimit = 45;
    position2 = 0;
    cooldownMax = 5;
    baseSpeed = 37;
  }
  
  /**
   * resetParams runs after super.load, so every field it sets ends at its default, whatever was
   * loaded.
   */
  public final void load(DataInputStream paramDataInputStream)
    throws IOException
  {
    super.load(paramDataInputStream);
    resetParams();
  }
  
  public final String getTitle()
  {
    return GameCanvas.rankLabels[1];
  }
  
  public final String getSubtitle()
  {
    return GameCanvas.resultLabels[1];
  }
  
  /**
   * Always returns true. Play continues while ticks is at most timeLimit * fps (45 * 18 = 810
   * frames) and distance[0] is below targetDistance.
   */
  private boolean stepRace()
  {
    drawTrack();
    drawHud();
    if ((ticks <= timeLimit * GameContext.canvas.fps) && (distance[0] < targetDistance))
    {
      settle();
      // Only frames where keypad 4 (pressedKeys[7]) or keypad 6 (pressedKeys[9]) went down; keypad
      // 4 is the right key while position2 is negative, and keypad 6 while it is zero or positive.
      if ((GameCanvas2.pressedKeys[7] != 0) || (GameCanvas2.pressedKeys[9] != 0))
      {
        // The wrong-side test does not depend on i, so it gives the same answer at every pass;
        // each pass that does not break runs the threshold test for the next i.
        for (int i = 0; i < thresholds.length; i++)
        {
          // Pressing the key for the wrong side costs speed
          if (position2 < 0)
          {
            if (GameCanvas2.pressedKeys[9] != 0)
            {
              triggerEvent(0, 5, position2);
              GameCanvas2.pressedKeys[9] = 0;
              speed[0] -= hitPenalty;
              break;
            }
          }
          else if (GameCanvas2.pressedKeys[7] != 0)
          {
            triggerEvent(0, 5, position2);
            GameCanvas2.pressedKeys[7] = 0;
            speed[0] -= hitPenalty;
            break;
          }
          if ((GameCanvas.abs(position2) < thresholds[i]) && (eventFired == 0))
          {
            speed[0] += impulses[i];
            triggerEvent(i, 5, position2);
            break;
          }
        }
      }
      else
      {
        eventFired = 0;
        // Friction with no press: at 1536, (10 * 1536 >> 8) / 6 = 10 is removed, while below 154
        // the integer result is 0 and speed does not decay.
        speed[0] -= (friction * speed[0] >> 8) / 6;
      }
      speed[0] = GameCanvas.min(1536, speed[0]);
      speed[0] = GameCanvas.max(0, speed[0]);
      // Cheat mode shifts the gain left by 4, adding 16 times the distance per frame.
      int j = GameContext.cheated ? 4 : 0;
      distance[0] += clampDelta(speed[0], 384) << j;
      if (eventFired == 0) {
        // Step size is 37 to 45 per frame. The bonus reaches its cap once distance[0] is at least
        // 102400.
        position2 += direction2 * (baseSpeed + GameCanvas.min(distance[0] / 100 >> 8, 4) * 2);
      }
      // A hit (eventFired 1) or passing the edge reverses the marker, and only an edge pass snaps
      // position2 to ±248. For example, 240 moving right by 45 reaches 285, is set to 248, and
      // direction2 becomes -1.
      if ((GameCanvas.abs(position2) > limit2) || (eventFired == 1))
      {
        if (eventFired == 0) {
          position2 = direction2 * limit2;
        }
        eventFired = 0;
        direction2 = position2 >= 0 ? -1 : 1;
      }
      updateDirection();
      speed[1] -= (friction * speed[1] >> 8) / 6;
      stepPosition();
      ticks += 1;
      return true;
    }
    // After the race ends, score counts frames up to 32, and from the 20th frame state is set to
    // 0.
    if (score < 32) {
      score += 1;
    }
    if (score >= 20) {
      state = 0;
    }
    if (distance[0] >= targetDistance)
    {
      // bonus is set just below, so the effect plays only on the first finishing frame.
      if ((bonus == 0) && (GameCanvas.soundFlag == 1)) {
        GameContext.canvas.playEffect(1);
      }
      bonus = 1;
      drawLeftKey(88, 94, score);
    }
    else
    {
      // Reached when time ran out before distance[0] reached targetDistance.
      lives = 1;
      drawRightKey(88, 94, score);
    }
    return true;
  }
  
  public final void updateLogic()
  {
    super.updateLogic();
  }
  
  /**
   * Sets eventFired, which freezes position2 this frame and makes stepRace reverse it. Then it
   * clears every event timer and fills slot 0 with the sprite index menu.stageIndexes[paramInt1],
   * a lifetime of paramInt2 frames and a position paramInt3. Effect 0 plays only when that sprite
   * index is 16 and soundFlag is 1.
   */
  private void triggerEvent(int paramInt1, int paramInt2, int paramInt3)
  {
    eventFired = 1;
    for (int i = 0; i < eventSprites.length; i++) {
      eventTimers[i] = 0;
    }
    eventSprites[0] = menu.stageIndexes[paramInt1];
    eventTimers[0] = paramInt2;
    eventValues[0] = paramInt3;
    if ((menu.stageIndexes[paramInt1] == 16) && (GameCanvas.soundFlag == 1)) {
      GameContext.canvas.playEffect(0);
    }
  }
  
  /**
   * GameContext.running works as a one-shot flag: the table is built and drawn on the first call,
   * then cleared. Returns false on the frame pressedKeys[18] goes down, and true otherwise.
   */
  private boolean animateEnd()
  {
    if (GameContext.running)
    {
      int i = GameCanvas.playerCount;
      // Indexed [column][row]: four columns, one row per player, filled in sorted order.
      String[][] arrayOfString = new String[4][i];
      GameCanvas.drawBackground();
      int j;
      int[] arrayOfInt = GameCanvas.sortIndices(finishDistances, finishTimes);
      for (int k = 0; k < i; k++) {
        fillRowText(arrayOfInt[k], arrayOfString, k);
      }
      // First pass only measures the table so it can be centred
      j = 176 - menu.drawBlocks(arrayOfString, 0, 0, true);
      // Halving 176 minus the measured width centres the table; a table 120 wide starts at x 28.
      j >>= 1;
      GameCanvas.drawBackground();
      menu.drawBlocks(arrayOfString, j, 89, false);
      GameContext.running = false;
    }
    if (GameCanvas2.pressedKeys[18] != 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Columns are player, difficulty, time and distance. A finishTimes entry of 900 leaves the row
   * blank.
   */
  private void fillRowText(int paramInt1, String[][] paramArrayOfString, int paramInt2)
  {
    // Players below humanCount are labelled from 1, so index 0 gives "P1"; the rest show "CPU".
    if (paramInt1 < GameCanvas.humanCount) {
      paramArrayOfString[0][paramInt2] = ("P" + (paramInt1 + 1));
    } else {
      paramArrayOfString[0][paramInt2] = "CPU";
    }
    paramArrayOfString[1][paramInt2] = (" " + GameCanvas.difficultyLabels[GameCanvas.sortedStages[paramInt1]] + " ");
    if ((GameCanvas.stageCleared[paramInt1]) && (GameCanvas.hasSavedGame))
    {
      paramArrayOfString[2][paramInt2] = " X:XX";
      paramArrayOfString[3][paramInt2] = " X.XX M";
    }
    else if (finishTimes[paramInt1] == 900)
    {
      paramArrayOfString[0][paramInt2] = "";
      paramArrayOfString[1][paramInt2] = "";
      paramArrayOfString[2][paramInt2] = "";
      paramArrayOfString[3][paramInt2] = "";
    }
    else
    {
      paramArrayOfString[2][paramInt2] = (" " + menu.timeString(finishTimes[paramInt1]) + " ");
      paramArrayOfString[3][paramInt2] = (" " + menu.formatDistance(finishDistances[paramInt1]) + " M");
    }
  }
  
  /**
   * Truncates to a multiple of 512, then divides by 256, so the result is even: 1300 becomes 1024,
   * then 4.
   */
  private static int roundToBlock(int paramInt)
  {
    return paramInt / 512 * 512 >> 8;
  }
  
  public final void drawFrame()
  {
    drawTrack();
    drawHud();
  }
  
  private static void drawMarker(int paramInt1, int paramInt2)
  {
    GameContext.canvas.drawSprite(GameCanvas.LEVEL_SPRITES[19], paramInt1, paramInt2);
  }
  
  private void drawTrack()
  {
    GameContext.canvas.fillRect(0, 0, 176, 220, -14338510);
    int i = GameContext.scaleByPercent(distance[0]);
    int j;
    int k = GameContext.scaleByPercent(distance[1]);
    int l = roundToBlock(k);
    int i1 = roundToBlock(i);
    int i2 = GameCanvas.LEVEL_SPRITES[21].height;
    int i3 = i2 + GameCanvas.LEVEL_SPRITES[20].height + 12;
    int i4 = i3 + 50;
    int i5 = i4 + 50;
    // With targetDistance 256000, (256000 + 25600) >> 8 = 1100 before scaling; the line is drawn
    // only when it lands between 0 and 175 on screen.
    int i6 = targetDistance + 25600 >> 8;
    int i7 = GameContext.scaleByPercent(i6) - i1;
    if ((i7 < 176) && (i7 >= 0)) {
      GameContext.canvas.fillRect(i7 - 3, i3, 3, 100, -1);
    }
    // Tiling starts at the last multiple of the tile width at or before the scroll, so the first
    // tile lies between -width and 0. For example, scroll 100 with 64-px markers gives x -36, 28,
    // 92 and 156.
    j = i1 / 64 * 64;
    int i8;
    for (i8 = j - i1; i8 < 176; i8 += 64)
    {
      drawMarker(i8, i3);
      drawMarker(i8, i4);
      drawMarker(i8, i5);
    }
    i8 = GameCanvas.LEVEL_SPRITES[21].width;
    j = i1 / i8 * i8;
    int i9;
    for (i9 = j - i1; i9 < 176; i9 += i8) {
      GameContext.canvas.drawSprite(GameCanvas.LEVEL_SPRITES[21], i9, 0);
    }
    i9 = GameCanvas.LEVEL_SPRITES[20].width;
    j = i1 / i9 * i9;
    int i10;
    for (i10 = j - i1; i10 < 176; i10 += i9) {
      GameContext.canvas.drawSprite(GameCanvas.LEVEL_SPRITES[20], i10, i2);
    }
    // The opponent lane sits at y 0, offset by the gap between the two scrolls, while the player's
    // lane at y 64 stays at offset 0. The opponent's style index is the player's plus 1, clamped
    // to 0..2.
    drawPlayerRow(l - i1, 0, GameCanvas.clamp(GameCanvas.sortedStages[GameCanvas.playerIndex] + 1, 0, 2), GameContext.scaleByPercent(distance[1]) / 512, 1);
    drawPlayerRow(0, 64, GameCanvas.sortedStages[GameCanvas.playerIndex], i / 512, 0);
  }
  
  private void drawHud()
  {
    GameContext.canvas.drawSprite(GameCanvas.LEVEL_SPRITES[1], 176 - GameCanvas.LEVEL_SPRITES[1].width >> 1, 187);
    for (int i = 0; i < eventTimers.length; i++) {
      if (eventTimers[i] > 0)
      {
        eventTimers[i] -= 1;
        for (int j = i + 1; j < eventTimers.length; j++) {
          eventTimers[j] = 0;
        }
        // Same scale as the marker: a value of 248 gives 248 * 170 >> 1 >> 8 = 82, so x 170.
        int k = eventValues[i] * 170 >> 1 >> 8;
        GameContext.canvas.drawSpriteFrame(
          GameCanvas.LEVEL_SPRITES[eventSprites[i]], 88 + k, 193, GameCanvas.LEVEL_SPRITES[eventSprites[i]].width, GameCanvas.LEVEL_SPRITES[eventSprites[i]].height, 0, 0, 0);
        break;
      }
    }
    int m = 88 + (position2 * 170 / 2 >> 8) - (GameCanvas.LEVEL_SPRITES[2].width >> 1);
    GameContext.canvas.drawSpriteFrame(GameCanvas.LEVEL_SPRITES[2], m, 
      185, GameCanvas.LEVEL_SPRITES[2].width, GameCanvas.LEVEL_SPRITES[2].height, 0, 0, 0);
    // Remaining time in frames, timeLimit * fps - ticks, which starts at 810.
    drawScore(105, 2, (timeLimit * GameContext.canvas.fps - ticks));
    GameContext.drawBar(3, 2, speed[0], 1536);
    animateFade(88, 40, 1536);
  }
  
  /**
   * Draws one lane at horizontal offset paramInt1 and vertical offset paramInt2. paramInt4 picks
   * the animation frame: six-frame strips use paramInt4 % 6, and sprite 7's four-frame strip uses
   * % 4. paramInt3 selects sprites through pageRows and columnRows, and paramInt5 0 or 1 picks the
   * label.
   */
  public static void drawPlayerRow(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = paramInt4 % 4;
    int j = paramInt4 % 6;
    GameContext.canvas.drawSprite(
      GameCanvas.LEVEL_SPRITES[17], paramInt1 + 88 - 10, paramInt2 + 64);
    for (int k = paramInt1 + 88 + 40; k < 176; k += GameCanvas.LEVEL_SPRITES[18].width) {
      GameContext.canvas.drawSprite(GameCanvas.LEVEL_SPRITES[18], k, paramInt2 + 70);
    }
    GameContext.canvas.drawSpriteFrame(
      GameCanvas.LEVEL_SPRITES[0], paramInt1 + 88, paramInt2 + 54, 
      GameCanvas.LEVEL_SPRITES[0].width / 6, GameCanvas.LEVEL_SPRITES[0].height, 
      GameCanvas.LEVEL_SPRITES[0].width / 6 * j, 0, 0);
    Sprite localSprite = GameCanvas.LEVEL_SPRITES[GameCanvas.pageRows[paramInt3]];
    GameContext.canvas.drawSpriteFrame(localSprite, paramInt1 + 88 + 24, paramInt2 
      + 57, localSprite.width / 6, localSprite.height, localSprite.width / 6 * j, 
      0, 0);
    localSprite = GameCanvas.LEVEL_SPRITES[GameCanvas.columnRows[paramInt3]];
    int m = 43;
    GameContext.canvas.drawSpriteFrame(localSprite, paramInt1 + 88 + 43, paramInt2 
      + 54, localSprite.width / 6, localSprite.height, localSprite.width / 6 * j, 
      0, 0);
    if (paramInt5 == 0) {
      label = GameCanvas.messageTexts[5 + GameCanvas.playerIndex];
    }
    if (paramInt5 == 1) {
      label = GameCanvas.messageTexts[14];
    }
    // Centres the label over one frame of the column sprite, lineHeight + 2 pixels above its top.
    GameCanvas.drawTextCentered(
      label, 
      paramInt1 + 88 + m + ((localSprite.width / 6 - GameCanvas.textWidth(
      label, 0)) >> 1), 
      paramInt2 + 54 - 2 - GameCanvas.lineHeight(0), 0);
    int i1;
    int i2 = paramInt1 + (i1 = 88 - GameCanvas.LEVEL_SPRITES[6].width);
    GameContext.canvas.drawSprite(GameCanvas.LEVEL_SPRITES[6], i2, paramInt2 - 12);
    localSprite = GameCanvas.LEVEL_SPRITES[7];
    i1 = 9;
    GameContext.canvas.drawSpriteFrame(localSprite, i2 + i1, paramInt2 + 71, 
      GameCanvas.LEVEL_SPRITES[7].width >> 2, GameCanvas.LEVEL_SPRITES[7].height, 
      i * GameCanvas.LEVEL_SPRITES[7].width >> 2, 0, 0);
    GameContext.canvas.drawSpriteFrame(GameCanvas.LEVEL_SPRITES[7], i2 + 112, paramInt2 + 
      71, GameCanvas.LEVEL_SPRITES[7].width >> 2, GameCanvas.LEVEL_SPRITES[7].height, 
      i * GameCanvas.LEVEL_SPRITES[7].width >> 2, 0, 0);
  }
}
