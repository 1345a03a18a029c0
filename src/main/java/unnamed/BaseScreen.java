/*
 * Runs two speed-and-distance tracks. Index 0 supplies the current player's result, and index 1 is
 * moved by stepPosition following the raised or lowered pattern from updateDirection. On each
 * advance, only the part of speed above getLimit() is added to distance. At round end updateLogic
 * records the player's seconds and capped distance, and with a single human it extrapolates track
 * 1 to targetDistance; updateAi fills the remaining slots and scores every uncleared slot.
 * animateFade plays the up-key and down-key hints at most once each per reset, and save/load
 * append five ints to the parent's record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Adds speed and distance pairs, two key animations and per-player bars. The bar arrays hold
 * three entries, so player indices must stay below 3.
 */
public abstract class BaseScreen extends GameContext {
    public int[] speed;
    public int[] distance;
    public static int limit = 384;
    public static int targetDistance = 256000;
    public static int timeLimit = 30;
    public int ticks;
    public int fadeIn;
    public int fadeInDone;
    public int fadeOut;
    public int fadeOutDone;
    public int startY;
    public int startX;
    public int fadeSteps;
    public int fadeOutSteps;
    public int direction;
    public int cooldown;
    public static int cooldownMax = 5;
    public int multiplier;
    public int[] finishTimes;
    public int[] finishDistances;
    public int rivalTicks;

    public BaseScreen() {
        this.speed = new int[]{0, 0};
        this.distance = new int[]{0, 0};
        this.fadeIn = 0;
        this.fadeInDone = 0;
        this.fadeOut = 0;
        this.fadeOutDone = 0;
        this.startY = -40;
        this.startX = -10;
        this.fadeSteps = 96;
        this.fadeOutSteps = 96;
        this.direction = 0;
        this.cooldown = 0;
        this.multiplier = 1;
        this.finishTimes = new int[]{0, 0, 0};
        this.finishDistances = new int[]{0, 0, 0};
        this.rivalTicks = 0;
    }

    public void reset() {
        fillArray(this.speed, 0);
        fillArray(this.distance, 0);
        // canvas.fps is read before super.reset(), so bind must already have run; rivalTicks
        // starts at the same timeLimit * fps cap that updateLogic clamps to.
        this.rivalTicks = timeLimit * canvas.fps;
        super.reset();
        // The fade counters start negative after the parent reset (fadeIn -10, fadeOut -40), so
        // neither hint draws until animateFade marks it done; fadeIn jumps straight to fadeSteps
        // when triggered.
        this.fadeIn = this.startX;
        this.fadeInDone = 0;
        this.fadeOut = this.startY;
        this.fadeOutDone = 0;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Adds only the excess over the limit: speed 500 with limit 384 adds 116, while speed 384 or
     * less adds nothing.
     */
    public final void advance(int index) {
        this.distance[index] += this.clampDelta(this.speed[index], this.getLimit());
    }

    /**
     * The comparison uses getLimit() while the subtraction uses threshold; advance passes
     * getLimit() for both, so values up to the limit act as a dead zone.
     */
    public final int clampDelta(int value, int threshold) {
        return value > this.getLimit() ? value - threshold : 0;
    }

    // Counts the cooldown down and keeps the direction raised while it is positive
    public void updateDirection() {
        // After the first wrap the counter runs 8 down to 1 (raised, 8 calls), then 0 down to -5
        // (lowered, 6 calls), and reaching -6 sets it back to 8, a 14-call cycle.
        --this.cooldown;
        if (this.cooldown < -cooldownMax) {
            this.cooldown = 8;
        }

        this.direction = 0;
        if (this.cooldown > 0) {
            this.direction = 1;
        }

    }

    /**
     * Raised direction adds 102 * multiplier to track 1's speed, lowered takes a flat 102; the
     * result goes through wrapValue with getLimit() and 1536 before track 1 advances by its excess
     * over the limit.
     */
    public final void stepPosition() {
        if (this.direction > 0) {
            this.speed[1] += 102 * this.multiplier;
        } else {
            this.speed[1] -= 102;
        }

        this.speed[1] = GameCanvas.wrapValue(this.speed[1], this.getLimit(), 1536);
        this.advance(1);
    }

    public void updateLogic() {
        // Times are whole seconds, truncated: 95 ticks at 30 fps records 3.
        this.finishTimes[GameCanvas.playerIndex] = this.ticks / canvas.fps;
        this.finishDistances[GameCanvas.playerIndex] = GameCanvas.min(this.distance[0], targetDistance);

        // Slots already cleared, or numbered after the current player, get a fixed 900 in place of
        // their time.
        for(int stage = 0; stage < GameCanvas.playerCount; ++stage) {
            if (GameCanvas.stageCleared[stage] || stage > GameCanvas.playerIndex) {
                this.finishTimes[stage] = 900;
            }
        }

        // With more than one human player, the slot bars stay as set above.
        if (GameCanvas.humanCount > 1) {
            return;
        }

        int scaled;
        // Moves distance[1] up to targetDistance and scales rivalTicks by the same ratio, unless that
        // exceeds the timeLimit * fps cap. For example, rivalTicks 300 and distance 200000 give
        // 384 and 256000.
        if (this.distance[1] < targetDistance) {
            scaled = this.rivalTicks * targetDistance / this.distance[1];
            // Cap example at 30 fps: rivalTicks 600 and distance 100000 give scaled 1536, above
            // the 900 cap, so distance becomes 100000 * 900 / 600 = 150000 and rivalTicks becomes
            // 900.
            if (scaled > timeLimit * canvas.fps) {
                scaled = timeLimit * canvas.fps;
                this.distance[1] = GameCanvas.min(this.distance[1] * scaled / this.rivalTicks, targetDistance);
                this.rivalTicks = timeLimit * canvas.fps;
            } else {
                this.rivalTicks = scaled;
                this.distance[1] = targetDistance;
            }
        }

        // finishTimes[1] is whole seconds from the adjusted rivalTicks, and slotIndex advances
        // only on this single-human path.
        this.finishDistances[1] = GameCanvas.min(this.distance[1], targetDistance);
        this.finishTimes[1] = this.rivalTicks / canvas.fps;
        ++GameCanvas.slotIndex;
    }

    /**
     * While track 1 is at or below targetDistance the frame count is copied into rivalTicks; once
     * it passes, later calls leave rivalTicks unchanged.
     */
    public final void settle() {
        if (this.distance[1] <= targetDistance) {
            this.rivalTicks = this.ticks;
        }

    }

    public final void animateFade(int x, int y, int trigger) {
        // The trigger is checked only until it first fires; fadeIn then counts 96 down to 1, so
        // drawUpKey receives frames 0 through 95 and plays its sound at frame 1.
        if (this.fadeInDone == 0 && this.speed[0] >= trigger) {
            this.fadeIn = this.fadeSteps;
            this.fadeInDone = 1;
        }

        // fadeOut starts at startY (-40) and counts only on frames with speed[0] at or below 0.
        // It needs 136 such frames to reach 96, then counts down while the down-key animation
        // plays.
        if (this.fadeOutDone == 0 && this.speed[0] <= 0) {
            ++this.fadeOut;
            if (this.fadeOut >= this.fadeOutSteps) {
                this.fadeOut = this.fadeOutSteps;
                this.fadeOutDone = 1;
            }
        }

        if (this.fadeInDone == 1 && this.fadeIn > 0) {
            this.drawUpKey(x, y, this.fadeSteps - this.fadeIn);
            --this.fadeIn;
        }

        if (this.fadeOutDone == 1 && this.fadeOut > 0) {
            this.drawDownKey(x, y, this.fadeOutSteps - this.fadeOut);
            --this.fadeOut;
        }

    }

    public void updateAi() {
        int stage;
        // With only one human player, the fill starts at player 2 instead of 1.
        for(stage = GameCanvas.humanCount + (GameCanvas.humanCount == 1 ? 1 : 0); stage < GameCanvas.playerCount; ++stage) {
            // Filled slots get timeLimit as their time and a distance from nextRandom() passed
            // through clamp with bounds targetDistance / 2 and targetDistance.
            this.finishTimes[stage] = timeLimit;
            this.finishDistances[stage] = GameCanvas.clamp(GameCanvas.nextRandom(), targetDistance / 2, targetDistance);
        }

        for(stage = 0; stage < GameCanvas.playerCount; ++stage) {
            if (GameCanvas.stageCleared[stage]) {
                this.finishTimes[stage] = 900;
            }
        }

        for(stage = 0; stage < GameCanvas.playerCount; ++stage) {
            if (!GameCanvas.stageCleared[stage]) {
                // Distance dominates and time only breaks ties: distance 200000 with time 12
                // scores 200000 * 30 + 30 - 12 = 6000018.
                int total = this.finishDistances[stage] * timeLimit + timeLimit - this.finishTimes[stage];
                this.menu.addScore(stage, total);
            }
        }

    }

    /**
     * Written after the parent's five ints in the order load reads them back; rivalTicks, the fade
     * counters and the finish arrays are not part of the record.
     */
    public void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        stream.writeInt(this.speed[0]);
        stream.writeInt(this.speed[1]);
        stream.writeInt(this.distance[0]);
        stream.writeInt(this.distance[1]);
        stream.writeInt(this.ticks);
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        this.speed[0] = stream.readInt();
        this.speed[1] = stream.readInt();
        this.distance[0] = stream.readInt();
        this.distance[1] = stream.readInt();
        this.ticks = stream.readInt();
    }
}
