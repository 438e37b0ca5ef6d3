/*
 * Holds one designer session of a Project: initialize only stores the parameters, and unload asks
 * the owning project to drop this session.
 */
package mono.android;

import java.util.Map;

/**
 * A designer session opened on a project: it keeps its id, project and parameters until unloaded.
 */
public class DesignerSession
{
	String id;
	Project project;
	Map<String, Object> parameters;

	public DesignerSession (String id, Project project)
	{
		this.id = id;
		this.project = project;
	}

	public void initialize (Map<String, Object> parameters) throws DesignerException
	{
		this.parameters = parameters;
	}

	public void unload ()
	{
		project.removeSession (this);
	}
}
