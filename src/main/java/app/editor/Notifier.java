/*
 * The action of one language cell: it picks that language, or, for the Chinese cell when a
 * traditional variant exists, opens the dialog that asks which script to use.
 */
package app.editor;

public final class Notifier implements Runnable {
    public final LanguageSelectScreen screen;
    public final int index;
    public final int kind;

    public Notifier(LanguageSelectScreen screen, int index, int kind) {
        this.screen = screen;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        LanguageSelectScreen s = screen;
        if (index == s.chineseIndex && s.traditionalChineseIndex >= 0) {
            s.layoutDialog();
        } else {
            s.chooseLanguage(index);
        }
    }
}
