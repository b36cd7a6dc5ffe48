/*
 * Switches the host's visible core view to the named module. ensureModule runs first. If the name
 * differs from the current view and is in coreViews, the new view goes into rootLayout and the old
 * one is removed, and orientation is reapplied. A view that isn't loaded yet gets loadIndex and no
 * postActiveWebViews. Any exception is shown through owner.showError.
 */
package app.bridge;

import hk.com.torvoria.android.lib.view.AbacusCoreView;

import app.bridge.command.ModuleConfig;

import java.util.Iterator;
import java.util.Objects;

public final class ModuleSwitchTask implements Runnable {
  public final MainController host;
  public final String moduleName;

  public ModuleSwitchTask(MainController host, String moduleName) {
    this.host = host;
    this.moduleName = moduleName;
  }

  @Override
  public final void run() {
    try {
      host.ensureModule(moduleName);
      // A module that is already current or still absent after ensureModule only gets
      // postActiveWebViews.
      if (!moduleName.equals(host.coreView.getModuleName())
          && host.coreViews.containsKey(moduleName)) {
        AbacusCoreView previous = host.coreView;
        host.coreView = host.coreViews.get(moduleName);
        if (host.coreView.getParent() == null) {
          // The new view is added at position 1 before the previous one is removed.
          host.rootLayout.addView(host.coreView, 1);
        }
        host.rootLayout.removeView(previous);

        ModuleConfig config = host.moduleConfig;
        if (config != null) {
          Iterator<String> iterator = config.entries.keySet().iterator();
          while (iterator.hasNext()) {
            String tabName = iterator.next();
            // every configured module needs its entry; a missing one aborts the switch with an error
            Objects.requireNonNull(config.entries.get(tabName));
          }
        }

        host.applyOrientation();
        // An unloaded view gets loadIndex and an early return, which skips postActiveWebViews.
        if (!host.coreView.loaded) {
          host.loadIndex();
          return;
        }
      }
      host.postActiveWebViews();
    } catch (Exception e) {
      host.owner.showError(e.toString(), null);
    }
  }
}
