// Stand-in for Eclipse's workspace folder: only the members this program calls.
package org.eclipse.core.resources;

public interface IFolder extends IResource
{
	/**
	 * Unlike Eclipse's, this members declares no CoreException.
	 */
	IResource[] members ();

	IFile getFile (String name);

	IFolder getFolder (String name);
}
