/*
 * Runs the held ChatManager's connect() as a Runnable, one call per run, keeping no other state.
 */
package app.bridge;

/**
 * Connects the chat manager.
 */
public class ChatConnectTask implements Runnable {

    public final ChatManager chatManager;

    public ChatConnectTask(ChatManager chatManager) {
        this.chatManager = chatManager;
    }

    @Override
    public void run() {
        chatManager.connect();
    }
}
