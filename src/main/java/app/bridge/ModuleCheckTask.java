package app.bridge;

/**
 * After a state reset: back to the main module's core view in its main view, with its index page.
 */
public final class ModuleCheckTask implements Runnable {

    public final MainController owner;

    public ModuleCheckTask(MainController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        new ModuleSwitchTask(owner, owner.appConfig.moduleName).run();
        owner.setCoreMode(0);
        if (!owner.coreView.loaded) {
            owner.loadIndex();
        }
        owner.refreshModules();
    }
}
