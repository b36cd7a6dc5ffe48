/*
 * Declares an empty public class with no fields or methods.
 */
package app.net.placeholder;

public class PlaceholderB {
}
