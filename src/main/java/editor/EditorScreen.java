/*
 * Edits a store of game events and checks it. It validates each event into a sorted list of error
 * and warning messages and keeps a per-event severity badge. It also handles the selection,
 * deletion after a confirmation dialog and undo, and it draws condition checklists against a trial
 * variable pool. validateEvents runs only while issuesDirty is set, and then refreshes issues,
 * idMap, errorCount and warningCount together, so getIssueSeverity reads results that match one
 * another. The selection is an index into document.events, so a deletion has to shift it.
 * applyConditions writes into checkState, which drawConditions then reads for its per-row checks.
 */
package editor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;
import com.badlogic.gdx.math.Matrix4;
import core.TextUtil;
import events.Condition;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventLayout;
import events.EventOption;
import events.EventStore;
import events.EventSummary;
import events.EventTrigger;
import events.EventValidator;
import events.MessageComparator;
import events.VariableRegistry;
import events.VariableStore;
import layout.Rows;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.editor2.WidgetPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Screen state lives in public fields shared by the methods below; several lists are raw
 * ArrayList, so readers cast their elements, as resolveAlias does with CountryEntry and
 * validateEvents does with ValidationMessage.
 */
public final class EditorScreen extends screen.BaseScreen {
	/**
	 * Pairs a country code with the text resolveAlias returns for it; codes are matched without
	 * regard to case.
	 */
	public static final class CountryEntry {
		public String code;
		public String displayText;
	}

	// === состояние ===

	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	public int buttonX;
	public SelectionListener callback;
	public PendingDialog pendingDialog;
	public int detailX;
	public int detailWidth;
	public Matrix4 projection;
	public LayoutConfig previewConfig;

	public EventStore document = new EventStore();

	/**
	 * Index into document.events; -1 means no selection, and getSelectedEvent returns null for any
	 * index outside the list.
	 */
	public int selectedIndex;
	/**
	 * Holds whole EventStore snapshots; undo pops the newest one and first pushes a copy of the
	 * current document onto redoStack.
	 */
	public final ArrayList undoStack;
	public final ArrayList redoStack;

	// === фильтр событий: строка поиска и режим ===
	public String searchText2;
	public int filterMode;
	/**
	 * Holds event indices, so scrollToEvent finds an event's row with indexOf and uses the
	 * position as the row number.
	 */
	public final ArrayList entries;  // отфильтрованный список для левой колонки
	public ArrayList issues;

	/**
	 * While false, validateEvents returns at once and issues, idMap and both counters keep their
	 * previous values.
	 */
	public boolean issuesDirty;

	/**
	 * Maps an event index to its most severe level, 0 for an error and 1 for a warning; events
	 * with no messages have no entry.
	 */
	public final HashMap<Integer, Integer> idMap;
	public int errorCount;
	public int warningCount;

	// Пробные значения переменных для предпросмотра условий.
	public final VariableStore checkState;

	public int cursor;
	public boolean canScroll;
	public int lastIndex;
	public float listScroll;
	public float rightScroll;
	public float contentHeight;
	public final WidgetPanel widgets;
	public int dragIndex;
	public float dragOffset;
	public final NumberInputDialog buttonBar;
	public final ConfirmDialog buttonStyle;
	public final ColorPicker colorPicker;

	public boolean active;

	public ArrayList pendingActions;
	public final HashSet expandedIds;

	public String hintText;

	public final ArrayList clipboard;

	public String footerText;

	public final ArrayList countryEntries;
	public String lastFileName;
	public float lineScale;
	public int cachedStateVersion;
	public final EffectContext effectContext;
	public int[] canvasRect;
	public int canvasShortName;
	public final LayoutConfig layoutConfig;
	public final k_2 batch;

	/**
	 * Collects every message into a fresh list and only then publishes it and recomputes the
	 * badges; a null store or a null event list yields an empty list and zero counts.
	 */
	public void validateEvents() {
		if (!issuesDirty) { return; }
		EventStore store = document;
		String dir = layoutConfig.directory;

		ArrayList<EventValidator.ValidationMessage> found = new ArrayList();
		if (store != null && store.events != null) {
			// The first event with a given id passes and each later one with the same id gets a
			// duplicate error; ids are compared as stored, untrimmed.
			HashSet<String> usedIds = new HashSet();
			// Gathers layouts that some event references and that exist in the store; after the
			// loop, any stored layout missing from this set gets a warning with index -1.
			HashSet<String> usedLayouts = new HashSet();
			for (int i = 0; i < store.events.size(); i++) {
				Event e = store.events.get(i);
				if (e == null) { continue; }
				String label = e.listLabel();

				if (e.id == null || e.id.trim().isEmpty()) {
					found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_no_id", label), i));
				} else if (!usedIds.add(e.id)) {
					found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_dup_id", e.id), i));
				}
				if (e.title == null || e.title.isEmpty()) {
					found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_no_title", label), i));
				}
				if (e.description == null || e.description.isEmpty()) {
					found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_no_desc", label), i));
				}

				if (e.options == null || e.options.isEmpty()) {
					found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_no_options", label), i));
				} else {
					for (int j = 0; j < e.options.size(); j++) {
						EventOption o = e.options.get(j);
						if (o == null) { continue; }
						if (o.text == null || o.text.isEmpty()) {
							found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_option_no_text", label, String.valueOf(j + 1)), i));
						}
						EventValidator.validateVariables(store, o.visibleIf, e, i, label, found);
						List<Effect> effs = o.effects;
						if (effs == null) { continue; }
						// Scope names the option within its event, numbered from 1, so messages
						// about the second option of an event read as its label followed by 2.
						String scope = label + " \u00b7 " + (j + 1);
						for (int k = 0; k < effs.size(); k++) {
							Effect f = effs.get(k);
							if (f == null) { continue; }
							EffectType.Definition type = EffectType.find(f.type);
							if (type == null) {
								found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_unknown_effect", scope, String.valueOf(f.type)), i));
								continue;
							}
							// A null text argument becomes empty, so the checks below only need to
							// test isEmpty.
							String st = f.textArg == null ? "" : f.textArg.trim();
							// Вид эффекта по порядковому номеру: 2 — ресурс, 3 — правительство, 4 — страна, 5 — ссылка на событие.
							switch (type.kind.ordinal()) {
								case 4:
									if (st.isEmpty()) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_effect_no_country", scope, type.displayName()), i));
									}
									break;
								case 3:
									if (st.isEmpty()) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_effect_no_government", scope, type.displayName()), i));
									}
									break;
								case 2: {
									boolean ok = st != null && !st.isEmpty();
									if (ok) {
										ok = false;
										// Resource names are compared after lowercasing with the
										// root locale, so mixed-case input matches a lowercase
										// entry in RESOURCES.
										String lc = st.trim().toLowerCase(Locale.ROOT);
										for (int ri = 0; ri < EffectType.RESOURCES.length; ri++) {
											if (EffectType.RESOURCES[ri].equals(lc)) { ok = true; break; }
										}
									}
									if (!ok) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_effect_bad_resource", scope, st), i));
									}
									break;
								}
								case 5:
									if (st.isEmpty()) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_trigger_empty", scope), i));
									} else if (store.byId(st) == null) {
										found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_trigger_unknown", scope, st), i));
									}
									break;
								default:
									// Every other kind only warns, and only when its type requires
									// a value and the value is exactly zero.
									if (type.requiresValue && f.value == 0.0f) {
										found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_effect_zero", scope, type.displayName()), i));
									}
									break;
							}
						}
					}
					// Предупреждаем, если у каждого варианта есть условие видимости.
					boolean allGated = true;
					for (int j = 0; j < e.options.size(); j++) {
						EventOption o = e.options.get(j);
						if (o != null && (o.visibleIf == null || o.visibleIf.isEmpty())) { allGated = false; break; }
					}
					if (allGated) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_all_options_gated", label), i));
					}
				}

				EventValidator.validateVariables(store, e.conditions, e, i, label, found);

				EventTrigger trig = e.trigger;
				if (trig != null) {
					if ("TAGS".equals(trig.scope) && (trig.countryTags == null || trig.countryTags.isEmpty())) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_tags_empty", label), i));
					}
					// Ranges are compared only when both ends are positive, so 0 leaves a side
					// open; startYear 1900 with endYear 0 raises nothing.
					if (trig.startYear > 0 && trig.endYear > 0 && trig.startYear > trig.endYear) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_years_inverted", label), i));
					}
					if (trig.startDay > 0 && trig.endDay > 0 && trig.startDay > trig.endDay) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_days_inverted", label), i));
					}
					if (trig.chancePercent <= 0.0f) {
						found.add(new EventValidator.ValidationMessage(0, EventValidator.localize("evva_zero_chance", label), i));
					}
					// A repeatable trigger without a positive cooldown is only a warning, while a
					// chance of zero or below is an error.
					if (trig.repeatable && trig.cooldownDays <= 0) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_no_cooldown", label), i));
					}
				}

				EventValidator.validateAsset(dir, e.image, "evva_image_missing", label, i, found);
				EventValidator.validateAsset(dir, e.image2, "evva_image2_missing", label, i, found);

				if (e.layoutId != null && !e.layoutId.isEmpty()) {
					if (store.layoutById(e.layoutId) == null) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_layout_missing", label, e.layoutId), i));
					} else {
						usedLayouts.add(e.layoutId);
					}
				}
			}

			if (store.layouts != null) {
				for (int i = 0; i < store.layouts.size(); i++) {
					EventLayout l = store.layouts.get(i);
					if (l == null || l.id == null) { continue; }
					if (!usedLayouts.contains(l.id)) {
						found.add(new EventValidator.ValidationMessage(1, EventValidator.localize("evva_layout_unused", l.name), -1));
					}
				}
			}
		}

		// issues and found are the same list, so the sort below also orders issues.
		issues = found;

		Collections.sort(found, new MessageComparator());

		// бейджи по событиям: ошибку берём как более серьёзную
		HashMap<Integer, Integer> byEvent = idMap;
		byEvent.clear();
		errorCount = 0;
		warningCount = 0;

		for (int i = 0; i < issues.size(); i++) {
			EventValidator.ValidationMessage m = (EventValidator.ValidationMessage) issues.get(i);
			if (m.level == 0) { errorCount++; } else { warningCount++; }
			// A negative index belongs to no event, so the message counts toward the totals but
			// gives no badge.
			if (m.order < 0) { continue; }
			Integer prev = byEvent.get(m.order);
			// The lower level wins: if event 3 first gets a warning (1) and then an error (0), its
			// badge becomes 0, and a later warning does not raise it again.
			if (prev == null || m.level < prev.intValue()) { byEvent.put(m.order, m.level); }
		}
		issuesDirty = false;
	}

	// === действия ===

	public void reset() {
		// Clears transient interface state only; document, selection and the undo and redo stacks
		// are left untouched.
		active = false;
		callback = null;
		pendingDialog = null;
		pendingActions = new ArrayList();
		expandedIds.clear();
		hintText = "";
		footerText = "";
		clipboard.clear();
	}

	// === вспомогательные ===

	/**
	 * Выставляет в пул значения, при которых условия выполнились бы:
	 * строковые — только для сравнения «eq», числовые — для любого оператора.
	 */
	public void applyConditions(ArrayList<Condition> conds, boolean writeBlanks) {
		// A null or empty list leaves checkState unchanged.
		if (conds == null || conds.isEmpty()) { return; }

		for (int i = 0; i < conds.size(); i++) {
			Condition c = conds.get(i);
			VariableRegistry.VariableDef def = VariableRegistry.lookup(c.var);
			// Unknown variables and event_fired are skipped, so they keep whatever value
			// checkState already holds.
			if (def == null || "event_fired".equals(c.var)) { continue; }
			if (def.isString()) {
				if ("eq".equals(c.op)) {
					String v = c.textValue;
					// An empty text value removes the entry instead of storing an empty string;
					// string conditions with other operators change nothing.
					if (v == null || v.isEmpty()) {
						checkState.strings.remove(c.var);
					} else {
						checkState.strings.put(c.var, v);
					}
				}
				continue;
			}
			// Значение, при котором условие стало бы истинным.
			float v = c.value;
			// For gt 5 the pool gets 6, for lt 5 it gets 4 and for neq 5 it gets 6; eq and any
			// other operator store 5 itself.
			if ("gt".equals(c.op)) { v = c.value + 1f; }
			else if ("lt".equals(c.op)) { v = c.value - 1f; }
			else if ("neq".equals(c.op)) { v = c.value + 1f; }
			checkState.floats.put(c.var, v);
			// Без writeBlanks выставляем только первое числовое условие.
			if (!writeBlanks) { return; }
		}
	}

	/**
	 * Скроллим список к событию: расчёт по позиции отфильтрованной строки.
	 * Если событие не видно — сбрасываем фильтр.
	 */
	public void scrollToEvent(int ev) {
		// Row height must match the list drawing, since the scroll target is computed from row
		// positions.
		int rowH = getHeaderHeight() + UiDraw.scale(4);
		// Refiltering first makes entries reflect the current search before the lookup.
		filterEvents();
		int idx = entries.indexOf(ev);
		if (idx < 0) {
			// Событие скрыто текущим поиском/режимом — сбрасываем и пробуем ещё раз.
			searchText2 = "";
			filterMode = 0;
			filterEvents();
			idx = entries.indexOf(ev);
			if (idx < 0) { return; }
		}
		// Centers the row: with rowH 40, buttonX 400 and idx 10, target is 400 - 200 + 20 = 220,
		// and with 30 entries maxScroll is 1200 - 400 = 800, so listScroll becomes 220.
		float target = idx * rowH - buttonX / 2f + rowH / 2f;
		int contentH = entries.size() * rowH;
		// A list shorter than buttonX gives maxScroll 0, so the scroll always resets to the top.
		float maxScroll = Math.max(0f, contentH - buttonX);
		listScroll = Math.max(0f, Math.min(maxScroll, target));
	}

	public void confirmDeleteEvent(final int idx) {
		// Out-of-range indices are ignored without showing a dialog.
		if (idx < 0 || idx >= document.events.size()) { return; }
		Event e = document.events.get(idx);
		// The number of references chooses between the plain and the linked confirmation text.
		int refs = document.referencesTo(e.id).size();
		String msg;
		if (refs == 0) {
			msg = LanguageManager.format("eved_confirm_delete", e.listLabel());
		} else {
			msg = LanguageManager.format("eved_confirm_delete_linked", e.listLabel(), String.valueOf(refs));
		}
		buttonStyle.show(LanguageManager.translate("eved_delete"), msg, new ConfirmDialog.ConfirmListener() {
			@Override public void onConfirm() {
				// Keeps the same event selected: with selection 5, deleting 2 gives 4; deleting
				// the selected event clears the selection.
				int cleared = document.deleteEvent(idx);
				if (selectedIndex == idx) {
					selectedIndex = -1;
				} else if (selectedIndex > idx) {
					selectedIndex--;
				}
				// Clamps a selection left past the end of the shrunk list to its last element, or
				// -1 when the list is empty.
				if (selectedIndex >= document.events.size()) {
					selectedIndex = document.events.size() - 1;
				}
				if (cleared > 0) {
					showMessage(LanguageManager.format("eved_delete_unlinked", String.valueOf(cleared)));
				}
				markModified();
			}
			@Override public void onCancel() {}
		});
	}

	public Event getSelectedEvent() {
		if (selectedIndex < 0 || selectedIndex >= document.events.size()) { return null; }
		return document.events.get(selectedIndex);
	}

	public void setEventImage(int slot, Event e, String path) {
		// Slot 1 sets the second image and any other slot the first; a null path is stored as an
		// empty string.
		if (slot == 1) { e.image2 = path == null ? "" : path; }
		else { e.image = path == null ? "" : path; }
		markModified();
	}

	/**
	 * Ищет запись страны по коду без учёта регистра и возвращает её текст;
	 * если записи нет — сам код в верхнем регистре.
	 */
	public String resolveAlias(String name) {
		if (name == null) { return ""; }
		// Linear scan; with duplicate codes the first entry wins.
		for (int i = 0; i < countryEntries.size(); i++) {
			if (((CountryEntry) countryEntries.get(i)).code.equalsIgnoreCase(name)) {
				return ((CountryEntry) countryEntries.get(i)).displayText;
			}
		}
		// An unknown code falls back to uppercase, so "fra" becomes "FRA".
		return name.toUpperCase(Locale.ROOT);
	}

	/** Возвращает уровень самой важной проблемы в событии (ошибка важнее предупреждения). */
	public int getIssueSeverity(int idx) {
		// Validation runs first, so the badge reflects the document if issuesDirty was set; -1
		// means the event has no messages.
		validateEvents();

		Integer level = idMap.get(idx);
		return level == null ? -1 : level.intValue();
	}

	public EventLayout createLayoutFor(Event e) {
		// Events without an id get the base "layout"; otherwise the base is built from the id and
		// "_layout", and freeLayoutId picks the final id from that base.
		String base = (e.id == null || e.id.isEmpty()) ? "layout" : TextUtil.appendSuffix(e.id, "_layout", new StringBuilder());
		EventLayout l = EventLayout.createDefault(document.freeLayoutId(base), e.listLabel());
		document.layouts.add(l);
		markModified();
		return l;
	}

	public void showMessage(String msg) {
		// Each call overwrites the previous message; messages are not queued.
		lastFileName = msg;
		lineScale = 2.4f;
	}

	// === Условия (видимые для игрока) ===

	/** Список условий + галка «выполняется/нет». Возвращает новый Y-курсор. */
	public int drawConditions(k_2 batch, String label, ArrayList<Condition> conditions,
							  boolean testAgainstState, int x, int y, int width) {
		if (conditions == null || conditions.isEmpty()) { return y; }
		// The header mark uses testAll with testAgainstState, while each row below uses
		// testPreview against checkState, so the two can disagree.
		boolean pass = Condition.testAll(conditions, null, testAgainstState);
		// Отступаем на ширину галки + зазор, чтобы рядом с заголовком она тоже поместилась.
		int gap = WidgetPanel.getLineHeight() + UiDraw.scale(8);
		int top = WidgetPanel.drawLabelButton(x + gap, y, width - gap, batch, label);
		// Общая галка набора: passColor, если набор выполняется, иначе failColor.
		drawCheckIcon(batch, pass, x, y, pass ? UiDraw.passColor : UiDraw.failColor);
		y += top;
		// Resets the font scale so row text is measured and drawn at scale 1 whatever earlier
		// drawing left.
		UiDraw.font.getData().setScale(1f, 1f);
		for (int i = 0; i < conditions.size(); i++) {
			Condition c = conditions.get(i);
			boolean actualPass = c.testPreview(checkState);
			// Для числовых переменных показываем текущее значение из пула.
			String stateTail;
			VariableRegistry.VariableDef def = VariableRegistry.lookup(c.var);
			if (def != null && !def.isString()) {
				// Numeric variables show their current pool value after the condition text; string
				// variables get no tail.
				stateTail = LayoutMath.appendFormatted("eved_check_now", new Object[]{def.formatValue(checkState.getFloat(c.var))}, new StringBuilder("  \u2014  "));
			} else {
				stateTail = "";
			}
			String text = EventSummary.conditionText(c, effectContext) + stateTail;
			// для условий, читающих другую страну, приписываем заметку
			if (c.readsOtherCountry()) { text = LayoutMath.appendLocalized("eved_check_scope_note", ")", com.badlogic.gdx.scenes.scene2d.actions.a_2.b(text, "   (")); }
			Color check = actualPass ? UiDraw.highlightColor : UiDraw.failColor;
			int px = x + UiDraw.scale(6);
			px = drawCheckIcon(batch, actualPass, px, y, check);
			// Width left to the right of the row mark, so ellipsize cuts the text before the
			// panel's right margin.
			int maxW = x + width - UiDraw.scale(6) - px;
			UiDraw.drawText(px, y, check, batch, WidgetPanel.ellipsize(maxW, text));
			y = Rows.advance(4, WidgetPanel.getLineHeight(), y);
		}
		// Adds bottom spacing, so the caller's next block starts below this one; an empty list
		// returns y without spacing.
		return y + UiDraw.scale(10);
	}

	// === Undo ===

	public void undo() {
		if (undoStack.isEmpty()) {
			showMessage(LanguageManager.translate("eved_undo_none"));
			return;
		}
		// The current document is copied onto the redo stack before it is replaced, so that state
		// is kept.
		redoStack.add(document.copy());
		// Only the newest 40 redo snapshots are kept; the oldest is dropped first.
		if (redoStack.size() > 40) {
			redoStack.remove(0);
		}
		EventStore undone = (EventStore) undoStack.remove(undoStack.size() - 1);
		setDocument(undone);
		showMessage(LanguageManager.translate("eved_undo_done"));
	}

	// === Проекция ===

	public void updateProjection() {
		// Width and height are at least 1, so the division by h below never divides by zero.
		int w = Math.max(1, UiDraw.screenWidth);
		int h = Math.max(1, UiDraw.screenHeight);
		projection = new Matrix4();
		projection.g(w, (float) h);
		// Отражаем ось Y (элементы M11 и M13 матрицы).
		projection.a[5] = -2f / (float) h;
		projection.a[13] = 1;
	}
}
