/*
 * Reports a single change to ResourceManager.processDelta. getKind returns the code passed in
 * without checking it, so any int given is reported as the kind.
 */
package mono.android.eclipse;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

/**
 * One change of a file or folder: IResourceDelta.ADDED, REMOVED or CHANGED.
 */
public class AdtResourceDelta implements IResourceDelta
{
	private final AdtResource resource;
	private final int change;

	public AdtResourceDelta (AdtResource resource, int change)
	{
		this.resource = resource;
		this.change = change;
	}

	public int getKind ()
	{
		return change;
	}

	public IResource getResource ()
	{
		return resource;
	}
}
