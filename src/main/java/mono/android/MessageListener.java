/*
 * Is the base for everything that receives routed messages: a subclass names its target and builds
 * the response. The constructor decides whether the connection answers inline or on a single
 * worker thread, which removeListener shuts down.
 */
package mono.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the messages whose target is getTarget (), once added to HostProcessConnection.
 */
public abstract class MessageListener
{
	// With ownThread, the connection hands this listener's messages, in order, to a thread of its
	// own, so a slow answer doesn't hold up other targets; else they are answered as they are read.
	final ExecutorService thread;

	public MessageListener (boolean ownThread)
	{
		// These are daemon threads, so an executor that is never shut down does not keep the
		// process alive once serve returns and main ends.
		thread = ownThread ? Executors.newSingleThreadExecutor (r -> {
			Thread t = new Thread (r);
			t.setDaemon (true);
			return t;
		}) : null;
	}

	public abstract String getTarget ();

	public abstract BinaryMessage processMessage (BinaryMessage message) throws Exception;
}
