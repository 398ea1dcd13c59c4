/*
 * TODO p5
 */
package app.deposits;

public class DepositSettings {
}
