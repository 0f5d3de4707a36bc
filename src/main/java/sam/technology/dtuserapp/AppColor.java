/*
 * Nine constants, indexed by the colour spinner position in PreferencesActivity.
 */
package sam.technology.dtuserapp;

public enum AppColor {
    a, b, c, d, f, g, h, i, j
}
