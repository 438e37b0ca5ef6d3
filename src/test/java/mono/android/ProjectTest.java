/*
 * Tests Project by calling processMessage directly, with no socket. Each test gets a fresh res
 * folder with app_name in values and in values-fr, and a project with target P over that folder.
 * The helpers build argument maps from name/value pairs and build virtual-resource descriptions.
 * They also read the value a language sees through getProjectResources. The tests cover sessions,
 * virtual overlays, disk-change notices, file resolution, app info, resource ids and the merged
 * folder view.
 */
package mono.android;

import static org.junit.Assert.*;

import com.android.ide.common.rendering.api.ResourceValue;
import com.android.io.IAbstractFile;
import com.android.io.IAbstractResource;
import com.android.resources.ResourceType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();
	File res;
	Project project;

	@Before
	public void setUp () throws Exception
	{
		res = tmp.newFolder ("res");
		// The same string is defined in two configurations: values gives App and values-fr gives
		// Appli. The overlay tests fall back to these values.
		write ("values/Strings.xml", "<string name=\"app_name\">App</string>");
		write ("values-fr/Strings.xml", "<string name=\"app_name\">Appli</string>");
		// The target is P, which matches the target of every message that send builds.
		project = new Project ("P", res.getPath (), "App", "icon");
	}

	File write (String path, String body) throws Exception
	{
		File f = new File (res, path);
		f.getParentFile ().mkdirs ();
		// Every body is wrapped in a resources element, so callers pass only the entries.
		Files.writeString (f.toPath (), "<resources>" + body + "</resources>");
		return f;
	}

	static Map<String, Object> map (Object... pairs)
	{
		Map<String, Object> map = new HashMap<String, Object> ();
		// Pairs are read as key then value. A null value, which virtual passes when there is no
		// language, is stored as null.
		for (int n = 0; n < pairs.length; n += 2)
			map.put ((String) pairs [n], pairs [n + 1]);
		return map;
	}

	BinaryMessage send (String name, Object... args) throws Exception
	{
		BinaryMessage message = new BinaryMessage (name, "P");
		// getArguments returns the message's own map, so putAll fills the message directly.
		message.getArguments ().putAll (map (args));
		return project.processMessage (message);
	}

	Object[] virtual (String id, String type, String name, String value, String lang)
	{
		// Builds the flat pair list that map turns into one overlay's arguments. Qualifiers is
		// itself a map holding only the language.
		return new Object[] { "Id", id, "ResourceType", type, "Name", name, "Value", value, "Qualifiers", map ("LanguageQualifier", lang) };
	}

	/** The value that a device in that language sees after the pending reload. */
	String value (ResourceType type, String name, String lang)
	{
		// Only the name is looked up, so a name with no resource in that configuration gives null
		// rather than an error.
		ResourceValue v = project.getProjectResources ().getConfiguredResources (
				project.buildFolderConfiguration (map ("LanguageQualifier", lang))).get (type).get (name);
		return v == null ? null : v.getValue ();
	}

	@Test
	public void sessionsAreNewKeptAndUnloaded () throws Exception
	{
		String first = (String) send ("CreateSession", "LayoutXml", "<LinearLayout/>", "Parameters", map ("Theme", "Dark")).getArgument ("SessionId");
		// A second CreateSession, even with no arguments, must get a different id.
		assertNotEquals (first, send ("CreateSession").getArgument ("SessionId"));
		java.lang.reflect.Field field = Project.class.getDeclaredField ("sessions");
		field.setAccessible (true);
		// The private list is read by reflection and copied, so later sends cannot change what the
		// assertions inspect.
		List<DesignerSession> sessions = new ArrayList<DesignerSession> ((List<DesignerSession>) field.get (project));
		// Sessions are listed in creation order, so the first id belongs to index 0.
		assertEquals (first, sessions.get (0).id);
		assertEquals ("Dark", sessions.get (0).parameters.get ("Theme"));
		assertSame (project, HostProcessConnection.listeners.get ("P"));
		// Unload unregisters the project as well, so P has no listener afterwards.
		send ("Unload");
		assertNull (HostProcessConnection.listeners.get ("P"));
	}

	@Test
	public void virtualResourcesOverlayAndDropOneOrSeveral () throws Exception
	{
		// Overlay a sets app_name to X for fr only.
		send ("SetVirtualResource", virtual ("a", "string", "app_name", "X", "fr"));
		// No ReloadResources is sent, yet the overlay is already visible when read.
		assertEquals ("X", value (ResourceType.STRING, "app_name", "fr"));
		// Sending id a again replaces its value rather than adding a second overlay.
		send ("SetVirtualResource", virtual ("a", "string", "app_name", "Y", "fr"));
		// SetVirtualResources takes an array of argument maps. b has no language, so it goes to
		// the default configuration.
		send ("SetVirtualResources", "Resources", new Object[] { map (virtual ("b", "color", "red", "#f00", null)) });
		assertEquals ("Y", value (ResourceType.STRING, "app_name", "fr"));
		// There is no values-en, so en falls back to the default values file and reads App,
		// untouched by the fr overlay.
		assertEquals ("App", value (ResourceType.STRING, "app_name", "en"));
		assertEquals ("#f00", value (ResourceType.COLOR, "red", "en"));
		// There is no values-de on disk, yet an overlay alone serves de.
		send ("SetVirtualResource", virtual ("c", "string", "app_name", "Z", "de"));
		assertEquals ("Z", value (ResourceType.STRING, "app_name", "de"));
		// An Id with no other fields drops that overlay, and fr falls back to the disk's Appli.
		send ("SetVirtualResource", "Id", "a");
		send ("SetVirtualResources", "Resources", new Object[] { map ("Id", "b") });
		assertEquals ("Appli", value (ResourceType.STRING, "app_name", "fr"));
		// red existed only as overlay b, so removing b leaves nothing at all.
		assertNull (value (ResourceType.COLOR, "red", "en"));
	}

	@Test
	public void diskEditsNeedNotifyPathChange () throws Exception
	{
		File strings = write ("values/Strings.xml", "<string name=\"app_name\">Edited</string>");
		send ("SetVirtualResource", virtual ("a", "string", "title", "T", "fr"));
		send ("ReloadResources");
		// The disk edit was never reported, so ReloadResources leaves the old App in place.
		assertEquals ("App", value (ResourceType.STRING, "app_name", "en"));
		// Change 4 is IResourceDelta.CHANGED. Naming the file marks it for re-reading, and Edited
		// appears.
		send ("NotifyPathChange", "Path", strings.getPath (), "Change", 4, "IsFolder", false);
		assertEquals ("Edited", value (ResourceType.STRING, "app_name", "en"));

		File de = write ("values-de/Strings.xml", "<string name=\"hallo\">Hallo</string>").getParentFile ();
		// Change 1 is ADDED. With IsFolder true, the whole new values-de folder is read.
		send ("NotifyPathChange", "Path", de.getPath (), "Change", 1, "IsFolder", true);
		assertNotNull (project.findFileForResource (project.buildFolderConfiguration (map ("LanguageQualifier", "de")), ResourceType.STRING, "hallo"));
		new File (de, "Strings.xml").delete ();
		de.delete ();
		// Change 2 is REMOVED. The folder is already gone from disk, so its resources are dropped
		// rather than re-read.
		send ("NotifyPathChange", "Path", de.getPath (), "Change", 2, "IsFolder", true);
		assertNull (project.findFileForResource (project.buildFolderConfiguration (map ("LanguageQualifier", "de")), ResourceType.STRING, "hallo"));
		assertNull (value (ResourceType.STRING, "hallo", "de"));
	}

	@Test
	public void resolvesTheFileOfEachResource () throws Exception
	{
		// The keys here are lower case, unlike the keys of the overlay arguments.
		Object[] files = (Object[]) send ("ResolveResourceFiles", "Resources", new Object[] {
				map ("type", "string", "name", "app_name", "qualifiers", map ("LanguageQualifier", "fr")),
				map ("type", "color", "name", "red", "qualifiers", map ("LanguageQualifier", "de")) }).getArgument ("Files");
		assertEquals (new File (res, "values-fr/Strings.xml").getAbsolutePath (), files [0]);
		// Neither values-de nor Colors.xml exists. The answer is therefore the path where a de
		// color would go, not an existing file.
		assertEquals (new File (res, "values-de/Colors.xml").getAbsolutePath (), files [1]);
	}

	@Test
	public void setsApplicationInfo () throws Exception
	{
		// Replaces the name and icon that were passed to the constructor.
		send ("SetApplicationInfo", "Name", "Demo", "Icon", "@drawable/demo");
		assertEquals ("Demo", project.getAppName ());
		assertEquals ("@drawable/demo", project.getAppIcon ());
	}

	@Test
	public void resourceIdsStartAt1001AndResolveBack ()
	{
		// Ids start at 1001, and asking again for the same type and name returns the same id.
		assertEquals (1001, (int) project.getResourceId (ResourceType.STRING, "app_name"));
		assertEquals (1001, (int) project.getResourceId (ResourceType.STRING, "app_name"));
		// A new name takes the next number, whatever its type.
		assertEquals (1002, (int) project.getResourceId (ResourceType.ID, "button"));
		assertEquals ("button", project.resolveResourceId (1002).getSecond ());
		// The int[] overload resolves a styleable. One plain id that was never registered as a
		// styleable gives null.
		assertNull (project.resolveResourceId (new int[] { 1001 }));
	}

	@Test
	public void foldersShowOverlaysInPlaceOfDiskFiles () throws Exception
	{
		// Overlays with no language go to values. The string overlay stands in for Strings.xml,
		// and the color overlay adds Colors.xml.
		send ("SetVirtualResource", virtual ("a", "string", "app_name", "Over", null));
		send ("SetVirtualResource", virtual ("b", "color", "red", "#f00", null));
		// Only res is served; any other folder name gives null.
		assertNull (project.getFolder ("assets"));
		assertEquals (res.getAbsolutePath (), project.getFolder ("res").getOsLocation ());
		// The call is made only for its effect, so the pending overlays are in place before values
		// is listed.
		project.getProjectResources ();
		ArrayList<String> names = new ArrayList<String> ();
		for (IAbstractResource r: project.getResourcesFolder ().getFolder ("values").listMembers ())
			names.add (r.getName ());
		// The count is two, not three, because the in-memory Strings.xml replaces the disk file of
		// the same name.
		assertEquals (2, names.size ());
		assertTrue (names.contains ("Colors.xml"));
		IAbstractFile strings = project.getResourcesFolder ().getFolder ("values").getFile ("Strings.xml");
		// The content is read from memory, so the overlay's Over is what a scanner of this file
		// sees.
		assertTrue (new String (strings.getContents ().readAllBytes ()).contains ("Over"));
	}
}
