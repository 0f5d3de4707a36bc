/*
 * Four constants, a to d, with no fields or methods.
 */
package app.dialogs;

public enum OfferType {
    a, b, c, d
}
