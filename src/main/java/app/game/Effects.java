/*
 * TODO p4
 */
package app.game;

public class Effects {
}
