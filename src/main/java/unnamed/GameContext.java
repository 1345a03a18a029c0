/*
 * Drives one round as a per-frame state machine in runState. State 1 shows the intro text, 4 shows
 * instructions and watches for the cheat key sequence, and 5 plays a transition. State 3 and any
 * unlisted state run a three-second countdown and then play, 0 ends the round through updateLogic,
 * 2 shows the options menu and 7 a confirmation. canvas and the finished, drawing, running,
 * cheated and sessions flags are static and shared by every instance, and bind must run before
 * runState because its drawing and fps reads go through canvas. save and load handle five ints in
 * matching order for subclasses to extend.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GameContext {
    public int step;
    public static GameCanvas2 canvas;
    public GameCanvas menu;
    public int state;
    public static boolean finished;
    public static boolean drawing;
    public static int sessions;
    public int score;
    public int lives;
    public int bonus;
    public String statusText;
    public static boolean running;
    public static boolean cheated;
    public int hintIndex;
    // Keys that have to be pressed in this order to turn cheat mode on
    public int[] cheatKeys;
    public int phase;

    /**
     * The constructor zeroes the shared sessions counter, which reset then increments once per
     * call.
     */
    public GameContext() {
        this.score = 0;
        this.lives = 0;
        this.bonus = 0;
        this.statusText = null;
        this.hintIndex = 0;
        this.cheatKeys = new int[]{5, 7, 6, 5, 11};
        this.phase = 0;
        sessions = 0;
    }

    /**
     * canvas is static, so binding any instance changes it for all instances, while menu belongs
     * to this instance.
     */
    public final void bind(GameCanvas menu, GameCanvas2 canvas) {
        GameContext.canvas = canvas;
        this.menu = menu;
    }

    public void reset() {
        running = true;
        this.step = 0;
        this.state = 1;
        this.score = 0;
        this.lives = 0;
        this.bonus = 0;
        finished = false;
        // statusText is built once per reset, so a later change to hasSavedGame or playerIndex
        // shows only after the next reset.
        this.statusText = this.buildStatus();
        ++sessions;
    }

    public abstract int tileAt(int stage);

    public abstract boolean isOver();

    public abstract void drawFrame();

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract boolean isActive();

    public void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.state);
        stream.writeInt(this.step);
        stream.writeInt(this.score);
        stream.writeInt(this.lives);
        stream.writeInt(this.bonus);
    }

    public void load(DataInputStream stream) throws IOException {
        this.state = stream.readInt();
        this.step = stream.readInt();
        this.score = stream.readInt();
        this.lives = stream.readInt();
        this.bonus = stream.readInt();
    }

    public String buildStatus() {
        // The subtitle is appended only when a saved game exists; messageTexts[2 + playerIndex] is
        // the same line the countdown shows under its number.
        return GameCanvas.hasSavedGame ? this.getTitle() + "\n\n" + GameCanvas.messageTexts[2  + GameCanvas.playerIndex] + "\n\n" + this.getSubtitle() : this.getTitle() + "\n\n" + GameCanvas.messageTexts[2  + GameCanvas.playerIndex];
    }

    public static void fillArray(int[] values, int value) {
        for(int index = 0; index < values.length; ++index) {
            values[index] = value;
        }

    }

    public abstract void updateAi();

    public abstract void updateLogic();

    public final boolean runState() {
        // A nonzero tile for the current player ends the round before any state is handled:
        // finished is set, and state 3 leads to the final branch, which runs finishRound once any
        // countdown is over.
        if (this.tileAt(GameCanvas.playerIndex) != 0) {
            finished = true;
            this.state = 3;
        }

        int index;
        if (this.state == 2) {
            // handleOption returns true only for confirmed item 2; with a saved game the canvas
            // switches state, otherwise the confirmation in state 7 is shown.
            if (this.handleOption()) {
                if (GameCanvas.hasSavedGame) {
                    GameCanvas.setState(1);
                } else {
                    this.state = 7;
                }
            }

            return true;
        } else {
            if (this.state == 7) {
                // A drawChoice result of 1 goes back through the menu and 0 returns to the options
                // menu; any other result leaves state 7 in place.
                index = this.menu.drawChoice(11, 23);
                if (index == 1) {
                    this.menu.back();
                }

                if (index == 0) {
                    this.state = 2;
                }

                return true;
            } else if (this.state == 0) {
                // State 0 waits for key 18; the press runs updateLogic once, zeroes menuCounter
                // for the end animation and falls through with state 3 into the final branch.
                if (GameCanvas2.pressedKeys[18] == 0) {
                    return true;
                }

                // The current player's stage is marked cleared only outside gameMode 0 with bonus
                // 1 and a saved game present, before updateLogic reads stageCleared.
                if (GameCanvas.gameMode != 0 && this.bonus == 1 && GameCanvas.hasSavedGame) {
                    GameCanvas.stageCleared[GameCanvas.playerIndex] = true;
                }

                this.updateLogic();
                finished = true;
                this.menu.menuCounter = 0;
                this.state = 3;
            }

            int textPos;
            if (this.state == 1) {
                GameCanvas.drawBackground();
                textPos = 30;
                // In gameMode 3 the logo is placed at (176 - width) >> 1 and the text is pushed
                // below it by the logo height plus two line heights.
                if (GameCanvas.gameMode == 3) {
                    canvas.drawSprite(GameCanvas.LOGO_SPRITES[10], 176 - GameCanvas.LOGO_SPRITES[10].width >> 1, 30);
                    textPos = 30 + (GameCanvas.LOGO_SPRITES[10].height + (GameCanvas.lineHeight(0) << 1));
                }

                GameCanvas.drawWrappedText(this.statusText, textPos, 19, 0);
                GameCanvas.drawTextCentered(GameCanvas.strings[21], 2, 220 - GameCanvas.lineHeight(0), 0);
                // Both keys are tested on the same frame, so if 16 and 18 are both pressed state 5
                // wins because it is set last; entering instructions clears any earlier cheat and
                // restarts the sequence.
                if (GameCanvas2.pressedKeys[16] != 0) {
                    cheated = false;
                    this.menu.showEventChoice = false;
                    this.hintIndex = 0;
                    this.state = 4;
                    this.phase = 0;
                }

                if (GameCanvas2.pressedKeys[18] != 0) {
                    // menuCounter is zeroed so the state 5 transition starts at its first frame.
                    this.state = 5;
                    this.menu.menuCounter = 0;
                }

                return true;
            } else {
                if (this.state == 4) {
                    GameCanvas.drawBackground();
                    if (cheated) {
                        int cheatX = 176 - GameCanvas.textWidth("CHEAT ON", 0);
                        GameCanvas.drawTextCentered("CHEAT ON", cheatX >> 1, 10, 0);
                    }

                    if (!cheated) {
                        GameCanvas.drawWrappedText(this.phase == 0 ? GameCanvas.rankNames[GameCanvas.gameMode] : GameCanvas.extraLabels[GameCanvas.gameMode], 10, 18, 0);
                        // hintIndex reaches the sequence length only on the frame cheated is set,
                        // and the !cheated guard then keeps cheatKeys from being indexed past its
                        // end; a frame with no key pressed keeps the progress.
                        if (GameCanvas2.pressedKeys[this.cheatKeys[this.hintIndex]] == 0) {
                            // Any other key restarts the cheat sequence
                            for(index = 0; index < GameCanvas2.pressedKeys.length; ++index) {
                                if (GameCanvas2.pressedKeys[index] != 0) {
                                    this.hintIndex = 0;
                                    break;
                                }
                            }
                        } else {
                            ++this.hintIndex;
                            if (this.hintIndex >= this.cheatKeys.length) {
                                cheated = true;
                                this.menu.showEventChoice = true;
                            }
                        }
                    }

                    boolean canLeave;
                    // With gameMode below 2 on a nonzero platform, the first press of key 17 only
                    // moves to phase 1, which swaps the text to extraLabels and lets the next
                    // press return to state 1; otherwise one press returns.
                    if (this.phase != 1 && GameCanvas.gameMode < 2 && GameCanvas.platform != 0) {
                        canLeave = false;
                    } else {
                        canLeave = true;
                    }

                    index = canLeave ? 47 : 45;
                    // The prompt's x is 174 minus its width without halving, so it sits against
                    // the right side rather than centred.
                    GameCanvas.drawTextCentered(GameCanvas.strings[index], (174 - GameCanvas.textWidth(GameCanvas.strings[index], 0)), 220 - GameCanvas.lineHeight(0), 0);
                    if (GameCanvas2.pressedKeys[17] != 0) {
                        if (canLeave) {
                            this.state = 1;
                        }

                        this.phase = 1;
                    }

                    return true;
                } else if (this.state == 5) {
                    // step is zeroed on every transition frame so the countdown starts from 3 once
                    // animateEnd sets state 3 at menuCounter 64; at 2 per frame the transition
                    // lasts 32 frames.
                    this.step = 0;
                    this.animateEnd();
                    return true;
                } else {
                    if (this.step < GameContext.canvas.fps * 3) {
                        drawing = true;
                        this.drawFrame();
                        drawing = true;
                        // The number shown is 3 - step / fps: at 20 fps steps 0-19 show 3, 20-39
                        // show 2 and 40-59 show 1.
                        String countdownText = "" + (3 - this.step / GameContext.canvas.fps);
                        textPos = 176 - GameCanvas.textWidth(countdownText, 3);
                        GameCanvas.drawTextCentered(countdownText, textPos >> 1, 87, 3);
                        GameCanvas.drawTextCentered(GameCanvas.messageTexts[2 + GameCanvas.playerIndex], 176 - GameCanvas.textWidth(GameCanvas.messageTexts[2 + GameCanvas.playerIndex], 0) >> 1, 129, 0);
                        GameCanvas.drawTextCentered(GameCanvas.slotLabels[GameCanvas.sortedStages[GameCanvas.playerIndex]], 176 - GameCanvas.textWidth(GameCanvas.slotLabels[GameCanvas.sortedStages[GameCanvas.playerIndex]], 0) >> 1, 129 + GameCanvas.lineHeight(0), 0);
                        ++this.step;
                        // With soundFlag 1, effect 3 plays when the incremented step is 1, fps + 1
                        // and 2 * fps + 1, once per number, and effect 4 on the frame the
                        // countdown completes.
                        if (this.step >= GameContext.canvas.fps * 3) {
                            if (GameCanvas.soundFlag == 1) {
                                GameContext.canvas.playEffect(4);
                            }
                        } else if (this.step % GameContext.canvas.fps == 1 && GameCanvas.soundFlag == 1) {
                            GameContext.canvas.playEffect(3);
                        }

                        // Key 18 jumps step to the end, so the next frame goes straight to play or
                        // finishRound.
                        if (GameCanvas2.pressedKeys[18] != 0) {
                            this.step = GameContext.canvas.fps * 3;
                            drawing = true;
                        }

                        return true;
                    } else {
                        // After the countdown, runState returns false only when finishRound
                        // reports its animation done; during play it returns isOver().
                        if (finished) {
                            if (!this.finishRound()) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // Key 17 opens the options menu at its first item; item 0 there sets
                            // state 3, which lands back in this branch and resumes play because
                            // step is already past the countdown.
                            if (GameCanvas2.pressedKeys[17] != 0) {
                                GameCanvas.menuIndex = 0;
                                this.state = 2;
                            }

                            return this.isOver();
                        }
                    }
                }
            }
        }
    }

    private boolean finishRound() {
        boolean done = false;
        // From menuCounter 0 this takes 18 calls: counts 0 to 32 draw normally, then the call that
        // finds 34 clamps it to 32, draws once more and reports done, so animateEnd's switch at 64
        // is not reached here.
        if (this.menu.menuCounter > 32) {
            this.menu.menuCounter = 32;
            done = true;
        }

        this.animateEnd();
        return done;
    }

    private boolean animateEnd() {
        // From menuCounter 32 upward the game frame is drawn under the sprite and the last
        // argument doubles from 64 to 128; below 32 only the sprite is drawn.
        if (this.menu.menuCounter >= 32) {
            drawing = true;
            this.drawFrame();
            GameCanvas.drawAnimatedSprite(GameCanvas.MAIN_SPRITES[2], 88, 110, this.menu.menuCounter, 128);
        } else {
            GameCanvas.drawAnimatedSprite(GameCanvas.MAIN_SPRITES[2], 88, 110, this.menu.menuCounter, 64);
        }

        this.menu.menuCounter += 2;
        if (this.menu.menuCounter >= 64) {
            this.state = 3;
            return false;
        } else {
            return true;
        }
    }

    public final void drawScore(int x, int y, int ticks) {
        canvas.drawSprite(GameCanvas.OPTION_SPRITES[0], x, y);
        // ticks become whole seconds through fps before timeString formats them.
        GameCanvas.drawTextCentered(this.menu.timeString(ticks / canvas.fps), x + 11, y + 10, 2);
    }

    public final void drawLabel(int x, int y, String text) {
        canvas.drawSprite(GameCanvas.OPTION_SPRITES[0], x, y);
        GameCanvas.drawTextCentered(text, x + 11, y + 10, 2);
    }

    public static void drawBar(int x, int y, int value, int max) {
        canvas.drawSprite(GameCanvas.OPTION_SPRITES[0], x, y);
        // The fill width is value * width / max of sprite 5, truncated: value 128000 of max 256000
        // on a 60-pixel sprite draws 30 pixels.
        canvas.drawSpriteFrame(GameCanvas.OPTION_SPRITES[5], x + 10, y + 10, value * GameCanvas.OPTION_SPRITES[5].width / max, GameCanvas.OPTION_SPRITES[5].height, 0, 0, 0);
    }

    public final void drawLeftKey(int x, int y, int frame) {
        // Each key hint stores its message in pendingText before drawing its sprite.
        GameCanvas.pendingText = GameCanvas.messageTexts[0];
        GameCanvas.drawAnimatedSprite(GameCanvas.OPTION_SPRITES[6], x, y, frame, 4);
    }

    public final void drawRightKey(int x, int y, int frame) {
        GameCanvas.pendingText = GameCanvas.messageTexts[1];
        GameCanvas.drawAnimatedSprite(GameCanvas.OPTION_SPRITES[7], x, y, frame, 4);
    }

    public final void drawUpKey(int x, int y, int frame) {
        // Frame 1 rather than 0 triggers the sound, so animateFade's sequence, which starts at
        // frame 0, plays it once on its second frame; drawDownKey follows the same rule with
        // effect 5.
        if (frame == 1 && GameCanvas.soundFlag == 1) {
            GameContext.canvas.playEffect(6);
        }

        GameCanvas.pendingText = GameCanvas.messageTexts[15];
        GameCanvas.drawAnimatedSprite(GameCanvas.OPTION_SPRITES[8], x, y, frame, 16);
    }

    public final void drawDownKey(int x, int y, int frame) {
        if (frame == 1 && GameCanvas.soundFlag == 1) {
            GameContext.canvas.playEffect(5);
        }

        GameCanvas.pendingText = GameCanvas.messageTexts[16];
        GameCanvas.drawAnimatedSprite(GameCanvas.OPTION_SPRITES[9], x, y, frame, 16);
    }

    public static int scaleByPercent(int percent) {
        // Maps 0-100 onto 0-32 with truncation: 50 gives 16, and 3 gives 0 because 96 / 100 rounds
        // down.
        return percent * 16 * 2 / 100;
    }

    public static void drawCounter(int x, int y, int digit) {
        // Sprite 1 is a strip of nine equal frames; digit selects the frame at digit * (width /
        // 9), and subtracting width / 18 and half the height centres it on x, y. With width 90,
        // digit 3 copies from x 30 and draws from x - 5, and digit must be 0-8 to stay inside the
        // strip.
        canvas.drawSpriteFrame(GameCanvas.OPTION_SPRITES[1], x - GameCanvas.OPTION_SPRITES[1].width / 18, y - (GameCanvas.OPTION_SPRITES[1].height >> 1), GameCanvas.OPTION_SPRITES[1].width / 9, GameCanvas.OPTION_SPRITES[1].height, digit * (GameCanvas.OPTION_SPRITES[1].width / 9), 0, 0);
    }

    /**
     * Returns true only when item 2 is confirmed with key 23. The last item is shown and usable
     * only while menu.showEventChoice is set, which happens when cheat mode turns on.
     */
    private boolean handleOption() {
        drawing = true;
        GameCanvas.drawBackground();
        // The sound value is refreshed before drawing each frame, so a toggle from item 1 shows on
        // the next frame.
        this.menu.eventMenuValues[1] = GameCanvas.soundFlag == 1 ? GameCanvas.strings[19] : GameCanvas.strings[20];
        int itemCount = this.menu.eventMenuItems.length;
        if (!this.menu.showEventChoice) {
            --itemCount;
        }

        int columnOffset = this.menu.drawColumns(this.menu.eventMenuItems, this.menu.eventMenuValues, GameCanvas.toggle, itemCount, 0);
        this.menu.drawColumnsAt(this.menu.eventMenuValues, columnOffset, itemCount, 0);
        GameCanvas.toggle ^= 1;
        this.menu.moveSelection(itemCount);
        if (this.menu.showEventChoice) {
            this.menu.eventMenuValues[this.menu.eventMenuItems.length - 1] = GameCanvas.digitLabels[GameCanvas.progress];
            if (GameCanvas.menuIndex == this.menu.eventMenuItems.length - 1) {
                // progress changes only while the last item is selected, within 0 to
                // levelSequence.length - 2; its label is set before the adjustment, so a change
                // shows on the next frame.
                GameCanvas.progress = GameCanvas.adjustByKeys(GameCanvas.progress, 0, this.menu.levelSequence.length - 2, 1);
            }
        }

        if (GameCanvas2.pressedKeys[23] != 0) {
            if (GameCanvas.menuIndex == 0) {
                this.state = 3;
            }

            if (GameCanvas.menuIndex == 1) {
                GameCanvas.soundFlag ^= 1;
                this.menu.skipRecordHeader = true;
            }

            if (GameCanvas.menuIndex == 2) {
                GameCanvas.skipNextUpdate = false;
                return true;
            }

            if (this.menu.showEventChoice && GameCanvas.menuIndex == this.menu.eventMenuItems.length - 1) {
                this.menu.beginStage();
            }
        }

        return false;
    }

}
