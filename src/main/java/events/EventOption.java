/*
 * Holds one answer button of an event: its localized text and tooltip, the effects run when it is
 * chosen, its visibility conditions and its AI weight. applyEffects runs the effects in list order
 * against the owner, and isVisible delegates to Condition.testAll. copy builds new lists filled
 * with copied effects and conditions, so an edited option does not share lists with its source.
 */
package events;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;

public class EventOption {

	/** Текст кнопки. */
	public LocalizedText text = new LocalizedText();

	/** Подсказка варианта. */
	public LocalizedText tooltip = new LocalizedText();

	/** Эффекты, применяемые при выборе этого варианта. */
	public ArrayList<Effect> effects = new ArrayList<Effect>();

	/** Условия видимости варианта; проверяются все вместе. */
	public ArrayList<Condition> visibleIf = new ArrayList<Condition>();

	/** Вес варианта при выборе ИИ. */
	public float aiWeight = 1.0f;

	/** Применяет все эффекты этого варианта к стране, пропуская пустые. */
	public void applyEffects(CountryState owner) {
		if (effects == null) return;
		for (int i = 0; i < effects.size(); i++) {
			Effect e = effects.get(i);
			if (e != null) e.apply(owner);
		}
	}

	public EventOption copy() {
		EventOption o = new EventOption();
		// Null text fields become fresh LocalizedText objects in the copy, so a copy never has a
		// null text or tooltip.
		o.text = this.text == null ? new LocalizedText() : this.text.copy();
		o.tooltip = this.tooltip == null ? new LocalizedText() : this.tooltip.copy();
		o.aiWeight = aiWeight;
		o.effects = new ArrayList<Effect>();
		if (effects != null) {
			for (int i = 0; i < effects.size(); i++) o.effects.add(effects.get(i) == null ? null : effects.get(i).copy());
		}
		o.visibleIf = new ArrayList<Condition>();
		if (visibleIf != null) {
			for (int i = 0; i < visibleIf.size(); i++) o.visibleIf.add(visibleIf.get(i).copy());
		}
		return o;
	}

	/** Виден ли вариант для страны: выполняются ли условия visibleIf. */
	public boolean isVisible(CountryState owner) {
		return Condition.testAll(visibleIf, owner, true);
	}
}
