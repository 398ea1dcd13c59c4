/*
 * TODO p4
 */
package app.core;

public class CountryInfo {
}
