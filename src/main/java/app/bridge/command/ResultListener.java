/*
 * Empty interface that declares no methods.
 */
package app.bridge.command;

public interface ResultListener
{
}
