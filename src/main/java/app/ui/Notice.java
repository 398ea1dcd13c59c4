/*
 * TODO p4
 */
package app.ui;

public class Notice {

    public static class NoticeType {
    }
}
