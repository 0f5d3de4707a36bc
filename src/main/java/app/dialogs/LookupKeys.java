/*
 * Subclass of StringDecoder that adds no members of its own.
 */
package app.dialogs;

public class LookupKeys extends StringDecoder {
}
