// Stand-in for Eclipse's workspace resource: only the members this program calls.
package org.eclipse.core.resources;

public interface IResource
{
	String getName ();

	String getOsLocation ();

	boolean exists ();

	/**
	 * Eclipse's getParent returns IContainer, not IFolder.
	 */
	IFolder getParent ();
}
