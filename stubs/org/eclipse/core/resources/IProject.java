// Stand-in for Eclipse's project: only what the resource manager calls, plus the renderer's
// callbacks that Project answers.
package org.eclipse.core.resources;

import com.android.ide.common.rendering.api.IProjectCallback;
import com.android.io.IAbstractFolder;

/**
 * Eclipse's IProject extends IContainer, not IProjectCallback.
 */
public interface IProject extends IProjectCallback
{
	IAbstractFolder getResourcesFolder ();

	/** The content served from memory for the file at this absolute path, or null. */
	byte[] getInMemoryFileContent (String path);
}
