/*
 * Starts the host process and answers host-level messages. main registers an instance as the
 * listener for target "Host", connects to the IDE and hands the socket to HostProcessConnection.
 * From then on, that loop routes each message to the listener for its target. A CreateProject
 * message builds a Project under a fresh id and answers with the project's target as ProjectId.
 */
package mono.android;

import java.net.InetAddress;
import java.net.Socket;

/**
 * The designer host's main class: it connects to the IDE and answers the host's own messages,
 * whose target is "Host".
 */
public class AndroidDesignerHost extends MessageListener
{
	/**
	 * One counter is shared by every prefix, so numbers run on across kinds: Project1, then
	 * Session2, then Project3, as HostTest expects.
	 */
	static int lastId;

	public AndroidDesignerHost ()
	{
		// Passing false gives no executor, so host messages are answered on the reading thread,
		// one at a time, in arrival order.
		super (false);
	}

	public static synchronized String NewId (String prefix)
	{
		return prefix + (++lastId);
	}

	public String getTarget ()
	{
		return "Host";
	}

	@Override
	public BinaryMessage processMessage (BinaryMessage message) throws Exception
	{
		BinaryMessage resp = message.createResponse ();
		if (message.getName ().equals ("CreateProject")) {
			Project project = new Project (NewId ("Project"), (String) message.getArgument ("Path"),
					(String) message.getArgument ("AppName"), (String) message.getArgument ("AppIcon"));
			resp.addArgument ("ProjectId", project.getTarget ());
		}
		return resp;
	}

	/**
	 * Connects to the IDE on the loopback port given as the first argument and serves until the
	 * IDE closes the connection.
	 */
	public static void main (String[] args) throws Exception
	{
		// The listener is registered before serving starts, so even the first message, aimed at
		// Host, finds its listener.
		HostProcessConnection.addListener (new AndroidDesignerHost ());
		try (Socket socket = new Socket (InetAddress.getLoopbackAddress (), Integer.parseInt (args [0]))) {
			HostProcessConnection.serve (socket);
		}
	}
}
