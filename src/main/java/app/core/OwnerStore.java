/*
 * TODO p5
 */
package app.core;

public class OwnerStore {
}
