/*
 * Applies a chosen effect type to one Effect, then marks the editor screen modified.
 */
package app.editor;

import events.Effect;
import events.EffectType;

public final class TypeSelectListener
implements EventEditor.SelectionListener
{

	public final Effect entry;

	public final EventEditor screen;

	public TypeSelectListener(EventEditor screen, Effect entry)
	{
		this.screen = screen;
		this.entry = entry;
	}

	@Override
	public final void onSelected(String type)
	{
		Effect efc = this.entry;
		efc.type = type;
		// An unknown type keeps the new type string but leaves value and textArg as they were.
		EffectType.Definition tp = EffectType.find(type);
		if (tp != null)
		{
			efc.value = tp.value;
			EffectType.CategoryKind ck = tp.category;
			EffectType.CategoryKind kind = EffectType.CategoryKind.RESOURCE;
			if (ck == kind)
			{
				// Resource effects default to the "iron" argument. Categories other than the four
				// checked here keep their old textArg.
				efc.textArg = "iron";
			}
			else
			{
				EffectType.CategoryKind cat = tp.category;
				kind = EffectType.CategoryKind.GOVERNMENT;
				if (cat == kind)
				{
					efc.textArg = "";
				}
				else
				{
					cat = tp.category;
					kind = EffectType.CategoryKind.COUNTRY;
					if (cat == kind)
					{
						efc.textArg = "";
					}
					else
					{
						cat = tp.category;
						kind = EffectType.CategoryKind.EVENT;
						if (cat == kind)
						{
							EventEditor son = this.screen;
							efc.textArg = "";
							// Event effects start with an empty argument, and then the screen is
							// asked to pick one.
							son.pickArgument(efc);
						}
					}
				}
			}
		}
		this.screen.markModified();
	}
}
