package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Adds position and velocity pairs, two key animations and per-stage bars. The bar arrays hold
 * three entries, so stage indices must stay below 3.
 */
public abstract class BaseScreen extends GameContext {
    public int[] position;
    public int[] velocity;
    public static int limit = 384;
    public static int maxScale = 256000;
    public static int tickScale = 30;
    public int ceiling;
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
    public int[] barValues;
    public int[] barTargets;
    public int heightTarget;

    public BaseScreen() {
        this.position = new int[]{0, 0};
        this.velocity = new int[]{0, 0};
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
        this.barValues = new int[]{0, 0, 0};
        this.barTargets = new int[]{0, 0, 0};
        this.heightTarget = 0;
    }

    public void reset() {
        fillArray(this.position, 0);
        fillArray(this.velocity, 0);
        // Computed before super.reset, so canvas must already be bound.
        this.heightTarget = tickScale * canvas.fps;
        super.reset();
        this.fadeIn = this.startX;
        this.fadeInDone = 0;
        this.fadeOut = this.startY;
        this.fadeOutDone = 0;
    }

    public int getLimit() {
        return limit;
    }

    public final void advance(int index) {
        this.velocity[index] += this.clampDelta(this.position[index], this.getLimit());
    }

    /**
     * Compares against getLimit() but subtracts threshold. For example, with limit 384, value 500
     * gives 116 and 300 gives 0.
     */
    public final int clampDelta(int value, int threshold) {
        return value > this.getLimit() ? value - threshold : 0;
    }

    // Counts the cooldown down and keeps the direction raised while it is positive
    public void updateDirection() {
        // From a reset to 8, direction is 1 for 8 calls (8 down to 1) and 0 for 6 calls (0 to -5),
        // a 14-call cycle.
        --this.cooldown;
        if (this.cooldown < -cooldownMax) {
            this.cooldown = 8;
        }

        this.direction = 0;
        if (this.cooldown > 0) {
            this.direction = 1;
        }

    }

    public final void stepPosition() {
        if (this.direction > 0) {
            // Up moves are scaled by multiplier; down moves always use 102.
            this.position[1] += 102 * this.multiplier;
        } else {
            this.position[1] -= 102;
        }

        this.position[1] = GameCanvas.wrapValue(this.position[1], this.getLimit(), 1536);
        this.advance(1);
    }

    public void updateLogic() {
        this.barValues[GameCanvas.stageIndex] = this.ceiling / canvas.fps;
        this.barTargets[GameCanvas.stageIndex] = GameCanvas.min(this.velocity[0], maxScale);

        for(int stage = 0; stage < GameCanvas.stageCount; ++stage) {
            if (GameCanvas.stageCleared[stage] || stage > GameCanvas.stageIndex) {
                this.barValues[stage] = 900;
            }
        }

        // With more than one stage unlocked, the slot bars stay as set above.
        if (GameCanvas.stagesUnlocked > 1) {
            return;
        }

        int scaled;
        // Moves velocity[1] up to maxScale and scales heightTarget by the same ratio, unless that
        // exceeds the tickScale * fps cap. For example, heightTarget 300 and velocity 200000 give
        // 384 and 256000.
        if (this.velocity[1] < maxScale) {
            scaled = this.heightTarget * maxScale / this.velocity[1];
            if (scaled > tickScale * canvas.fps) {
                scaled = tickScale * canvas.fps;
                this.velocity[1] = GameCanvas.min(this.velocity[1] * scaled / this.heightTarget, maxScale);
                this.heightTarget = tickScale * canvas.fps;
            } else {
                this.heightTarget = scaled;
                this.velocity[1] = maxScale;
            }
        }

        this.barTargets[1] = GameCanvas.min(this.velocity[1], maxScale);
        this.barValues[1] = this.heightTarget / canvas.fps;
        ++GameCanvas.slotIndex;
    }

    public final void settle() {
        if (this.velocity[1] <= maxScale) {
            this.heightTarget = this.ceiling;
        }

    }

    public final void animateFade(int x, int y, int trigger) {
        if (this.fadeInDone == 0 && this.position[0] >= trigger) {
            this.fadeIn = this.fadeSteps;
            this.fadeInDone = 1;
        }

        // fadeOut starts at startY (-40) and counts only on frames with position[0] at or below 0.
        // It needs 136 such frames to reach 96, then counts down while the down-key animation
        // plays.
        if (this.fadeOutDone == 0 && this.position[0] <= 0) {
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
        // When only one stage is unlocked, the fill starts at stage 2 instead of 1.
        for(stage = GameCanvas.stagesUnlocked + (GameCanvas.stagesUnlocked == 1 ? 1 : 0); stage < GameCanvas.stageCount; ++stage) {
            this.barValues[stage] = tickScale;
            this.barTargets[stage] = GameCanvas.clamp(GameCanvas.nextRandom(), maxScale / 2, maxScale);
        }

        for(stage = 0; stage < GameCanvas.stageCount; ++stage) {
            if (GameCanvas.stageCleared[stage]) {
                this.barValues[stage] = 900;
            }
        }

        for(stage = 0; stage < GameCanvas.stageCount; ++stage) {
            if (!GameCanvas.stageCleared[stage]) {
                // For example, target 200000 with value 30 gives 200000 * 30 + 30 - 30 =
                // 6,000,000.
                int total = this.barTargets[stage] * tickScale + tickScale - this.barValues[stage];
                this.menu.addScore(stage, total);
            }
        }

    }

    /**
     * These five ints follow the base fields; load reads them in the same order.
     */
    public void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        stream.writeInt(this.position[0]);
        stream.writeInt(this.position[1]);
        stream.writeInt(this.velocity[0]);
        stream.writeInt(this.velocity[1]);
        stream.writeInt(this.ceiling);
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        this.position[0] = stream.readInt();
        this.position[1] = stream.readInt();
        this.velocity[0] = stream.readInt();
        this.velocity[1] = stream.readInt();
        this.ceiling = stream.readInt();
    }
}
