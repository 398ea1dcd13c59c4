/*
 * TODO p4
 */
package app.ui;

public class GameSession2 {
}
