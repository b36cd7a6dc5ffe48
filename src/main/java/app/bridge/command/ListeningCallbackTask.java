/*
 * Delivers a received broadcast message to a session's web view as script, then passes the session
 * port to a page callback if the page defines one.
 */
package app.bridge.command;

public class ListeningCallbackTask implements Runnable
{
	public final ServerSession session;
	public final String message;
	
	public ListeningCallbackTask(final ServerSession session, final String message)
	{
		this.session = session;
		this.message = message;
	}
	
	@Override
	public void run()
	{
		// A session without a web view drops the message.
		if(session.webView != null)
		{
			session.webView.evaluateJavascript(JsBridgeScript.buildRespondScript(message) + "if (window.AbacusServerEngine.nativeListeningBroadcastCallBack) { AbacusServerEngine.nativeListeningBroadcastCallBack(" + session.port + "); }", null);
		}
	}
}
