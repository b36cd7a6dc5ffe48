package app.bridge.command;

public interface ResponseListener {
}
