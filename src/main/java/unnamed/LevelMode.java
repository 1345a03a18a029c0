/*
 * Runs a timed race mode in which notes scroll toward a hit line, and pressing the matching key in
 * time raises the player's speed, which then advances distance[0]. Each unfinished call of isOver
 * rolls a weighted note, puts it in one of seven reusable slots, moves every slot, reads input,
 * steps both runners and redraws through drawFrame. The run ends when distance[0] reaches
 * targetDistance (bonus = 1) or ticks reach timeLimit seconds of frames (lives = 1). After that,
 * isOver keeps drawing an outro until its counter reaches 20. reset must run before isOver because
 * it allocates the note arrays, and isActive later shows the results table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelMode extends BaseScreen {
   /**
    * Cleared to zero by resetScores and read back by tileAt.
    */
   public static int[] scores = new int[]{0, 0, 0};
   public static int modeIndex = 2;
   public boolean finished = false;
   // key code per note value; 13 marks a note without a key
   public int[] keyCodes = new int[]{13, 4, 5, 6, 7, 8, 9, 10, 11, 12};
   // chance weights used when picking the next note group
   public int[] weights = new int[]{5, 10, 10, 10, 10, 10, 10, 10, 10, 10};
   /**
    * Filled by the constructor as the sum of weights, which is 5 + 9 × 10 = 95.
    */
   public int totalWeight = 0;
   /**
    * Seven note slots; -1 marks an empty slot, and any other value indexes keyCodes.
    */
   public int[] notes;
   /**
    * Grows by 10 each frame; 0 is the hit line, and a slot past 128 may be reused.
    */
   public int[] notePositions;
   // 2 = still pending, 0 = hit, 1 = missed
   public int[] noteStates;
   /**
    * Slot index of the most recently added note, or -1 before the first one.
    */
   public int lastNote;
   /**
    * Slot closest to the hit line; it is kept between frames and only replaced by a slot that is
    * strictly closer.
    */
   public int nearestNote;
   /**
    * Per-runner sideways offsets in 8.8 fixed point; drawFrame shifts them right by 8 to get
    * pixels.
    */
   public int[] wobbleOffsets;
   public int[] wobbleTargets;
   public int[] wobbleSpeeds;
   public int scroll;
   /**
    * Both tables are indexed by a runner colour from 0 to 2.
    */
   public static int[] labelSprites = new int[]{6, 8, 10};
   public static int[] markerSprites = new int[]{5, 7, 9};
   public static String label;

   public static void resetScores() {
      GameContext.fillArray(scores, 0);
   }

   public final int tileAt(int index) {
      return scores[index];
   }

   public LevelMode() {
      for(int i = 0; i < this.weights.length; ++i) {
         this.totalWeight += this.weights[i];
      }

      // Index 0 holds the player and index 1 the opponent; every two-element array here follows
      // that split.
      this.distance = new int[2];
      this.speed = new int[2];
      this.wobbleOffsets = new int[2];
      this.wobbleTargets = new int[2];
      this.wobbleSpeeds = new int[2];
   }

   public final void reset() {
      this.distance[0] = 0;
      this.lastNote = -1;
      this.speed[0] = 0;
      this.ticks = 0;
      this.score = 0;
      this.bonus = 0;
      this.lives = 0;
      this.notes = new int[7];
      this.notePositions = new int[7];
      this.noteStates = new int[7];

      for(int i = 0; i < 7; ++i) {
         this.notes[i] = -1;
         this.notePositions[i] = -512;
         this.noteStates[i] = 2;
      }

      // applySettings runs after super.reset, so its values replace anything super.reset assigns
      // to the same static fields.
      super.reset();
      this.applySettings();
      this.finished = false;
   }

   private void applySettings() {
      BaseScreen.targetDistance = 512000;
      BaseScreen.timeLimit = 60;
      BaseScreen.limit = 770;
      BaseScreen.cooldownMax = 5;
   }

   /**
    * The write order must match load exactly: the base state, then finished as an int, then
    * lastNote, then seven triples of note, position and state.
    */
   public final void save(DataOutputStream stream) throws IOException {
      super.save(stream);
      stream.writeInt(this.finished ? 1 : 0);
      stream.writeInt(this.lastNote);

      for(int i = 0; i < 7; ++i) {
         stream.writeInt(this.notes[i]);
         stream.writeInt(this.notePositions[i]);
         stream.writeInt(this.noteStates[i]);
      }
   }

   public final void load(DataInputStream stream) throws IOException {
      super.load(stream);
      this.finished = stream.readInt() == 1;
      this.lastNote = stream.readInt();
      this.notes = new int[7];
      this.notePositions = new int[7];
      this.noteStates = new int[7];

      for(int i = 0; i < 7; ++i) {
         this.notes[i] = stream.readInt();
         this.notePositions[i] = stream.readInt();
         this.noteStates[i] = stream.readInt();
      }

      // The settings live in static fields that save does not write, so they are set again here
      // after loading.
      this.applySettings();
   }

   private void addNote(int note) {
      int slot = 0;

      // Takes the first slot that is empty or whose note has scrolled past 128. If all seven are
      // busy, the note is dropped.
      while(slot < this.notes.length) {
         if(this.notes[slot] != -1 && this.notePositions[slot] <= 128) {
            ++slot;
            continue;
         }

         this.notes[slot] = note;
         if(this.lastNote == -1) {
            this.notePositions[slot] = -512;
         } else {
            // keep a fixed gap behind the previously added note
            this.notePositions[slot] = this.notePositions[this.lastNote] - 91;
         }

         this.noteStates[slot] = 2;
         this.lastNote = slot;
         return;
      }
   }

   private void moveNotes() {
      for(int i = 0; i < this.notePositions.length; ++i) {
         this.notePositions[i] += 10;
      }
   }

   public final boolean isOver() {
      if(this.finished) {
         // After finishing, score serves as an outro counter that climbs to 32, and the state
         // switches to 0 once it reaches 20.
         if(this.score < 32) {
            ++this.score;
         }

         this.drawFrame();
         if(this.bonus == 1) {
            this.drawLeftKey(88, 94, this.score);
         }

         if(this.lives == 1) {
            this.drawRightKey(88, 94, this.score);
         }

         if(this.score >= 20) {
            this.state = 0;
         }

         return true;
      }

      this.settle();
      // Reaching the target is checked before the time limit, so a run that meets both on the same
      // frame counts as a win.
      if(this.distance[0] >= BaseScreen.targetDistance) {
         // The effect plays only on the first finishing frame, while bonus is still 0.
         if(this.bonus == 0 && GameCanvas.soundFlag == 1) {
            GameContext.canvas.playEffect(1);
         }

         this.bonus = 1;
         this.finished = true;
         return true;
      }

      if(this.ticks >= BaseScreen.timeLimit * GameContext.canvas.fps) {
         this.lives = 1;
         this.finished = true;
         return true;
      }

      this.countFrame();
      int weightSum = 0;
      int roll = GameCanvas.clamp(GameCanvas.nextRandom(), 0, this.totalWeight);
      int group = 0;

      // Walks the cumulative weights. For example, a roll of 12 passes group 0 (sum 5) and stops
      // at group 1 (sum 15), so group 0 comes up least often.
      while(group < this.weights.length) {
         weightSum += this.weights[group];
         if(roll >= weightSum) {
            ++group;
            continue;
         }

         // The upper bound comes from noteRange, so higher notes only become possible later in the
         // run.
         int note = GameCanvas.clamp(group, 0, this.noteRange());
         // avoid repeating the same note twice in a row
         if(this.lastNote >= 0 && this.notes[this.lastNote] == note) {
            if(note > 2) {
               --note;
            } else {
               ++note;
            }
         }

         this.addNote(note);
         break;
      }

      this.moveNotes();
      this.handleInput();
      this.updateDirection();
      this.stepPosition();
      this.updateWobble();
      this.drawFrame();
      return true;
   }

   private void countFrame() {
      ++this.ticks;
   }

   /**
    * Returns the pending slot that lies furthest along; it returns 0 when no slot is pending, and
    * handleInput checks that case again.
    */
   private int findActiveNote() {
      int found = 0;

      for(int i = 0; i < this.notePositions.length; ++i) {
         if(this.isPending(i) && (this.notePositions[found] < this.notePositions[i] || !this.isPending(found))) {
            found = i;
         }
      }

      return found;
   }

   private boolean isPending(int index) {
      if(this.notes[index] != -1 && this.noteStates[index] == 2 && this.notePositions[index] <= 31) {
         return true;
      }
      return false;
   }

   private void handleInput() {
      int current = this.findActiveNote();
      // Input counts only for a note that has a key and sits inside the window of positions -30 to
      // 31.
      if(this.notes[current] != -1 && 13 != this.keyCodes[this.notes[current]] && this.isPending(current) && this.notePositions[current] > -31) {
         // Scans key slots in index order, and each key index equals the note value it matches.
         for(int key = 0; key < this.keyCodes.length; ++key) {
            if(GameCanvas2.pressedKeys[this.keyCodes[key]] != 0 || GameContext.cheated) {
               // The press is consumed here, so it cannot count again on a later frame.
               GameCanvas2.pressedKeys[this.keyCodes[key]] = 0;
               // The first pressed key decides and stops the scan: the right one scores a hit, a
               // wrong one marks a miss and costs speed. When cheated, every key counts as pressed
               // and as correct.
               if(key == this.notes[current] || GameContext.cheated) {
                  this.noteStates[current] = 0;
                  if(GameCanvas.soundFlag == 1) {
                     GameContext.canvas.playEffect(0);
                  }

                  this.speed[0] += 85;
                  break;
               }

               this.noteStates[current] = 1;
               if(GameCanvas.soundFlag == 1) {
                  GameContext.canvas.playEffect(2);
               }

               this.speed[0] -= 85;
               break;
            }
         }
      }

      // Speed decays by about 7/1536 of itself per frame. At 1536 it loses 7, but below 220 the
      // integer maths gives 0 and no decay happens.
      this.speed[0] -= (7 * this.speed[0] >> 8) / 6;
      this.speed[0] = GameCanvas.wrapValue(this.speed[0], 0, 1536);
      int previous = this.distance[0];
      this.advance(0);
      if(GameContext.cheated) {
         // When cheated, the distance gained this frame is multiplied to six times.
         this.distance[0] += (this.distance[0] - previous) * 5;
      }

      if(previous != this.distance[0]) {
         GameContext.drawing = true;
      }
   }

   private void updateWobble() {
      for(int i = 0; i < this.wobbleOffsets.length; ++i) {
         // Only runs above BaseScreen.limit (770). The range scales with speed: 38 at 770, 76 at
         // 1536.
         if(this.speed[i] > BaseScreen.limit) {
            int range = 76 * this.speed[i] / 1536;
            this.wobbleTargets[i] = GameCanvas.clamp(GameCanvas.nextRandom(), 0, 2 * range) - range;
            // The target moves the offset only through velocity, so the runner sways toward it
            // rather than jumping there.
            if(this.wobbleTargets[i] < this.wobbleOffsets[i]) {
               this.wobbleSpeeds[i] -= 10;
            }

            if(this.wobbleTargets[i] > this.wobbleOffsets[i]) {
               this.wobbleSpeeds[i] += 10;
            }

            this.wobbleOffsets[i] += this.wobbleSpeeds[i];
         }
      }
   }

   public final void drawFrame() {
      try {
         int sideWidth = GameCanvas.BADGE_SPRITES[13].width >> 1;
         int tileHeight = GameCanvas.BADGE_SPRITES[13].height - 13;
         // Converts distance into pixels of scroll; the stripes and side tiles below repeat
         // against this value.
         this.scroll = GameContext.scaleByPercent(this.distance[0] >> 2) >> 8;
         int trackWidth = 176 - (sideWidth << 1);
         int lineBase;
         // Rounds scroll down to a multiple of 47, so offset lies between -46 and 0 and the stripe
         // rows stay aligned while moving.
         int offset = (lineBase = this.scroll / 47 * 47) - this.scroll;
         GameContext.canvas.fillRect(sideWidth, 0, trackWidth, 220, -12037806);
         int y = 173 - offset;

         for(; offset <= 220; offset += 47) {
            GameContext.canvas.fillRect(sideWidth, y + 11, trackWidth, 2, -10918811);
            GameContext.canvas.fillRect(sideWidth, y + 47 - 11, trackWidth, 2, -10918811);
            int laneX = sideWidth + 5;
            // Spreads the three lane posts across the track, starting 5 pixels inside each side
            // border.
            int laneGap = 173 - (5 + sideWidth << 1) >> 1;

            for(int lane = 0; lane < 3; ++lane) {
               GameContext.canvas.fillRect(laneX, y, 3, 23, -4379379);
               GameContext.canvas.fillRect(laneX, y + 23, 3, 24, -1974568);
               GameContext.canvas.fillRect(laneX + 3 - 1, y + 23, 1, 24, -7827063);
               laneX += laneGap;
            }

            y -= 47;
         }

         int tileBase;
         // The side tiles repeat every sprite height minus 13, so neighbouring tiles overlap by 13
         // pixels.
         int tileOffset = (tileBase = this.scroll / tileHeight * tileHeight) - this.scroll;
         int tileY = 220 - GameCanvas.BADGE_SPRITES[13].height;

         for(; tileOffset < 220; tileOffset += tileHeight) {
            // The right border uses the left half of sprite 13 and the left border uses the right
            // half.
            GameContext.canvas.drawSpriteFrame(GameCanvas.BADGE_SPRITES[13], 176 - sideWidth, tileY - tileOffset, sideWidth, GameCanvas.BADGE_SPRITES[13].height, 0, 0, 0);
            GameContext.canvas.drawSpriteFrame(GameCanvas.BADGE_SPRITES[13], 0, tileY - tileOffset, sideWidth, GameCanvas.BADGE_SPRITES[13].height, sideWidth, 0, 0);
         }

         // The goal line sits at y 110 when distance equals targetDistance, and it sits higher
         // while the player is still short of it.
         int goalY = 110 + ((GameContext.scaleByPercent(this.distance[0] - BaseScreen.targetDistance >> 2) >> 8) * 4 >> 2);
         GameContext.canvas.fillRect(sideWidth, goalY - 3, 176 - GameCanvas.BADGE_SPRITES[13].width, 3, -1);
         drawRunner(55 + (this.wobbleOffsets[0] >> 8), 70, this.animationFrame(0), GameCanvas.sortedStages[GameCanvas.playerIndex], 0);
         // The opponent is drawn lower by the scaled lead the player has over it.
         int gap = GameContext.scaleByPercent(this.distance[0] - this.distance[1] >> 2) >> 8;
         drawRunner(121 + (this.wobbleOffsets[1] >> 8), 70 + gap, this.animationFrame(1), GameCanvas.clamp(GameCanvas.sortedStages[GameCanvas.playerIndex] + 1, 0, 2), 1);

         for(int index = 0; index < this.notes.length; ++index) {
            if(this.notes[index] != -1) {
               // Maps position to screen y: 0 lands on the hit marker at 160, and -512 lands at
               // -60, off the top of the screen.
               int noteY = 160 + (this.notePositions[index] * 220 / 2 >> 8);
               if(13 != this.keyCodes[this.notes[index]]) {
                  GameContext.drawCounter(88, noteY, this.notes[index] - 1);
               }
            }

            if(GameCanvas.abs(this.notePositions[this.nearestNote]) > GameCanvas.abs(this.notePositions[index])) {
               this.nearestNote = index;
            }
         }

         int state = this.noteStates[this.nearestNote];
         int frame = 0;
         if(state == 0) {
            frame = 1;
         }

         if(state == 1) {
            frame = 1;
         }

         if(state == 2) {
            frame = 0;
         }

         // Sprite 12 holds two frames side by side: pending shows the first half and missed shows
         // the second. A hit shows sprite 14 instead.
         if(state > 0) {
            GameContext.canvas.drawSpriteFrame(GameCanvas.BADGE_SPRITES[12], 88 - (GameCanvas.BADGE_SPRITES[12].width >> 2), 160 - (GameCanvas.BADGE_SPRITES[12].height >> 1), GameCanvas.BADGE_SPRITES[12].width >> 1, GameCanvas.BADGE_SPRITES[12].height,
                  GameCanvas.BADGE_SPRITES[12].width * frame >> 1, 0, 0);
         }

         if(state == 0) {
            GameContext.canvas.drawSprite(GameCanvas.BADGE_SPRITES[14], 176 - GameCanvas.BADGE_SPRITES[14].width >> 1, 160 - (GameCanvas.BADGE_SPRITES[14].height >> 1));
         }

         // Shows the frames left before the time limit.
         this.drawScore(108, 183, BaseScreen.timeLimit * GameContext.canvas.fps - this.ticks);
         GameContext.drawBar(0, 183, this.speed[0], 1536);
         this.animateFade(88, 40, 1536);
         return;
      } catch (Exception exception) {
         return;
      }
   }

   private int animationFrame(int player) {
      // Overwrites the shared scroll field; drawFrame has already used its own value by the time
      // this is called.
      this.scroll = GameContext.scaleByPercent(this.distance[player] >> 2) >> 8;
      return this.scroll % 7;
   }

   public static void drawRunner(int x, int y, int frame, int color, int player) {
      // Centres the body on x using the width and offset of the current HUD frame.
      int left = x - (GameCanvas.HUD_RECTS[frame][2] + GameCanvas.HUD_INFO[frame][0] >> 1);
      GameContext.canvas.drawSprite(GameCanvas.BADGE_SPRITES[11], left + 5, y + 44);
      // Only players 0 and 1 set the label; any other value reuses the last label stored in the
      // static field.
      if(player == 0) {
         label = GameCanvas.messageTexts[5 + GameCanvas.playerIndex];
      }

      if(player == 1) {
         label = GameCanvas.messageTexts[14];
      }

      GameContext.canvas.drawSprite(GameCanvas.BADGE_SPRITES[labelSprites[color]], left + GameCanvas.MENU_INFO[frame][0], y + GameCanvas.MENU_INFO[frame][1]);
      // Centres the text over the label sprite, with its baseline 2 pixels plus one line height
      // above that sprite.
      GameCanvas.drawTextCentered(label, left + GameCanvas.MENU_INFO[frame][0] + (GameCanvas.BADGE_SPRITES[labelSprites[color]].width - GameCanvas.textWidth(label, 0) >> 1), y + GameCanvas.MENU_INFO[frame][1] - 2 - GameCanvas.lineHeight(0), 0);
      GameContext.canvas.drawSprite(GameCanvas.BADGE_SPRITES[markerSprites[color]], left + GameCanvas.DIGIT_INFO[frame][0], y + GameCanvas.DIGIT_INFO[frame][1]);
      GameCanvas.drawSpriteFrame(GameCanvas.BADGE_SPRITES[4], left + GameCanvas.BUTTON_INFO[frame][0], y + GameCanvas.BUTTON_INFO[frame][1], GameCanvas.BUTTON_RECTS[frame]);
      GameCanvas.drawSpriteFrame(GameCanvas.BADGE_SPRITES[3], left + GameCanvas.HUD_INFO[frame][0], y + GameCanvas.HUD_INFO[frame][1], GameCanvas.HUD_RECTS[frame]);
      GameCanvas.drawSpriteFrame(GameCanvas.BADGE_SPRITES[2], left + GameCanvas.ICON_INFO[frame][0], y + GameCanvas.ICON_INFO[frame][1], GameCanvas.ICON_RECTS[frame]);
   }

   public final String getTitle() {
      return GameCanvas.rankLabels[2];
   }

   public final String getSubtitle() {
      return GameCanvas.resultLabels[2];
   }

   public final boolean isActive() {
      // The table is built and drawn once, because running is cleared at the end of this block.
      if(GameContext.running) {
         // Indexed [column][row]: name, difficulty, time and distance for each finishing place.
         String[][] table = new String[4][GameCanvas.playerCount];
         int[] order = GameCanvas.sortIndices(finishDistances, finishTimes);

         for(int row = 0; row < GameCanvas.playerCount; ++row) {
            if(order[row] < GameCanvas.humanCount) {
               table[0][row] = (new StringBuffer()).append("P").append(order[row] + 1).toString();
            } else {
               table[0][row] = "CPU";
            }

            table[1][row] = (new StringBuffer()).append(" ").append(GameCanvas.difficultyLabels[GameCanvas.sortedStages[order[row]]]).toString();
            if(GameCanvas.stageCleared[order[row]] && GameCanvas.hasSavedGame) {
               table[2][row] = " X:XX";
               table[3][row] = " X.XX M";
            } else if(finishTimes[order[row]] == 900) {
               table[0][row] = "";
               table[1][row] = "";
               table[2][row] = "";
               table[3][row] = "";
            } else {
               table[2][row] = (new StringBuffer()).append(" ").append(menu.timeString(finishTimes[order[row]])).append("  ").toString();
               table[3][row] = (new StringBuffer()).append(" ").append(menu.formatDistance(finishDistances[order[row]])).append(" M").toString();
            }
         }

         // The first drawBlocks call only measures the table width, so the second call can centre
         // it on the 176-pixel screen.
         int x = 176 - menu.drawBlocks(table, 0, 0, true) >> 1;
         GameCanvas.drawBackground();
         menu.drawBlocks(table, x, 89, false);
         GameContext.running = false;
      }

      // A press of key 18 ends this screen by returning false.
      if(GameCanvas2.pressedKeys[18] != 0) {
         return false;
      }
      return true;
   }

   private int noteRange() {
      // Higher notes unlock at 64000, one eighth of the 512000 target distance.
      if(this.distance[0] >= 64000) {
         return 6;
      }
      return 3;
   }
}
