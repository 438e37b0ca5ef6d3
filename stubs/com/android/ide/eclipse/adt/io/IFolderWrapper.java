// Stand-in for the IDE plug-in's adapter that shows a workspace folder as sdk-common's
// IAbstractFolder; its files are IAbstractFiles themselves.
package com.android.ide.eclipse.adt.io;

import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.io.IAbstractResource;

import java.util.ArrayList;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;

public class IFolderWrapper implements IAbstractFolder
{
	private final IFolder folder;

	public IFolderWrapper (IFolder folder)
	{
		this.folder = folder;
	}

	public String getName ()
	{
		return folder.getName ();
	}

	public String getOsLocation ()
	{
		return folder.getOsLocation ();
	}

	public boolean exists ()
	{
		return folder.exists ();
	}

	public IAbstractFolder getParentFolder ()
	{
		return new IFolderWrapper (folder.getParent ());
	}

	/** Resource folders are only read, never written. */
	public boolean delete ()
	{
		// Nothing is deleted here and false always comes back. The plug-in's wrapper deletes the
		// folder and answers true when that succeeds.
		return false;
	}

	public boolean hasFile (String name)
	{
		return folder.getFile (name).exists ();
	}

	public IAbstractFile getFile (String name)
	{
		return folder.getFile (name);
	}

	public IAbstractFolder getFolder (String name)
	{
		return new IFolderWrapper (folder.getFolder (name));
	}

	public IAbstractResource[] listMembers ()
	{
		IResource[] members = folder.members ();
		IAbstractResource[] result = new IAbstractResource [members.length];
		for (int n = 0; n < members.length; n++)
			result [n] = members [n] instanceof IFolder ? new IFolderWrapper ((IFolder) members [n]) : (IAbstractFile) members [n];
		return result;
	}

	public String[] list (FilenameFilter filter)
	{
		ArrayList<String> names = new ArrayList<String> ();
		for (IResource r: folder.members ())
			if (filter.accept (this, r.getName ()))
				names.add (r.getName ());
		return names.toArray (new String [0]);
	}

	@Override
	public boolean equals (Object obj)
	{
		return obj instanceof IFolderWrapper && getOsLocation ().equals (((IFolderWrapper) obj).getOsLocation ());
	}

	@Override
	public int hashCode ()
	{
		return getOsLocation ().hashCode ();
	}
}
