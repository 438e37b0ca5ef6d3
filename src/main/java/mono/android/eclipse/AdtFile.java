/*
 * Shows one file of a project's res tree through IFile. Reads look up the project's in-memory
 * content by absolute path first. So an in-memory file exists, and can be read, even when nothing
 * is on disk. Every write path throws StreamException, and delete refuses.
 */
package mono.android.eclipse;

import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.IAbstractFolder;
import com.android.io.StreamException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mono.android.Project;

import org.eclipse.core.resources.IFile;

/**
 * A file of a project's res tree. Its content is the project's in-memory content for its path
 * where that is set, else the disk file's; it is never written.
 */
public class AdtFile extends AdtResource implements IFile
{
	public AdtFile (Project project, File file)
	{
		super (project, file);
	}

	@Override
	public boolean exists ()
	{
		// In-memory content counts as existing even when the disk file is missing, so an overlay
		// can add a file that the res folder lacks.
		return project.getInMemoryFileContent (getOsLocation ()) != null || super.exists ();
	}

	public InputStream getContents () throws StreamException
	{
		byte[] data = project.getInMemoryFileContent (getOsLocation ());
		try {
			// A missing disk file surfaces as FileNotFoundException, which is wrapped below in
			// StreamException.
			return data != null ? new ByteArrayInputStream (data) : new FileInputStream (file);
		}
		catch (IOException ex) {
			throw new StreamException (ex, this);
		}
	}

	public void setContents (InputStream source) throws StreamException
	{
		throw new StreamException (new IOException ("Resource files are read only"), this);
	}

	public OutputStream getOutputStream () throws StreamException
	{
		throw new StreamException (new IOException ("Resource files are read only"), this);
	}

	public PreferredWriteMode getPreferredWriteMode ()
	{
		return PreferredWriteMode.INPUTSTREAM;
	}

	public long getModificationStamp ()
	{
		// The stamp always comes from disk, even for in-memory content. It is 0 when the disk file
		// is absent, since File.lastModified returns 0 then.
		return file.lastModified ();
	}

	public IAbstractFolder getParentFolder ()
	{
		return new IFolderWrapper (getParent ());
	}

	public boolean delete ()
	{
		return false;
	}
}
