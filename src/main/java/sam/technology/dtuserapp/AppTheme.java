/*
 * Three constants, indexed by the night-mode spinner position in PreferencesActivity.
 */
package sam.technology.dtuserapp;

public enum AppTheme {
    a, b, c
}
