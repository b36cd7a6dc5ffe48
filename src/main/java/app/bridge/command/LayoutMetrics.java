/*
 * Mutable layout snapshot whose defaults are zero sizes and a 1.0 scale.
 */
package app.bridge.command;

public class LayoutMetrics {
    public int width = 0;
    public int height = 0;
    public int keyboardHeight = 0;
    public float scale = 1.0f;
}
