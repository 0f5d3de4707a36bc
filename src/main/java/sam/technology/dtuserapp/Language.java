/*
 * Three constants, indexed by the language spinner position in PreferencesActivity.
 */
package sam.technology.dtuserapp;

public enum Language {
    a, b, c
}
