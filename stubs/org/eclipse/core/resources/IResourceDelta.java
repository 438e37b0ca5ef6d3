// Stand-in for Eclipse's resource delta: one resource and the kind of its change.
package org.eclipse.core.resources;

public interface IResourceDelta
{
	int ADDED = 1;
	int REMOVED = 2;
	int CHANGED = 4;

	int getKind ();

	IResource getResource ();
}
