/*
 * Is the base of AdtFile and AdtFolder. Each keeps its project and its disk path, and name,
 * location and existence come straight from that path.
 */
package mono.android.eclipse;

import java.io.File;

import mono.android.Project;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;

/**
 * A file or folder of a project's res tree, by its path on disk.
 */
public abstract class AdtResource implements IResource
{
	protected final Project project;
	protected final File file;

	protected AdtResource (Project project, File file)
	{
		this.project = project;
		this.file = file;
	}

	public String getName ()
	{
		return file.getName ();
	}

	public String getOsLocation ()
	{
		// Returning an absolute path means the same key matches Project.getInMemoryFileContent and
		// ResourcePathFilter's paths, whether the File was made relative or absolute.
		return file.getAbsolutePath ();
	}

	public boolean exists ()
	{
		return file.exists ();
	}

	public IFolder getParent ()
	{
		return new AdtFolder (project, file.getParentFile ());
	}
}
