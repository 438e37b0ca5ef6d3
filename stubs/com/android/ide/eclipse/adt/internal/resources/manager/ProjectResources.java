// Stand-in for the IDE plug-in's project repository: sdk-common's ResourceRepository, which
// does the parsing, plus the compiled ids that the renderer asks for.
package com.android.ide.eclipse.adt.internal.resources.manager;

import com.android.ide.common.resources.IntArrayWrapper;
import com.android.ide.common.resources.ResourceItem;
import com.android.ide.common.resources.ResourceRepository;
import com.android.io.IAbstractFolder;
import com.android.resources.ResourceType;
import com.android.util.Pair;

import java.util.Map;

public class ProjectResources extends ResourceRepository
{
	private Map<Integer, Pair<ResourceType, String>> resIdValueToNameMap;
	private Map<IntArrayWrapper, String> styleableValueMap;
	private Map<ResourceType, Map<String, Integer>> resourceValueMap;

	public ProjectResources (IAbstractFolder resFolder)
	{
		super (resFolder, false);
	}

	@Override
	protected ResourceItem createResourceItem (String name)
	{
		return new ResourceItem (name);
	}

	/** The maps are kept, not copied: ids that the caller adds to them later are answered too. */
	public void setCompiledResources (Map<Integer, Pair<ResourceType, String>> resIdValueToNameMap,
			Map<IntArrayWrapper, String> styleableValueMap, Map<ResourceType, Map<String, Integer>> resourceValueMap)
	{
		this.resIdValueToNameMap = resIdValueToNameMap;
		this.styleableValueMap = styleableValueMap;
		this.resourceValueMap = resourceValueMap;
	}

	public Integer getResourceId (ResourceType type, String name)
	{
		// This needs setCompiledResources first and gives null for an unknown name. The plug-in's
		// class checks for a missing map and generates ids for names it lacks.
		Map<String, Integer> ids = resourceValueMap.get (type);
		return ids != null ? ids.get (name) : null;
	}

	public Pair<ResourceType, String> resolveResourceId (int id)
	{
		return resIdValueToNameMap.get (id);
	}

	public String resolveStyleable (int[] ids)
	{
		return styleableValueMap.get (new IntArrayWrapper (ids));
	}
}
