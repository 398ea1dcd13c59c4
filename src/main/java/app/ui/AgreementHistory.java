/*
 * Turns a nation's stored agreement records into localized sentences and selects the records
 * shared with one partner. filterAgreements returns the matching records, and describe formats
 * each one: it picks a translation key by the record's kind and fills it with formatted amounts, a
 * term from formatDays, and a resource name from resourceName. Only the war_request kind reads
 * live game state, through the current game's war manager.
 */
package app.ui;

import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.LocalizationTable;

/** Read-only formatters for a nation's agreement history ({@link CountryState.AgreementRecord}). */
public final class AgreementHistory
{
	/** The localized sentence for one agreement record, chosen by its kind; an unknown kind is returned as is.
	 *  For {@code war_request} the subject is resolved to a player's display name through the war manager when possible. */
	public static String describe(CountryState.AgreementRecord r)
	{
		// A null record or a null kind gives an empty string rather than an exception.
		if (r == null || r.kind == null)
			return "";
		// Both amounts are formatted up front for every kind, including kinds whose sentence never
		// uses them.
		String amount = UiDraw.formatAmount(r.amount);
		String amount2 = UiDraw.formatAmount(r.amount2);
		switch (r.kind)
		{
			case "pact":
				return LanguageManager.format("hist_pact", formatDays(r.term));
			case "loan_given":
				return LanguageManager.format("hist_loan_given", amount, formatDays(r.term));
			case "loan_taken":
				return LanguageManager.format("hist_loan_taken", amount, formatDays(r.term));
			case "gold_received":
				return LanguageManager.format("hist_gold_received", amount);
			case "gold_given":
				return LanguageManager.format("hist_gold_given", amount);
			case "access_got":
				return LanguageManager.translate("hist_access_got");
			case "access_given":
				return LanguageManager.translate("hist_access_given");
			case "lease_in":
				return LanguageManager.format("hist_lease_in", amount, amount2, formatDays(r.term));
			case "lease_out":
				return LanguageManager.format("hist_lease_out", amount, amount2, formatDays(r.term));
			case "land_bought":
				return LanguageManager.format("hist_land_bought", amount, amount2);
			case "land_sold":
				return LanguageManager.format("hist_land_sold", amount, amount2);
			case "land_swapped":
				return LanguageManager.format("hist_land_swapped", amount, amount2);
			case "lease_ended":
				return LanguageManager.format("hist_lease_ended", amount);
			case "lease_breached":
				return LanguageManager.format("hist_lease_breached", amount);
			case "contract_buy":
				return LanguageManager.format("hist_contract_buy", amount, resourceName(r.subject), amount2);
			case "contract_sell":
				return LanguageManager.format("hist_contract_sell", amount, resourceName(r.subject), amount2);
			case "contract_done":
				return LanguageManager.format("hist_contract_done", amount, resourceName(r.subject));
			case "contract_lapsed":
				return LanguageManager.format("hist_contract_lapsed", amount, amount2, resourceName(r.subject));
			case "contract_cancelled":
				return LanguageManager.format("hist_contract_cancelled", amount, amount2, resourceName(r.subject));
			case "war_request":
			{
				String name = "";
				if (r.subject != null)
				{
					// The subject is turned into a name id, then into a player. If the war manager
					// is missing or no player matches, the raw subject text is shown instead.
					WarManager w = GameState.current().warManager;
					NationInfo n = (w != null) ? w.getPlayerByColor(w.findNameId(r.subject)) : null;
					name = (n != null) ? n.getDisplayName() : r.subject;
				}
				return LanguageManager.format("hist_war_request", name);
			}
			default:
				return r.kind; // unknown kind: raw kind string
		}
	}

	/** Human-readable resource name for a contract subject: the {@link LocalizationTable#lookup} entry if there is one,
	 *  else the translated {@code res_} key (with aliases for {@code timber}, {@code mechParts} and {@code consumerGoods}),
	 *  else the id with its first letter capitalized. */
	public static String resourceName(String resource)
	{
		if (resource == null)
			return "";
		// An entry in the localization table takes priority over every translated key.
		String authored = LocalizationTable.lookup(resource);
		if (authored != null)
			return authored;
		String key;
		if (resource.equals("timber"))
			key = "res_wood";
		else if (resource.equals("mechParts"))
			key = "res_mech_parts";
		else if (resource.equals("consumerGoods"))
			key = "res_consumer_goods";
		else
			key = "res_" + resource;

		String translated = LanguageManager.translate(key);
		// A translation equal to its own key is treated as missing. For example, "iron" looks up
		// "res_iron", and if that key has no translation the result is "Iron".
		return translated.equals(key) ? resource.substring(0, 1).toUpperCase() + resource.substring(1) : translated;
	}

	/** "N years" when [days] is an exact positive multiple of 365, else the short days form (negative days shown as 0). */
	public static String formatDays(int days)
	{
		// For example, 730 days becomes "2 " followed by the years wording, while 400 days and 0
		// days both use the short days form.
		if (days > 0 && days % 365 == 0)
		{
			int years = days / 365;
			return years + " " + GameState.formatYears(years);
		}
		// A negative term is clamped to zero before it is formatted.
		return LanguageManager.format("dip_agreements_days_short", Math.max(0, days));
	}

	/** The records of [target]'s agreement history with [partnerName], newest first. [contractsOnly] keeps only
	 *  the {@code contract_} kinds. */
	public static java.util.ArrayList<CountryState.AgreementRecord> filterAgreements(CountryState target,
			String partnerName, boolean contractsOnly)
	{
		// A new list is always returned, and it is never null. Null arguments or a missing history
		// give an empty list.
		java.util.ArrayList<CountryState.AgreementRecord> out = new java.util.ArrayList<>();
		if (target == null || target.agreementHistory == null || partnerName == null)
			return out;
		// Walking from the last index to the first reverses the stored order, so the history's
		// last record comes first in the result.
		for (int i = target.agreementHistory.size() - 1; i >= 0; i--)
		{
			CountryState.AgreementRecord r = target.agreementHistory.get(i);
			// Null records are skipped. Partner names must match exactly, including case.
			if (r != null && partnerName.equals(r.counterpartyName))
			{
				if (!contractsOnly || (r.kind != null && r.kind.startsWith("contract_")))
					out.add(r);
			}
		}
		return out;
	}
}
