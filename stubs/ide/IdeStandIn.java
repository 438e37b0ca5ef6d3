// Stands in for the IDE: it starts the designer host on a thread of this JVM, connected over a
// loopback socket, then sends each line of its input, one JSON object {"Target", "Name",
// "Arguments"}, as a message and prints the response as one JSON line, until its input ends.
package ide;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import mono.android.AndroidDesignerHost;
import mono.android.BinaryMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdeStandIn
{
	public static void main (String[] args) throws Exception
	{
		run (new BufferedReader (new InputStreamReader (System.in)), System.out);
	}

	public static void run (BufferedReader input, PrintStream output) throws Exception
	{
		try (ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ())) {
			Thread host = new Thread (() -> {
				try {
					AndroidDesignerHost.main (new String[] { String.valueOf (server.getLocalPort ()) });
				}
				catch (Exception ex) {
					ex.printStackTrace ();
				}
			});
			host.start ();
			try (Socket socket = server.accept ()) {
				DataInputStream in = new DataInputStream (socket.getInputStream ());
				DataOutputStream out = new DataOutputStream (socket.getOutputStream ());
				String line;
				while ((line = input.readLine ()) != null) {
					if (line.isBlank ())
						continue;
					JSONObject json = new JSONObject (line);
					BinaryMessage message = new BinaryMessage (json.getString ("Name"), json.optString ("Target", "Host"));
					JSONObject args = json.optJSONObject ("Arguments");
					if (args != null)
						message.getArguments ().putAll ((Map<String, Object>) toJava (args));
					message.write (out);
					out.flush ();
					BinaryMessage resp = BinaryMessage.read (in);
					output.println (new JSONObject ().put ("Target", resp.getTarget ()).put ("Name", resp.getName ())
							.put ("Arguments", resp.getArguments ()));
				}
			}
			host.join ();
		}
	}

	/** JSON objects become maps, arrays Object[] and null null. */
	static Object toJava (Object json)
	{
		if (json instanceof JSONObject) {
			Map<String, Object> map = new HashMap<String, Object> ();
			for (String key: ((JSONObject) json).keySet ())
				map.put (key, toJava (((JSONObject) json).get (key)));
			return map;
		}
		if (json instanceof JSONArray) {
			Object[] array = new Object [((JSONArray) json).length ()];
			for (int n = 0; n < array.length; n++)
				array [n] = toJava (((JSONArray) json).get (n));
			return array;
		}
		return json == JSONObject.NULL ? null : json;
	}
}
