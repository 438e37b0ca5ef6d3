// Stand-in for Eclipse's workspace file: here a file is read as sdk-common's IAbstractFile.
package org.eclipse.core.resources;

import com.android.io.IAbstractFile;

/**
 * Eclipse's IFile does not extend IAbstractFile.
 */
public interface IFile extends IResource, IAbstractFile
{
}
