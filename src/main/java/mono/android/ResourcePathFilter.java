/*
 * Collects changes between scans. addPath marks one path, setAllChanged asks for a full rescan,
 * and reset clears both.
 */
package mono.android;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The resource paths changed since the last scan, which ResourceManager.createProject re-reads:
 * every path, or only those marked, a marked folder with all in it.
 */
public class ResourcePathFilter
{
	private boolean allChanged;
	private final HashMap<String, Boolean> paths = new HashMap<String, Boolean> ();

	public void setAllChanged ()
	{
		allChanged = true;
	}

	public boolean isAllChanged ()
	{
		return allChanged;
	}

	public void reset ()
	{
		allChanged = false;
		paths.clear ();
	}

	public void addPath (String path, boolean isFolder)
	{
		// The path is stored in absolute form, so it matches getOsLocation of the res-tree files
		// however it was given. Adding the same path again only overwrites its folder flag.
		paths.put (new File (path).getAbsolutePath (), isFolder);
	}

	/** Each marked absolute path, with whether it is a folder. */
	public Map<String, Boolean> getPaths ()
	{
		return paths;
	}
}
