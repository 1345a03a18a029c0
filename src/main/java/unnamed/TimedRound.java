/*
 * Runs a timed round. The player must press whichever of three buttons is currently requested, a
 * set number of times, before a countdown runs out. reset gives each button a press quota that
 * grows with cycle, and sets a per-press step so that using up every quota fills progress to a
 * fixed target. Each frame, advance calls handleInput, decrements the timer, and switches to a
 * result animation once progress reaches the target (bonus) or time runs out (lives). updateLogic
 * and updateAi turn the outcome into per-player times in slots, which isActive shows as a table
 * and save/load persist.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TimedRound extends GameContext {

    /**
     * Shared by every instance and untouched by reset; updateLogic sets a player's entry to 1 when
     * that player ran out of time, and tileAt reads it back.
     */
    public static int[] slotTotals = { 0, 0, 0 };
    /**
     * Fixed-point progress, raised by stepSize on each correct press; levelRanges are expressed in
     * the same units.
     */
    public int progress = 0;
    public static int progressTarget = 0;
    /**
     * Fixed-point countdown, lowered by 256 per frame while progress is short of the target; timer
     * >> 8 is the value drawn.
     */
    public int timer = 0;
    public static int score = 150;
    public static String scoreText;
    public static String bonusText;
    
    // 99 marks a slot without a time
    public int[] slots = { 0, 0, 0 };
    public int phase = 0;
    /**
     * One row per entry of levelRanges; the final entry of each row is a mode flag read by
     * mapProgress, not a level.
     */
    public static int[][] levelSequences = { { 0, 0, 1, 2, 2, 1 }, { 2, 2, 3, 3, 0 }, { 4, 5, 1 }, { 5, 5, 6, 6, 6, 0 }, { 7, 7, 7, 8, 8, 8, 0 }, { 9, 10, 1 }, { 10, 0 } };
    /**
     * Progress bounds per row, in steps of 256; both bounds are inclusive, so a shared boundary
     * value belongs to the earlier row.
     */
    public static int[][] levelRanges = { { 0, 10 * 256 }, { 10 * 256, 20 * 256 }, { 20 * 256, 30 * 256 }, { 30 * 256, 40 * 256 }, { 40 * 256, 50 * 256 }, { 50 * 256, 56 * 256 }, { 56 * 256, 100 * 256 } };
    /**
     * Read once at construction, so messageTexts must already be loaded; only indices 0 to 2 are
     * chosen through activeSlot.
     */
    public String[] slotLabels = { GameCanvas.messageTexts[10], GameCanvas.messageTexts[10], GameCanvas.messageTexts[10], GameCanvas.messageTexts[0] };
    /**
     * Maps a level from levelSequences to the frame column of the tag sprite drawn by drawLane.
     */
    public static int[] columnIndex = { 0, 3, 4, 5, 6, 7, 8, 9, 10, 1, 2 };
    public static int stepSize = 0;
    public static int currentLevel = 0;
    public boolean needsRedraw = true;
    public String countText = null;
    public int leftX;
    public int middleX;
    public int rightX;
    public static int cycle;
    public int activeSlot = 0;
    /**
     * Presses still owed per button; reset recomputes these from cycle.
     */
    public int[] remaining = { 20, 15, 10 };
    public int steps;
    public boolean buttonPressed;
    public boolean redrawPending = false;
    public int previousLevel = 0;

    public static void resetGlobals () {

        score = 145;
        // Starts at -2 so the first reset in sessions 1 brings cycle to 0. Likewise score 145
        // becomes 150 after the first reset in sessions 0.
        cycle = -2;
        // Clears every player's out-of-time mark.
        fillArray(slotTotals, 0);

    }

    public final int tileAt (int i) {

        return slotTotals[i];

    }

    public final void reset () {

        if (sessions == 0) {

            score += 5;

        }

        super.reset();
        progress = 0;
        // At 256 per frame the countdown lasts 15 * fps frames, since 240 * 16 * fps / 256 = 15 *
        // fps.
        timer = 240 * 16 * super.canvas.fps;
        steps = 0;

        if (sessions == 1) {

            cycle += 2;

        }

        // For example cycle 4 gives i = 1 and j = 1, so the quotas become 22, 16 and 11.
        int i = cycle % 3, j = cycle / 3;

        // The first (cycle % 3) slots get one extra press
        for (int k = 0; k < 3; k++) {

            remaining[k] = 20 - k * 5 + j;
            int i1 = i--;

            if (i1 > 0) {

                remaining[k]++;

            }

        }

        steps = 5;
        activeSlot = GameCanvas.abs(GameCanvas.nextRandom()) % 3;
        progressTarget = remaining[0] + remaining[1] + remaining[2];
        // The step is rounded down, so pressing every quota can fall short of the target: quotas
        // 20, 15 and 10 give 15360 / 45 = 341, and 45 * 341 = 15345. handleInput closes that gap
        // by setting progress to the target after the last press.
        stepSize = 240 * 64 / progressTarget;
        progressTarget = 240 * 64;
        currentLevel = 0;
        // Rebuilds both score strings and asks drawFrame and advance for a full repaint on the
        // next frame.
        refreshLabels();

    }

    private void refreshLabels () {

        scoreText = new StringBuffer().append("").append(score).append(GameCanvas.messageTexts[8]).toString();
        bonusText = new StringBuffer().append("").append(score).append(GameCanvas.messageTexts[9]).toString();

        for (int c = 0; c < GameCanvas.playerCount; c++) {

            // Turns the no-time marker back into 0 for each player, which also happens right after
            // load.
            if (slots[c] == 99) {

                slots[c] = 0;

            }

        }

        needsRedraw = true;
        redrawPending = true;

    }

    /**
     * Field order here must match load exactly. The slot count depends on GameCanvas.playerCount,
     * so it must be the same when writing and reading.
     */
    public final void save (DataOutputStream stream) throws IOException {

        super.save(stream);
        stream.writeInt(score);
        stream.writeInt(progress);
        stream.writeInt(timer);
        stream.writeInt(phase);
        stream.writeInt(cycle);

        for (int i = 0; i < GameCanvas.playerCount; i++) {

            stream.writeInt(slots[i]);

        }

        stream.writeInt(remaining[0]);
        stream.writeInt(remaining[1]);
        stream.writeInt(remaining[2]);

    }

    public final void load (DataInputStream stream) throws IOException {

        super.load(stream);
        score = stream.readInt();
        progress = stream.readInt();
        timer = stream.readInt();
        phase = stream.readInt();
        cycle = stream.readInt();

        for (int i = 0; i < GameCanvas.playerCount; i++) {

            slots[i] = stream.readInt();

        }

        remaining[0] = stream.readInt();
        remaining[1] = stream.readInt();
        remaining[2] = stream.readInt();
        refreshLabels();
        // The status text must be rebuilt after score has been read back, because it embeds score.
        statusText = buildStatus();

    }

    public final String getTitle () {

        return GameCanvas.rankLabels[0];

    }

    public final String getSubtitle () {

        return GameCanvas.resultLabels[0];

    }

    public final String buildStatus () {

        return new StringBuffer().append(getTitle()).append("\n").append(score).append(GameCanvas.messageTexts[9]).append("\n\n").append(GameCanvas.messageTexts[2 + GameCanvas.playerIndex]).append("\n\n").append(getSubtitle()).toString();

    }

    public final boolean isOver () {

        // advance returns true on every path, so this always reports true.
        return advance();

    }

    public final boolean isActive () {

        if (running) {

            // Rows are the player tag, the difficulty label and the time; there is one column per
            // player.
            String[][] matrix = new String[3][GameCanvas.playerCount];
            int[] order = GameCanvas.sortIndices(slots, null);
            // order is walked from its last index down, so the columns come out in reverse of the
            // order sortIndices returns.
            int j = GameCanvas.playerCount - 1;

            for (int r = 0; r < matrix[0].length; r++) {

                if (order[j] < GameCanvas.humanCount) {

                    matrix[0][r] = new StringBuffer().append("P").append(order[j] + 1).append("  ").toString();

                } else {

                    matrix[0][r] = "CPU ";

                }

                matrix[1][r] = new StringBuffer().append(GameCanvas.difficultyLabels[GameCanvas.sortedStages[order[j]]]).append(" ").toString();

                // && binds tighter than ||, so a cleared stage shows X:XX only when a saved game
                // exists, while any stage score other than -1 always does.
                if (GameCanvas.stageScores[order[j]] != -1 || GameCanvas.stageCleared[order[j]] && GameCanvas.hasSavedGame) {

                    matrix[2][r] = "X:XX";

                } else {

                    if (slots[order[j]] == 99) {

                        matrix[0][r] = "";
                        matrix[1][r] = "";
                        matrix[2][r] = "";

                    } else {

                        matrix[2][r] = menu.timeString(slots[order[j]]);

                    }

                }

                j--;

            }

            // The width returned by the first drawBlocks call centres the table within 176 pixels;
            // the background is redrawn before the table is drawn at that x. Clearing running
            // keeps this to one build per activation.
            int x = 176 - menu.drawBlocks(matrix, 0, 0, true) >> 1;
            GameCanvas.drawBackground();
            menu.drawBlocks(matrix, x, 89, false);
            running = false;

        }

        if (GameCanvas2.pressedKeys[18] != 0) {

            return false;

        }

        return true;

    }

    public final void updateAi () {

        for (int i = GameCanvas.humanCount; i < GameCanvas.playerCount; i++) {

            // Random CPU times fall between 1920 >> 8 = 7 and 3840 >> 8 = 15, the same units
            // updateLogic uses for the player.
            int r = GameCanvas.clamp(GameCanvas.nextRandom(), 1920, 3840) >> 8;
            slots[i] = r;

        }

        for (int i = 0; i < GameCanvas.playerCount; i++) {

            if (GameCanvas.stageScores[i] != -1) {

                slots[i] = 99;

            }

        }

    }

    private boolean advance () {

        handleInput();

        if (timer > 0) {

            if (progress < progressTarget) {

                // countText shows the presses left in the current burst.
                countText = new StringBuffer().append(steps).append(" ").append(GameCanvas.messageTexts[11]).toString();
                int w = 0;
                w = GameCanvas.OPTION_SPRITES[1].width / 9;
                // Shift binds looser than subtraction, so the whole leftover width is halved. This
                // centres label, gap, counter sprite of width w, gap and count text within 176
                // pixels.
                leftX = (176 - GameCanvas.textWidth(countText, 0) - 3 - w - 3 - GameCanvas.textWidth(slotLabels[activeSlot], 0) >> 1);
                // middleX is the counter's centre and rightX is where the count text starts.
                middleX = leftX + GameCanvas.textWidth(slotLabels[activeSlot], 0) + 3 + (w >> 1);
                rightX = middleX + (w >> 1) + 3;

            } else {

                // Plays the completion sound only on the first frame bonus becomes 1.
                if (bonus == 0 && GameCanvas.soundFlag == 1) {

                    super.canvas.playEffect(1);

                }

                bonus = 1;
                drawing = true;

            }

            // The timer only keeps running while the round is unfinished; if time and progress end
            // on the same frame, bonus wins and lives stays 0.
            if (progress < progressTarget) {

                timer -= 256;

            }

        } else {

            // Running out of time sets lives, which ends play on this frame's check below.
            lives = 1;
            drawing = true;

        }

        // drawFrame runs before the overlay text because a repaint there sets needsRedraw, so
        // scoreText is redrawn on top of it.
        drawFrame();

        // lives + bonus is 0 only while neither success nor timeout has happened.
        if (lives + bonus == 0) {


            GameCanvas.drawTextCentered(slotLabels[activeSlot], leftX, 137, 0);

            if (progress < progressTarget && timer > 0) {

                drawCounter(middleX, 137 + (GameCanvas.lineHeight(0) >> 1), activeSlot);

            }

            GameCanvas.drawTextCentered(countText, rightX, 137, 0);

            drawScore(1, 167, timer >> 8);

            if (needsRedraw) {

                drawLabel(107, 167, scoreText);
                needsRedraw = false;

            }


            if (GameCanvas.OPTION_SPRITES[2] != null) {

                super.canvas.drawSprite(GameCanvas.OPTION_SPRITES[2], 176 - GameCanvas.OPTION_SPRITES[2].width >> 1, 199);

            }

            return true;

        }

        // score stops at 32. From frame 20 on, state is set to 0 while the result drawing
        // continues.
        if (super.score < 32) {

            super.score++;

        }

        if (super.score >= 20) {

            state = 0;

        }

        // bonus selects the success key drawing and lives the timeout one, both animated by the
        // frame count in super.score.
        if (bonus == 1) {

            drawLeftKey(88, 90, super.score);

        }

        if (lives == 1) {

            drawRightKey(88, 90, super.score);

        }

        return true;

    }

    public final void updateLogic () {

        // A timeout records no time (99) and marks the player in slotTotals.
        if (lives == 1) {

            slotTotals[GameCanvas.playerIndex] = 1;
            slots[GameCanvas.playerIndex] = 99;

        } else {

            // Converts spent timer units back to frames, then to frame count divided by fps. For
            // example 160 frames at fps 16 spend 40960, and 40960 / 16 >> 8 = 10.
            slots[GameCanvas.playerIndex] = (240 * 16 * super.canvas.fps - timer) / super.canvas.fps >> 8;

        }

        // With one human, every later player gets a random time; otherwise later players have no
        // time yet, and earlier players with a stage score show none.
        if (GameCanvas.humanCount == 1) {

            for (int i = GameCanvas.playerIndex + 1; i < GameCanvas.playerCount; i++) {

                int r = GameCanvas.clamp(GameCanvas.nextRandom(), 1920, 3840) >> 8;
                slots[i] = r;

            }

        } else {

            for (int i = GameCanvas.playerIndex + 1; i < GameCanvas.playerCount; i++) {

                slots[i] = 99;

            }

            for (int i = 0; i < GameCanvas.playerIndex; i++) {

                if (GameCanvas.stageScores[i] != -1) {

                    slots[i] = 99;

                }

            }

        }

    }

    private void handleInput () {

        // Draws one random number on every frame, so the random sequence moves on even without
        // input.
        GameCanvas.nextRandom();
        buttonPressed = false;

        int i;

        for (i = 0; i < 3; i++) {

            // When cheated is set, held keys count as well as fresh presses.
            buttonPressed = GameCanvas2.pressedKeys[4 + i] != 0 || cheated && GameCanvas2.curKeys[4 + i] != 0;

            if (buttonPressed) {

                if (i == activeSlot) {

                    break;

                } else {

                    // The first pressed button decides the frame: a wrong one at a lower index
                    // than activeSlot discards the whole frame, even if the right button is also
                    // pressed.
                    return;

                }

            }

        }

        // If this is still true, the loop broke with i equal to activeSlot.
        if (buttonPressed) {

            redrawPending = true;
            drawing = true;
            progress += stepSize;
            --steps;
            remaining[activeSlot] -= 1;
            int k = 0;
            int range = findRange(progress);
            // Picks the row whose range holds the new progress, then the level at that progress
            // within the row.
            currentLevel = levelSequences[range][mapProgress(range, progress)];

            // A burst has ended; count how many buttons still owe presses.
            if (steps <= 0) {

                int used = 0;

                for (int j = 0; j < 3; j++) {

                    if (remaining[j] > 0) {

                        used++;

                    }

                }

                if (used > 0) {

                    if (GameCanvas.soundFlag == 1) {

                        super.canvas.playEffect(0);

                    }

                    // Unless only one slot is left, the next slot differs from the one just pressed
                    do {

                        activeSlot = GameCanvas.abs(GameCanvas.nextRandom()) % 3;

                    } while (remaining[activeSlot] <= 0 || used != 1 && activeSlot == i);

                    if (used == 1) {

                        steps = remaining[activeSlot];

                    } else {

                        // Starts from a random count below the quota, takes the whole quota if at
                        // most one press would be left, raises the count to at least min(quota, 5)
                        // and caps it at 10. For example a quota of 15 with random 3 gives 5, and
                        // a quota of 12 with random 11 gives 12 and then 10.
                        steps = GameCanvas.abs(GameCanvas.nextRandom()) % remaining[activeSlot];

                        if (remaining[activeSlot] - steps < 2) {

                            steps = remaining[activeSlot];

                        }

                        k = GameCanvas.min(remaining[activeSlot], 5);

                        if (steps < k) {

                            steps = k;

                        }

                        steps = GameCanvas.min(10, steps);

                        return;

                    }

                } else {

                    // Every quota is spent, so progress jumps to the target even when the rounded
                    // steps fell short.
                    progress = progressTarget;

                }

                return;

            }

        }

    }

    public final void drawFrame () {

        if (GameCanvas.MARK_SPRITES[1] != null) {

            int s;

            // During play only the inner 61 columns are drawn; the result and forced repaints use
            // the whole sprite width.
            if (bonus == 1 || lives == 1 || drawing) {

                s = GameCanvas.MARK_SPRITES[1].width;

            } else {

                s = 61;

            }

            // This test must come before the next block, which clears the flags it reads.
            if (currentLevel != previousLevel || redrawPending || drawing) {

                // Both halves copy the rightmost s columns of the sprite and meet at x = 88; they
                // differ only in the final argument, 0 or 1.
                super.canvas.drawSpriteFrame(GameCanvas.MARK_SPRITES[1], 88 - s, 0, s, GameCanvas.MARK_SPRITES[1].height, GameCanvas.MARK_SPRITES[1].width - s, 0, 0);
                super.canvas.drawSpriteFrame(GameCanvas.MARK_SPRITES[1], 88, 0, s, GameCanvas.MARK_SPRITES[1].height, GameCanvas.MARK_SPRITES[1].width - s, 0, 1);

            }

        }

        if ( currentLevel != previousLevel || redrawPending || drawing) {

            super.canvas.drawSprite(GameCanvas.MARK_SPRITES[7], 88 - (GameCanvas.MARK_SPRITES[7].width >> 1), 135 - (GameCanvas.MARK_SPRITES[7].height >> 1));
            drawLane(88, 130, currentLevel, GameCanvas.playerIndex, 0);
            redrawPending = false;
            drawing = false;
            needsRedraw = true;
            previousLevel = currentLevel;

        }

    }

    public static int drawLane(int centerX, int yPos, int level, int stage, int rowType) {
        Sprite dotSprite = GameCanvas.MARK_SPRITES[0];
        // The lane is drawn upward from yPos by the height taken from the level's layout
        // rectangle.
        int laneHeight = GameCanvas.LAYOUT_RECTS[level][3];

        if (rowType == 1) {
            yPos += GameCanvas.LAYOUT_RECTS[0][3] >> 1;
        }
        GameCanvas.drawSpriteFrame(
                dotSprite,
                centerX - (dotSprite.width >> 1),
                yPos - laneHeight,
                GameCanvas.LAYOUT_RECTS[level]
        );

        // Icon y-position from the lane top and the level's row spacing
        int iconY = yPos - laneHeight + GameCanvas.ROW_SPACING[level] + 2;
        // The sprite is chosen by the stage sortedStages holds for this player index.
        Sprite tagSprite = GameCanvas.MARK_SPRITES[4 + GameCanvas.sortedStages[stage]];

        // Level 5 shows no tag
        if (level != 5) {
            // The tag sheet is split into 11 equal frames; columnIndex picks the frame, and
            // subtracting width / 22 centres one frame on centerX.
            GameContext.canvas.drawSpriteFrame(
                    tagSprite,
                    centerX - tagSprite.width / 22,
                    iconY,
                    GameCanvas.MARK_SPRITES[4 + GameCanvas.sortedStages[stage]].width / 11,
                    GameCanvas.MARK_SPRITES[4 + GameCanvas.sortedStages[stage]].height,
                    GameCanvas.MARK_SPRITES[4 + GameCanvas.sortedStages[stage]].width / 11 * columnIndex[level], 0, 0
            );
        }

        if (rowType < 2) {
            GameContext.canvas.drawSprite(GameCanvas.MARK_SPRITES[3],
                    centerX - (GameCanvas.MARK_SPRITES[3].width >> 1),
                    yPos - (laneHeight >> 1) + GameCanvas.ROW_OFFSETS[level] - (GameCanvas.MARK_SPRITES[3].height >> 1)
            );
        }

        // Row type 1 draws no name label
        if (rowType != 1) {
            int labelY = iconY - 2 - GameCanvas.lineHeight(0);
            // For row type 2 while dragStage is 0, the label moves above the lane top and above
            // the height of SLOT_SPRITES[5].
            if (rowType == 2 && GameCanvas.dragStage == 0) {
                labelY = yPos - laneHeight - GameCanvas.lineHeight(0) - 2 - GameCanvas.SLOT_SPRITES[5].height;
            }

            String levelName;
            String label;

            // Human players get their own name text, and every other player shares entry 14.
            if (stage < GameCanvas.humanCount) {
                levelName = GameCanvas.messageTexts[5 + stage];
            } else {
                levelName = GameCanvas.messageTexts[14];
            }

            label = levelName;
            GameCanvas.drawTextCentered(label, centerX - (GameCanvas.textWidth(label, 0) >> 1), labelY, 0);
        }

        return iconY;
    }

    public static int findRange (int progress) {

        int i;

        for (i = 0; i < levelRanges.length; i++) {

            if (progress >= levelRanges[i][0] && progress <= levelRanges[i][1]) {

                return i;

            }

        }

        // Progress past every range falls into the last range.
        return i - 1;

    }

    public static int mapProgress (int range, int progress) {

        int[] seq = levelSequences[range];
        int[] bounds = levelRanges[range];
        // Offset into the range, in whole 256 steps.
        int l = progress - bounds[0] >> 8;

        // The last entry of a sequence selects scaled (1) or clamped (0) indexing
        if (seq[seq.length - 1] == 1) {

            // Scales the offset onto indices 0 to length - 2. For example row 0 at progress 1364
            // gives l = 5, then 4 * 5 / 10 = 2, which is level 1.
            l = (seq.length - 2) * l / (bounds[1] - bounds[0] >> 8);

        }

        if (seq[seq.length - 1] == 0) {

            // Clamped rows hold one level per 256 steps; row 6 has a single level, so every offset
            // maps to level 10.
            return GameCanvas.clamp(l, 0, seq.length - 2);

        }

        return l;

    }

}
