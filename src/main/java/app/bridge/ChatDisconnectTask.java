/*
 * Runs the held ChatManager's disconnect() as a Runnable, one call per run, and keeps no other
 * state.
 */
package app.bridge;

/**
 * Disconnects the chat manager.
 */
public class ChatDisconnectTask implements Runnable {

    public final ChatManager chatManager;

    public ChatDisconnectTask(ChatManager chatManager) {
        this.chatManager = chatManager;
    }

    @Override
    public void run() {
        chatManager.disconnect();
    }
}
