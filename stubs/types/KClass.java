/*
 * Replacement (outside code, Kotlin runtime): a class reference, as Kotlin's KClass.
 */
package types;

public interface KClass {
}
