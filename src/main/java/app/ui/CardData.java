/*
 * TODO p4
 */
package app.ui;

public class CardData {

    public static class CardKind {
    }

    public static class Link {
    }
}
