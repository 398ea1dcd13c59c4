/*
 * TODO p4
 */
package app.ui;

public class ResourceCost {
}
