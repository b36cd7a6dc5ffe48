/*
 * Pairs a web view with a port number so a UDP receiver can deliver messages to that view.
 */
package app.bridge.command;

import android.webkit.WebView;

public class ServerSession implements UdpBroadcaster.ReceiveTarget
{
	public final WebView webView;
	public final int port;
	
	public ServerSession(final WebView webView, final int port)
	{
		this.webView = webView;
		this.port = port;
	}
}
