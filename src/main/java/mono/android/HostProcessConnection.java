/*
 * Runs the host's message loop over one socket. serve reads messages until the stream ends and
 * looks up the listener registered for each message's target. It answers inline, or on that
 * listener's own executor when it has one. answer writes every response, including error
 * responses, to one shared output stream. Listeners may be added or removed while the loop runs.
 */
package mono.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * The host's connection to the IDE: each message read goes to the listener of its target, and
 * that listener's response is written back.
 */
public class HostProcessConnection
{
	/**
	 * The map is concurrent because listeners may register or unregister from handler threads
	 * while serve reads it. It holds one listener per target, and a later add for the same target
	 * replaces the earlier one.
	 */
	static final Map<String, MessageListener> listeners = new ConcurrentHashMap<String, MessageListener> ();
	/**
	 * serve sets this before any answer is written. It doubles as the lock that keeps whole
	 * responses from interleaving. Calling answer before serve would make the synchronized block
	 * throw NullPointerException.
	 */
	static DataOutputStream out;

	public static void addListener (MessageListener listener)
	{
		listeners.put (listener.getTarget (), listener);
	}

	public static void removeListener (MessageListener listener)
	{
		// The two-argument remove drops the entry only while it still maps to this listener, so a
		// newer listener with the same target stays in place.
		listeners.remove (listener.getTarget (), listener);
		if (listener.thread != null)
			listener.thread.shutdown ();
	}

	/**
	 * Serves until the IDE closes the connection.
	 */
	public static void serve (Socket socket) throws IOException
	{
		DataInputStream in = new DataInputStream (new BufferedInputStream (socket.getInputStream ()));
		out = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream ()));
		BinaryMessage message;
		while ((message = BinaryMessage.read (in)) != null) {
			MessageListener listener = listeners.get (message.getTarget ());
			// m is effectively final, so the lambda can capture it; message cannot be captured
			// because the loop reassigns it.
			BinaryMessage m = message;
			// A listener with no executor is answered on this thread before the next read. A null
			// listener reaches answer, which writes the "No listener" error.
			if (listener == null || listener.thread == null)
				answer (listener, m);
			else {
				try {
					listener.thread.execute (() -> answer (listener, m));
				}
				catch (RejectedExecutionException ex) {
					// The listener was removed while this message was read.
					answer (null, m);
				}
			}
		}
	}

	/**
	 * A message that nobody listens to, or whose listener throws, gets a response whose Error
	 * argument tells why.
	 */
	static void answer (MessageListener listener, BinaryMessage message)
	{
		BinaryMessage resp;
		try {
			if (listener == null)
				throw new Exception ("No listener for target " + message.getTarget ());
			resp = listener.processMessage (message);
		}
		catch (Exception ex) {
			resp = message.createResponse ();
			resp.addArgument ("Error", ex.toString ());
		}
		try {
			// The lock is held across write and flush, so responses from several executor threads
			// reach the IDE one whole message at a time.
			synchronized (out) {
				resp.write (out);
				out.flush ();
			}
		}
		catch (IOException ex) {
			// A failed write is only printed. serve keeps reading until the input side ends or
			// fails.
			ex.printStackTrace ();
		}
	}
}
