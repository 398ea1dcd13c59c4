/*
 * Runs one Region target at a time through phase 0 while active, phase 1 once attackTarget reaches
 * tickLimit, and phase 2 when updateTargeting drains its strength or fills its progress. Each
 * ending calls resolveBubble, with true for phase 1 and false for phase 2. With no target, a
 * cooldown counts down. When it expires, a war involving the selected nation is chosen at random,
 * and sampled front cells are tested with tryFlipTile to seed the next Region. candidates and
 * buffer are reused and cleared before each use.
 */
package app.editor;

import java.util.ArrayList;

import com.badlogic.gdx.utils.IntArray;
import app.ui.UiMath;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TutorialManager;

/**
 * Picks tiles on the local player's war fronts to attack, tracks the capture
 * progress of the current target and schedules the next attempt, scaled by
 * difficulty.
 */
public final class AttackController {
	public final WarManager owner;
	public Region target;
	/**
	 * Seconds until the next targeting attempt; failed or blocked attempts set it to a 3-second
	 * retry.
	 */
	public float cooldown = 12f;
	/**
	 * Holds the qualifying WarManager.War objects for one attempt.
	 */
	public final ArrayList candidates = new ArrayList();
	/**
	 * Holds packed cells that tryFlipTile accepted during one attempt.
	 */
	public final IntArray buffer = new IntArray(64);

	public AttackController(WarManager owner) {
		this.owner = owner;
	}

    /**
     * Returns (1 + cadence) * 1.2, where cadence is 0 for EASY, 0.05 for NORMAL, 0.15 for HARD
     * and 0.1 otherwise; e.g. HARD gives 1.38, so reset's cooldown becomes 12 / 1.38 ≈ 8.7 s.
     */
    public static float speedMultiplier(Difficulty difficulty) {
        float cadence = 0.1f;
        if (difficulty != null) {
            switch (difficulty) {
                case HARD -> cadence = 0.15f;
                case NORMAL -> cadence = 0.05f;
                case EASY -> cadence = 0f;
            }
        }
        return (1.0f + cadence) * 1.2f;
    }

	public void reset() {
		target = null;
		cooldown = 12f / speedMultiplier(GameState.current().difficulty);
		candidates.clear();
		buffer.size = 0;
	}

	public Region getTarget() {
		return target;
	}

    /**
     * Returns false without an active target. Each call adds one hit and sets intensity to 1,
     * which updateTargeting then moves toward 0; e.g. with tickLimit 6, the sixth call resolves
     * the region.
     */
    public boolean attackTarget() {
        Region region = target;
        if (region == null || region.phase != 0) return false;
        region.tick++;
        region.intensity = 1.0f;
        if (region.tick >= region.tickLimit) {
            region.phase = 1;
            region.phaseTime = 0f;
            owner.resolveBubble(region, true);
        }
        return true;
    }

	public void updateTargeting(float delta, boolean active,
								float minX, float minY, float maxX, float maxY) {
		if (!active) return;
		// Clamping delta to 0.1 s keeps one long frame from draining strength, progress or
		// cooldown in a single step.
		float dt = MathUtil.clamp(delta, 0f, 0.1f);
		Region region = target;
		if (region != null) {
			// A resolved target lingers for 0.7 s, then is cleared, and the next attempt waits 14
			// to 26 s divided by speedMultiplier.
			if (region.phase != 0) {
				region.phaseTime += dt;
				if (region.phaseTime >= 0.7f) {
					target = null;
                    cooldown = MathUtil.randomRange(14f, 26f) / speedMultiplier(GameState.current().difficulty);
				}
				return;
			}

			boolean revalidate = false;

			// A target outside the view box is dropped.
			if (region.x < minX || region.x > maxX || region.y < minY || region.y > maxY) {
				revalidate = true;
			}

			if (!revalidate) {
				// the target stays only while a tile near it can still be taken
				boolean reachable = false;
				search:
				for (int dy = -3; dy <= 3; dy++) {
					for (int dx = -3; dx <= 3; dx++) {
						// The 7x7 square around the target is scanned, stopping at the first tile
						// tryFlipTile accepts.
						if (owner.tryFlipTile(region.x + dx, region.y + dy, region.ownerId, region.targetId)) {
							reachable = true;
							break search;
						}
					}
				}
				if (!reachable) {
					revalidate = true;
				} else {
					// The target's war must still exist and be unresolved, unpaused and unlocked;
					// a RuntimeException during the lookup is ignored and keeps the target.
					try {
						ArrayList wars = owner.wars;
						WarManager.War war = null;
						for (int i = 0; i < wars.size(); i++) {
							WarManager.War other = (WarManager.War) wars.get(i);
							if (other != null && other.id == region.warId) {
								war = other;
								break;
							}
						}
                        if (war == null || war.ended || war.paused || war.locked) {
                            revalidate = true;
                        }
                    } catch (RuntimeException ignore) {
                    }
                }
            }

			if (revalidate) {
				target = null;
				cooldown = 3f;
				return;
			}

			// Strength drains 1 per second while progress grows by progressRate per second, and
			// whichever finishes first ends the target in phase 2.
			region.strength -= dt;
			region.intensity = UiMath.approach(dt, 4f, region.intensity, 0f);
			region.progress += dt * region.progressRate;

			if (region.progress >= 1f || region.strength <= 0f) {

				// Clamping undoes the final step's overshoot, so progress stays at most 1 and
				// strength at least 0.
				region.progress = Math.min(1f, region.progress);
				region.strength = Math.max(0f, region.strength);
				region.phase = 2;
				region.phaseTime = 0f;
				owner.resolveBubble(region, false);
			}

			return;
		}

		// The cooldown counts down only while there is no target.
		cooldown -= dt;
		if (cooldown > 0f) {
			return;
		}

		GameState state = GameState.current();
		if (state.paused) {
			cooldown = 3f;
			return;
		}
		int localId = owner.selectedId;
		// No attempt is made when no nation is selected (-1 or 0) or the selected one is not local
		// or allied.
		if (localId == -1 || localId == 0 || !owner.isLocalOrAllied(localId)) {
			cooldown = 3f;
			return;
		}

		try {
			// An active tutorial blocks attacks; if the check itself throws, the attempt goes on.
			if (TutorialManager.getInstance().isActive()) {
				cooldown = 3f;
				return;
			}
		} catch (Exception ignore) {
		}

		ArrayList candidateWars = candidates;
		candidateWars.clear();
		ArrayList wars = owner.wars;

		for (int index = 0; index < wars.size(); index++) {
			WarManager.War war = (WarManager.War) wars.get(index);

            if (war == null || war.ended || war.paused || war.locked) {
                continue;
            }

            NationInfo from = war.from;
            NationInfo to = war.to;
            if (from == null || to == null) {
                continue;
            }

            // A war qualifies only if the selected nation is on either side and its ageTicks is at
            // least 20.
            if (from.id == localId || to.id == localId) {

                if (war.ageTicks < 20f) {
                    continue;
                }
                candidateWars.add(war);
            }
        }

		if (candidateWars.isEmpty()) {
			cooldown = 3f;
			return;
		}

		WarManager.War war = (WarManager.War) candidateWars.get(MathUtil.randomIndex(candidateWars.size() - 1));
		int attackerId = localId;
		// The defender is whichever side of the war is not the attacker.
		int defenderId = war.from.id == attackerId ? war.to.id : war.from.id;
		float width = maxX - minX;
		float height = maxY - minY;
		// Cells must lie inside the view box shrunk by 8% on each side; e.g. x from 0 to 100
		// admits 8 to 92. A box that collapses retries in 3 s.
		float marginX = width * 0.08f;
		float marginY = height * 0.08f;
		float lo_x = minX + marginX;
		float hi_x = maxX - marginX;
		float lo_y = minY + marginY;
		float hi_y = maxY - marginY;

		if (hi_x <= lo_x || hi_y <= lo_y) {
			cooldown = 3f;
			return;
		}

		IntArray buffer = this.buffer;
		buffer.size = 0;
		ArrayList units = war.units;

		try {

			for (int i = 0; i < units.size(); i++) {
				FrontUnit unit = (FrontUnit) units.get(i);

				if (unit == null) continue;

				int unitOwner = unit.owner;

				if (unitOwner != attackerId && unitOwner != defenderId) continue;

				IntArray cells = unit.cells;
				int count = cells.size;
				if (count <= 0) continue;

				// Each unit gives at most 20 independent random samples, so large fronts are not
				// scanned in full and a cell may repeat.
				int samples = Math.min(20, count);

				for (int sample = 0; sample < samples; sample++) {
					int choice = MathUtil.randomIndex(count - 1);
					int packed = cells.get(choice);
					// Cells pack x in the high 16 bits and a signed y in the low 16; e.g.
					// 0x00050003 gives x 5 and y 3.
					int location_x = packed >> 16;
					short location_y = (short) (packed & 0xFFFF);
					float fx = (float) location_x;
					if (fx < lo_x || fx > hi_x) continue;
					float fy = (float) location_y;
					if (fy < lo_y || fy > hi_y) continue;

					if (owner.tryFlipTile(location_x, location_y, attackerId, defenderId)) {
						buffer.add(packed);
					}
				}
			}
		} catch (RuntimeException ignore) {
			// Any RuntimeException while sampling discards every collected cell, which leads to
			// the 3 s retry.
			buffer.size = 0;
		}

		int size = buffer.size;
		if (size == 0) {
			cooldown = 3f;
			return;
		}

		int picked = buffer.get(MathUtil.randomIndex(size - 1));
		Region next = new Region();
		next.phase = 0;
		next.warId = war.id;
		next.ownerId = attackerId;
		next.targetId = defenderId;
		next.x = picked >> 16;
		next.y = (short) (picked & 0xFFFF);

		int tickLimit = 8;
		if (state.difficulty != null) {
	        switch (state.difficulty) {
	            case EASY, NORMAL -> tickLimit = 6;
	            case HARD -> tickLimit = 12;
	        }
		}
		next.tickLimit = tickLimit;

        // The default branch covers any other difficulty constant.
        float startStrength = state.difficulty == null ? 4f : switch (state.difficulty) {
            case EASY, NORMAL -> 4.5f;
            case HARD -> 3.5f;
            default -> 4f;
        };
		next.startStrength = startStrength;
		next.strength = next.startStrength;
		next.tick = 0;
		next.progress = 0f;

        float score = 0.95f;
        if (state.difficulty != null) {
            score = switch (state.difficulty) {
                case EASY -> 1.5f;
                case NORMAL -> 1.25f;
                case HARD -> 0.85f;
                default -> score;
            };
        }
		// The divisor is floored at 0.1. For NORMAL, 4.5 * 1.25 = 5.625 s to fill progress against
		// 4.5 s of strength, so strength runs out first. For HARD, 3.5 * 0.85 = 2.975 s, so
		// progress fills first.
		next.progressRate = 1f / Math.max(0.1f, next.startStrength * score);
		next.phase = 0;
		next.phaseTime = 0f;
		next.intensity = 0f;
		target = next;
	}
}
