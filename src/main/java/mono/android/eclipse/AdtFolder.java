/*
 * Shows one folder of a project's res tree through IFolder, merging disk children with the
 * project's in-memory files. Children are created afresh on each call and share this folder's
 * project, so every listing reflects the current overlay.
 */
package mono.android.eclipse;

import java.io.File;
import java.util.LinkedHashMap;

import mono.android.Project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;

/**
 * A folder of a project's res tree.
 */
public class AdtFolder extends AdtResource implements IFolder
{
	public AdtFolder (Project project, File file)
	{
		super (project, file);
	}

	/**
	 * The disk children, then the project's in-memory files of this folder, each standing in for
	 * the disk file of the same name.
	 */
	public IResource[] members ()
	{
		LinkedHashMap<String, IResource> members = new LinkedHashMap<String, IResource> ();
		File[] files = file.listFiles ();
		// listFiles gives null when the folder is missing or not a directory. Such a folder still
		// lists its in-memory files.
		if (files != null)
			for (File f: files)
				members.put (f.getName (), f.isDirectory () ? new AdtFolder (project, f) : new AdtFile (project, f));
		AdtFileCollection inMemory = project.getInMemoryFiles (file.getPath ());
		if (inMemory != null)
			for (AdtFile f: inMemory)
				members.put (f.getName (), f);
		return members.values ().toArray (new IResource [0]);
	}

	public IFile getFile (String name)
	{
		// Existence is not checked, here or in getFolder: a wrapper comes back even for a name
		// that is absent.
		return new AdtFile (project, new File (file, name));
	}

	public IFolder getFolder (String name)
	{
		return new AdtFolder (project, new File (file, name));
	}
}
