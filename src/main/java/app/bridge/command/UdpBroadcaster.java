/*
 * Holds the socket and executors used for UDP broadcasting and listening, with an inner task for
 * each direction. BroadcastSender sends one prepared packet to the limited broadcast address per
 * run; BroadcastReceiver loops on receive and posts each datagram, as UTF-8 text, to its target
 * session's web view. shutdown stops both executors and closes the socket, nulling each so
 * repeated calls skip what is already released.
 */
package app.bridge.command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class UdpBroadcaster
{
	public DatagramSocket socket = null;
	
	public ExecutorService executor = null;
	
	public ScheduledExecutorService scheduler = null;
	
	public void shutdown()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
		if (scheduler != null)
		{
			scheduler.shutdownNow();
			scheduler = null;
		}
		if (socket != null)
		{
			// Any receive blocked on this socket then throws, which ends a BroadcastReceiver loop
			// using it.
			socket.close();
			socket = null;
		}
	}
	
	
	
	public class BroadcastSender implements Runnable
	{
		public final DatagramSocket socket;
		public final DatagramPacket packet;
		
		public BroadcastSender(DatagramSocket socket, byte[] data, int port, long duration) throws UnknownHostException
		{
			this.socket = socket;
			// The packet is built once and sent unchanged on every run.
			this.packet = new DatagramPacket(data, data.length, InetAddress.getByName("255.255.255.255"), port);
		}
		
		@Override
		public void run()
		{
			try
			{
				socket.send(packet);
			}
			catch(Exception ex)
			{
				// Send failures are only printed, so run never throws.
				ex.printStackTrace();
			}
		}
	}
	
	
	public interface ReceiveTarget
	{
		
	}
	
	public class BroadcastReceiver implements Runnable
	{
		public final DatagramSocket socket;
		public final ReceiveTarget target;
		
		public BroadcastReceiver(DatagramSocket socket, ReceiveTarget target)
		{
			this.socket = socket;
			this.target = target;
		}
		
		@Override
		public void run()
		{
			// Datagrams longer than 16384 bytes are cut to the buffer size.
			final byte buffer[] = new byte[16384];
			final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				while(true)
				{
					socket.receive(packet);
					// The same packet is reused, so only the bytes of the current datagram are
					// copied out.
					final byte[] array = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
					if(target != null)
					{
						// The cast requires every non-null target to be a ServerSession.
						final ServerSession session = ((ServerSession) target);
						try
						{
							final String dataString = new String(array, "UTF-8");
							session.webView.post(new ListeningCallbackTask(session, dataString));
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			catch(final IOException ex)
			{
				// Any receive error, a closed socket included, ends the loop.
				ex.printStackTrace();
			}
		}
	}
}
