package app.bridge;

/**
 * Connects the chat manager.
 */
public class DeferredStepTask implements Runnable {

    public final ChatManager chatManager;

    public DeferredStepTask(ChatManager chatManager) {
        this.chatManager = chatManager;
    }

    @Override
    public void run() {
        chatManager.connect();
    }
}
