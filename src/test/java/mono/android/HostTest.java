/*
 * Drives a whole exchange through IdeStandIn: seven JSON requests go in as lines, and the test
 * reads the responses back by position. It checks that ids are numbered across kinds and that an
 * unknown message name gets an empty answer. It also checks that a listener's exception and a
 * missing listener both come back as error text, and that Unload removes the project's target.
 */
package mono.android;

import static org.junit.Assert.*;

import ide.IdeStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	@Test
	public void answersEachMessageOverTheConnection () throws Exception
	{
		tmp.newFolder ("res", "values");
		String create = "{\"Target\": \"Host\", \"Name\": \"CreateProject\", \"Arguments\": {\"Path\": \"" + tmp.getRoot () + "/res\"}}";
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		// lastId is static and other tests may already have advanced it. Resetting it yields
		// Project1, Session2 and Project3 below.
		AndroidDesignerHost.lastId = 0;
		IdeStandIn.run (new BufferedReader (new StringReader (String.join ("\n", create,
				"{\"Target\": \"Project1\", \"Name\": \"CreateSession\", \"Arguments\": {\"Parameters\": {\"Theme\": \"Dark\"}}}",
				"{\"Target\": \"Project1\", \"Name\": \"Bogus\"}",
				"{\"Target\": \"Project1\", \"Name\": \"ResolveResourceFiles\"}",
				"{\"Target\": \"Project1\", \"Name\": \"Unload\"}",
				"{\"Target\": \"Project1\", \"Name\": \"ReloadResources\"}", create))), new PrintStream (out));
		// Responses are matched to requests by position, so each request must yield exactly one
		// line, in order.
		String[] lines = out.toString ().split ("\n");
		assertEquals ("Project1", new JSONObject (lines [0]).getJSONObject ("Arguments").get ("ProjectId"));
		assertEquals ("Session2", new JSONObject (lines [1]).getJSONObject ("Arguments").get ("SessionId"));
		assertTrue (new JSONObject (lines [2]).getJSONObject ("Arguments").isEmpty ());
		// ResolveResourceFiles sent without a Resources argument throws inside the project, and
		// the exception text comes back in the Error argument.
		assertTrue (lines [3].contains ("NullPointerException"));
		assertTrue (new JSONObject (lines [4]).getJSONObject ("Arguments").isEmpty ());
		// After Unload, Project1 is no longer registered, so the connection itself answers the
		// next message to it.
		assertTrue (lines [5].contains ("No listener for target Project1"));
		// The counter is not reset in between and three ids have been drawn, so the second project
		// is Project3.
		assertEquals ("Project3", new JSONObject (lines [6]).getJSONObject ("Arguments").get ("ProjectId"));
	}
}
