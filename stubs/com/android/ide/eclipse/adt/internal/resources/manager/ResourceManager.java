// Stand-in for the IDE plug-in's resource manager: keeps each project's resources and applies
// changes to them, handing the parsing to sdk-common.
package com.android.ide.eclipse.adt.internal.resources.manager;

import com.android.ide.common.resources.ResourceDeltaKind;
import com.android.ide.common.resources.ResourceFolder;
import com.android.ide.common.resources.ResourceRepository;
import com.android.ide.common.resources.ScanningContext;
import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.io.IAbstractResource;
import com.android.resources.ResourceFolderType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mono.android.ResourcePathFilter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

public class ResourceManager
{
	private static final ResourceManager instance = new ResourceManager ();
	private final Map<IProject, ProjectResources> projects = new HashMap<IProject, ProjectResources> ();

	public static ResourceManager getInstance ()
	{
		return instance;
	}

	public synchronized ProjectResources getProjectResources (IProject project)
	{
		return projects.get (project);
	}

	/**
	 * The first call for a project, or one whose filter has everything changed, scans the res
	 * folder whole. A later one re-reads each path that the filter marks, dropping those that are
	 * gone, and each file served from memory.
	 */
	public synchronized void createProject (IProject project, ResourcePathFilter filter)
	{
		IAbstractFolder root = project.getResourcesFolder ();
		ProjectResources resources = projects.get (project);
		if (resources == null || filter.isAllChanged ()) {
			resources = new ProjectResources (root);
			resources.loadResources ();
			projects.put (project, resources);
			return;
		}
		ScanningContext context = new IdeScanningContext (resources, project);
		for (Map.Entry<String, Boolean> path: filter.getPaths ().entrySet ()) {
			File f = new File (path.getKey ());
			IAbstractResource res = path.getValue () ? root.getFolder (f.getName ())
					: root.getFolder (f.getParentFile ().getName ()).getFile (f.getName ());
			apply (resources, res, !res.exists (), context);
		}
		for (IAbstractResource folder: root.listMembers ())
			if (folder instanceof IAbstractFolder)
				for (IAbstractResource file: ((IAbstractFolder) folder).listMembers ())
					if (project.getInMemoryFileContent (file.getOsLocation ()) != null
							&& !filter.getPaths ().containsKey (file.getOsLocation ()))
						apply (resources, file, false, context);
		resources.postUpdateCleanUp ();
	}

	/**
	 * Here any kind other than REMOVED is re-read, only the delta's own resource is applied, and a
	 * null repository is not guarded. The plug-in's manager skips kinds outside ADDED, REMOVED and
	 * CHANGED, and recurses into affected children. It also skips the cleanup when the context has
	 * no repository.
	 */
	public synchronized void processDelta (IResourceDelta delta, IdeScanningContext context)
	{
		IResource res = delta.getResource ();
		apply (context.getRepository (), res instanceof IFolder ? new IFolderWrapper ((IFolder) res) : (IFile) res,
				delta.getKind () == IResourceDelta.REMOVED, context);
		context.getRepository ().postUpdateCleanUp ();
	}

	/** A folder is read anew whole; a file is read again, or dropped when removed. */
	private static void apply (ResourceRepository repository, IAbstractResource res, boolean removed, ScanningContext context)
	{
		if (res instanceof IAbstractFolder) {
			IAbstractFolder folder = (IAbstractFolder) res;
			repository.removeFolder (ResourceFolderType.getFolderType (folder.getName ()), folder, context);
			ResourceFolder rf = removed ? null : repository.processFolder (folder);
			if (rf != null)
				for (IAbstractResource file: folder.listMembers ())
					if (file instanceof IAbstractFile)
						rf.processFile ((IAbstractFile) file, ResourceDeltaKind.ADDED, context);
		}
		else {
			IAbstractFolder parent = ((IAbstractFile) res).getParentFolder ();
			ResourceFolder rf = removed ? repository.getResourceFolder (parent) : repository.processFolder (parent);
			if (rf != null)
				rf.processFile ((IAbstractFile) res, removed ? ResourceDeltaKind.REMOVED : ResourceDeltaKind.CHANGED, context);
		}
	}
}
