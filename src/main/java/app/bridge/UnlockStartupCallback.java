/*
 * Unlocks the host's startupCallback when called.
 */
package app.bridge;

import app.host.callback.VoidCallback;

public final class UnlockStartupCallback implements VoidCallback {
  public final MainController host;

  public UnlockStartupCallback(MainController host) {
    this.host = host;
  }

  @Override
  public final void call() {
    host.startupCallback.setLocked(false);
  }
}
