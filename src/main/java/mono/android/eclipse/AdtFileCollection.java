/*
 * A list of in-memory files that getFile searches by name.
 */
package mono.android.eclipse;

import java.util.ArrayList;

/**
 * The in-memory files of one folder.
 */
public class AdtFileCollection extends ArrayList<AdtFile>
{
	/** The file of that name, or null. */
	public AdtFile getFile (String name)
	{
		// This is a linear scan in list order, so if a name was added twice, the first match wins.
		for (AdtFile f: this)
			if (f.getName ().equals (name))
				return f;
		return null;
	}
}
