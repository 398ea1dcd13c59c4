/*
 * Starts, replaces or cancels a recurring shipment of one aid type from the acting country to a
 * named receiver. Each sender keeps at most one entry per receiver and type in its own lend-lease
 * list. A new agreement delivers its first shipment at once through the alliance economy; any
 * remaining shipments are stored with a 30-day countdown. Invalid input, a missing receiver or a
 * non-allied pair ends the action silently.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import com.badlogic.gdx.backends.android.b_2;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.AllianceEconomy;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class LendLeaseAction
		extends InputAction {
	public String receiverName;
	public int type;
	public long perShipment;
	public int shipments;
	/**
	 * When set, the action only removes the matching entry; amount and count are ignored.
	 */
	public boolean cancel;

	public LendLeaseAction() {
	}

	public LendLeaseAction(int playerId, String receiverName, int type, long perShipment, int shipments) {
		this.playerId = playerId;
		this.receiverName = receiverName;
		this.type = type;
		this.perShipment = perShipment;
		this.shipments = shipments;
	}

	/**
	 * The cancel request carries zero amount and count, so only receiver and type matter.
	 */
	public static LendLeaseAction cancel(int playerId, String receiverName, int type) {
		LendLeaseAction lendLeaseAction = new LendLeaseAction(playerId, receiverName, type, 0L, 0);
		lendLeaseAction.cancel = true;
		return lendLeaseAction;
	}

	private void log(String msg) {
		b_2 config = AppSupport.platformConfig;
		if (config != null) {
			config.log("InputAction", this.describe() + " " + msg);
		}
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("LendLease(to=").append(this.receiverName).append(", type=").append(this.type).append(", per=")
				.append(this.perShipment).append(", n=").append(this.shipments);
		return Align.appendAndBuild(this.cancel ? ", cancel" : "", ")", sb);
	}

	@Override
	public void execute(GameState gs) {
		int i;
		CountryState src;
		block12: {
			int i2;
			CountryState recv;
			block11: {
				src = this.resolveSourceCountry(gs);
				if (src == null) {
					return;
				}
				if (this.receiverName == null) {
					return;
				}
				// Only types 0 to 3 are accepted.
				if (this.type < 0 || this.type >= 4) {
					return;
				}
				if (src.lendLeases == null) {
					src.lendLeases = new ArrayList<>();
				}
				// Index of the first stored entry with the same receiver and type, or -1; both
				// cancel and replace use it.
				i = -1;
				for (i2 = 0; i2 < src.lendLeases.size(); ++i2) {
					CountryState.AidShipment s = src.lendLeases.get(i2);
					if (s == null || !this.receiverName.equals(s.receiverName) || s.type != this.type)
						continue;
					i = i2;
					break;
				}
				if (!this.cancel)
					break block11;
				// Cancelling logs "cancelled" even when nothing matched.
				if (i >= 0) {
					src.lendLeases.remove(i);
				}
				this.log("cancelled");
				return;
			}
			if ((recv = gs.countriesByName.get(this.receiverName)) == null) {
				return;
			}
			if (this.perShipment <= 0L) {
				return;
			}
			// If the two countries are not allied, control leaves through the outer block and the
			// method ends without logging.
			if (!AllianceHelper.areAllied(gs, src, recv))
				break block12;
			// Shipment count is clamped to 1..24, e.g. 0 becomes 1 and 50 becomes 24.
			int n = Math.max(1, Math.min(24, this.shipments));
			CountryState.AidShipment ship = new CountryState.AidShipment(this.receiverName, this.type,
					this.perShipment, n);
			long paid = AllianceEconomy.deliverLendLease(gs, src, recv, ship);
			// The first shipment is already paid, so a 5-shipment deal stores 4 left, the next due
			// in 30 days.
			ship.shipmentsLeft = n - 1;
			ship.daysToNext = 30;
			// The old entry is removed before the size check, so replacing an agreement frees its
			// own slot.
			if (i >= 0) {
				src.lendLeases.remove(i);
			}
			// A one-shipment deal, or a list already holding 8 entries, gets only the immediate
			// delivery.
			if (ship.shipmentsLeft > 0 && src.lendLeases.size() < 8) {
				src.lendLeases.add(ship);
			}
			this.log("first shipment delivered " + paid);
			return;
		}
	}
}
