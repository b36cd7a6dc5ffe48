package app.bridge;

/**
 * Disconnects the chat manager.
 */
public class DeferredStepAltTask implements Runnable {

    public final ChatManager chatManager;

    public DeferredStepAltTask(ChatManager chatManager) {
        this.chatManager = chatManager;
    }

    @Override
    public void run() {
        chatManager.disconnect();
    }
}
