/*
 * The country picker's section layout settings.
 */
package app.editor.mapmodel;

public final class SectionConfig {
}
