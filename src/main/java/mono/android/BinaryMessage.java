/*
 * Carries one request or answer between the IDE and the host, and turns it to and from bytes.
 * write sends the name, the target and the argument map as three tagged values, and read takes
 * them back in that same order. Values nest: a map or an array writes its size as a four-byte int
 * and then each element with its own tag. One recursive writeValue and readValue pair therefore
 * handles the whole tree.
 */
package mono.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message between the IDE and the host: a name, a target and named arguments. On the wire each
 * value has a tag byte before it: 0 null, 1 String, 2 Integer, 3 Boolean, 4 Map, 5 Object[].
 */
public class BinaryMessage
{
	private final String name, target;
	/**
	 * Insertion order is kept, so arguments go out in the order they were added, and a message
	 * that was read keeps the sender's order.
	 */
	private final Map<String, Object> arguments = new LinkedHashMap<String, Object> ();

	public BinaryMessage (String name, String target)
	{
		this.name = name;
		this.target = target;
	}

	public String getName ()
	{
		return name;
	}

	public String getTarget ()
	{
		return target;
	}

	public Object getArgument (String name)
	{
		return arguments.get (name);
	}

	public Map<String, Object> getArguments ()
	{
		return arguments;
	}

	public void addArgument (String name, Object value)
	{
		arguments.put (name, value);
	}

	/** The answer carries the name and target of the message it answers. */
	public BinaryMessage createResponse ()
	{
		return new BinaryMessage (name, target);
	}

	public void write (DataOutputStream out) throws IOException
	{
		writeValue (out, name);
		writeValue (out, target);
		writeValue (out, arguments);
	}

	/** Null at the end of the stream. */
	public static BinaryMessage read (DataInputStream in) throws IOException
	{
		// Unlike readByte, in.read gives -1 instead of throwing at a clean end of stream, and that
		// is how the serve loop learns that the IDE closed the connection. A stream that ends
		// partway through a message throws EOFException instead.
		int tag = in.read ();
		if (tag < 0)
			return null;
		// The name and the target must be tagged strings or null. The target's tag is read only
		// after the name is complete, because Java evaluates constructor arguments left to right.
		BinaryMessage message = new BinaryMessage ((String) readValue (in, tag), (String) readValue (in, in.readByte ()));
		// A value here that is not a map fails with ClassCastException. A null map, tag 0, makes
		// putAll throw NullPointerException.
		message.arguments.putAll ((Map<String, Object>) readValue (in, in.readByte ()));
		return message;
	}

	static void writeValue (DataOutputStream out, Object value) throws IOException
	{
		if (value == null)
			out.writeByte (0);
		else if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes (StandardCharsets.UTF_8);
			out.writeByte (1);
			// The length counts UTF-8 bytes, not chars: "é" is written as length 2 followed by two
			// bytes.
			out.writeInt (bytes.length);
			out.write (bytes);
		}
		else if (value instanceof Integer) {
			out.writeByte (2);
			out.writeInt ((Integer) value);
		}
		else if (value instanceof Boolean) {
			out.writeByte (3);
			out.writeBoolean ((Boolean) value);
		}
		else if (value instanceof Map) {
			// Keys go out with their own tag, like any value, and readValue casts them back to
			// String.
			Map<String, Object> map = (Map<String, Object>) value;
			out.writeByte (4);
			out.writeInt (map.size ());
			for (Map.Entry<String, Object> e: map.entrySet ()) {
				writeValue (out, e.getKey ());
				writeValue (out, e.getValue ());
			}
		}
		else {
			// Anything not matched above must be an Object[]. Other types, such as Long or a List,
			// fail here with ClassCastException before any byte of the value is written.
			Object[] array = (Object[]) value;
			out.writeByte (5);
			out.writeInt (array.length);
			for (Object o: array)
				writeValue (out, o);
		}
	}

	static Object readValue (DataInputStream in, int tag) throws IOException
	{
		switch (tag) {
		case 0:
			return null;
		case 1:
			// A negative length from a damaged stream makes this allocation throw
			// NegativeArraySizeException.
			byte[] bytes = new byte [in.readInt ()];
			in.readFully (bytes);
			return new String (bytes, StandardCharsets.UTF_8);
		case 2:
			return in.readInt ();
		case 3:
			return in.readBoolean ();
		case 4:
			Map<String, Object> map = new LinkedHashMap<String, Object> ();
			// The entry count comes first. Each entry is then key tag, key, value tag and value,
			// consumed in that order because put's arguments are evaluated left to right.
			for (int n = in.readInt (); n > 0; n--)
				map.put ((String) readValue (in, in.readByte ()), readValue (in, in.readByte ()));
			return map;
		case 5:
			Object[] array = new Object [in.readInt ()];
			for (int n = 0; n < array.length; n++)
				array [n] = readValue (in, in.readByte ());
			return array;
		default:
			throw new IOException ("Unknown value tag " + tag);
		}
	}
}
