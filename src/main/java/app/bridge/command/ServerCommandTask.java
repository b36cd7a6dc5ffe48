/*
 * Maps a command name, in full or abbreviated form, to a Runnable built by the network API manager
 * singleton or by the main controller, then hands it to the controller's UI runner. Any failure
 * while building that Runnable, an unknown command included, is turned into an ErrorReporter and
 * handed to the same runner instead. The engine is cast to MainController both for the IP address
 * command and for the final hand-off, so it must be one.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.MainController;
import app.bridge.NetworkApiManager;
import app.host.AppHost;
import app.host.ErrorReporter;

public class ServerCommandTask implements Runnable
{
	public final String commandName;
	public final JsBridgeScript callback;
	public final AppHost engine;
	public final WebView webView;
	
	public ServerCommandTask(final AppHost engine, final WebView webView, final String commandName, final JsBridgeScript callback)
	{
		this.commandName = commandName;
		this.callback = callback;
		this.engine = engine;
		this.webView = webView;
	}
	
	@Override
	public void run()
	{
		// Explicitly left null for the respond-block command, which dispatches directly instead of
		// returning a Runnable.
		Runnable res = null;
		try
		{
			// Each command has a long name and a short alias sharing one case; GFRP has only the
			// short form.
			switch(commandName)
			{
				// [1] Server
				// Server API Commands
				case "RSA":
				case "registerServerAPI":
				res = NetworkApiManager.getInstance().addFileOrValue(engine, webView, callback);
				break;
				
				case "ROSA":
				case "removeServerAPI":
				res = NetworkApiManager.getInstance().removeEntry(engine, webView, callback);
				break;
				
				case "ROASA":
				case "removeAllServerAPI":
				res = NetworkApiManager.getInstance().removeServer(engine, webView, callback);
				break;
				
				case "startServer":
				case "SS":
				res  = NetworkApiManager.getInstance().startServer(engine, webView, callback);
				break;
				
				case "stopServer":
				case "STS":
				res  = NetworkApiManager.getInstance().stopServer(engine, webView, callback);
				break;
				
				case "isServerStarted":
				case "ISS":
				res  = NetworkApiManager.getInstance().getServerState(engine, webView, callback);
				break;
				
				
				
				//[2] Broadcasting
				case "startBroadcastServerSignal":
				
				case "SBSS":
				res  = NetworkApiManager.getInstance().startBroadcast(engine, webView, callback);
				break;
				
				
				case "stopBroadcastServerSignal":
				case "STBSS":
				res  = NetworkApiManager.getInstance().stopBroadcast(engine, webView, callback);
				break;
				
				case "startListeningBroadcastSignal":
				case "SLBS":
				res  = NetworkApiManager.getInstance().startListener(engine, webView, callback);
				break;
				
				case "stopListeningBroadcastSignal":
				case "STLBS":
				res  = NetworkApiManager.getInstance().stopListener(engine, webView, callback);
				break;	
				
				
				// Utils Commands
				case "getIPAddress":
				case "GIPA":
				NetworkApiManager.getInstance();
				// The IP address comes from the controller, so the engine is cast and the address
				// is wrapped with an empty suffix into the reply Runnable.
				final MainController controller = (MainController) engine;
				res  = controller.buildRunnableWithSuffix(webView, callback, controller.getIpAddress(), "");
				break;
				
				case "getServerAccessLog": // Get Server Access Log
				case "GSAL":
				res  = NetworkApiManager.getInstance().getRequestParams(engine, webView, callback);
				break;
				
				case "GFRP":
				res  = NetworkApiManager.getInstance().getRequestHeaders(engine, webView, callback);
				break;
				
				case "CASRB": // Complete Abacus Server Respond Block 
				case "completeAbacusServerRespondBlock":
				// Passes the callback straight to the manager's dispatch; no reply Runnable is
				// built.
				NetworkApiManager.getInstance().dispatch(callback);
				res = null;
				break;
				
				default:
				// Unknown names fall into the catch below like any other failure.
				throw new Exception("No Suitable Commands is found !");	
			}
		}
		catch(final Throwable ex)
		{
			// Catching Throwable also covers errors and failed casts, so every failure becomes an
			// ErrorReporter built with the same engine, view and callback.
			res = new ErrorReporter(ex, engine, webView, callback);
		}
		((MainController) engine).runOnUi(res);
	}
}
