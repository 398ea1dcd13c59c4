/*
 * Applies a country color chosen in the color picker. A new hex is rejected if it is one of two
 * reserved values or is already used by another country. Otherwise it is stored, the first map
 * layer is recolored from the old palette index to the new one, and the brush takes the new color.
 * The checks run before any write, so a rejected color leaves the country, the layer and the dirty
 * flags untouched.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.editor2.ColorPicker;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Однонаправленный делегат — обрабатывает смену цвета страны в редакторе
 * (проверка занятости цвета, перекрашивание пикселей).
 */
public final class ColorChangeCallback implements ColorPicker.ColorPickerListener {

    public final EditorScreen2 owner;
    public final EditorScreen2.CountryData country;

    public ColorChangeCallback(EditorScreen2 owner, EditorScreen2.CountryData country) {
        this.owner = owner;
        this.country = country;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String newColor) {
        if (newColor.equalsIgnoreCase("#FFFFFF") || newColor.equalsIgnoreCase("#000000")) {
            // Зарезервированный цвет — сообщаем и выходим без записи
            this.owner.screen3.showMessage(LanguageManager.translate("editor_color_reserved"));
        } else {
            // Цвет нельзя взять, если он уже занят другой страной
            for (EditorScreen2.CountryData other : this.owner.countries) {
                // The identity check skips the country being edited, so confirming its current
                // color again is not reported as taken.
                if (other != this.country && other.color.equalsIgnoreCase(newColor)) {
                    this.owner.screen3.showMessage(LanguageManager.translate("dip_release_color_taken"));
                    return;
                }
            }
            String oldColor = this.country.color;
            this.country.color = newColor;
            this.owner.dirty = true;
            // Пиксели старого индекса перекрашиваются в новый, только если
            // индексы различны и оба ненулевые
            int oldIdx = EditorScreen2.indexOfColor(oldColor);
            int newIdx = EditorScreen2.indexOfColor(newColor);
            // For example, if indexOfColor gives 3 for the old color and 5 for the new one, every
            // pixel equal to 3 becomes 5. If either index is 0, or both are equal, only the hex
            // string and the dirty flag change.
            if (oldIdx != newIdx && oldIdx != 0 && newIdx != 0) {
                this.owner.recordAction(EditorScreen2.ActionKind.POLITICAL, "Country Color Change");
                Pixmap layer = this.owner.layers[0];
                int w = layer.getWidth();
                int h = layer.getHeight();

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (layer.getPixel(x, y) == oldIdx) {
                            layer.drawPixel(x, y, newIdx);
                        }
                    }
                }
                // The whole layer is drawn into texture 0 once the scan finishes, and
                // dirtyFlags[0] marks that layer as changed.
                this.owner.textures[0].draw(layer, 0, 0);
                this.owner.dirtyFlags[0] = true;
            }
            // Неразборчивый hex оставляет прежний цвет кисти
            try {
                this.owner.brushColor = Color.valueOf(newColor.replace("#", ""));
            } catch (Exception ex) {
            }

        }
    }
}
