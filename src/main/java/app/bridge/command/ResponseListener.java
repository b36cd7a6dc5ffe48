/*
 * Callback receiving a scanning id, an error text and a response.
 */
package app.bridge.command;

public interface ResponseListener {
    void onResponse(String scanningId, String error, String respond);
}
