/*
 * A plain holder with two public fields and no behavior, pairing a value with its configuration.
 */
package mono.android;

import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.resources.configuration.FolderConfiguration;

/**
 * A resource value held in memory that overlays the res folder in one configuration.
 */
public class VirtualResource
{
	public FolderConfiguration Configuration;
	public ResourceValue Value;
}
