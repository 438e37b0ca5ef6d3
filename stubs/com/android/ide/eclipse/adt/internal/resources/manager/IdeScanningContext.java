// Stand-in for the IDE plug-in's scanning context: sdk-common's ScanningContext over a
// project's resources.
package com.android.ide.eclipse.adt.internal.resources.manager;

import com.android.ide.common.resources.ScanningContext;

import org.eclipse.core.resources.IProject;

public class IdeScanningContext extends ScanningContext
{
	public IdeScanningContext (ProjectResources resources, IProject project)
	{
		// The project is dropped here, whereas the plug-in's context keeps it for reporting scan
		// errors.
		super (resources);
	}
}
