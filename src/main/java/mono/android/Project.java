/*
 * Acts as an Eclipse-style project for the Android layout renderer, backed by a resources folder
 * on disk plus an in-memory overlay of resource values pushed by a host process. Host messages
 * reach processMessage, which dispatches to session creation, virtual resource edits, path change
 * notices and file resolution. Edits only record changed paths in changedResourcePaths and set
 * needsReload. The next reloadResources call, made lazily by getProjectResources, createSession
 * and resolveResourceFiles, regenerates the overlay XML, asks ResourceManager to rescan the
 * recorded paths, and installs fresh compiled-resource maps. notifyPathChange, setVirtualResource,
 * resetVirtualResource and reloadResources are synchronized on the instance, so a reload never
 * interleaves with an edit.
 */
package mono.android;

import com.android.ide.common.rendering.api.AdapterBinding;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.IProjectCallback;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.resources.IntArrayWrapper;
import com.android.ide.common.resources.MultiResourceFile;
import com.android.ide.common.resources.ResourceFile;
import com.android.ide.common.resources.ResourceItem;
import com.android.ide.common.resources.configuration.FolderConfiguration;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.ide.eclipse.adt.internal.resources.manager.IdeScanningContext;
import com.android.ide.eclipse.adt.internal.resources.manager.ProjectResources;
import com.android.ide.eclipse.adt.internal.resources.manager.ResourceManager;
import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.IAbstractFolder;
import com.android.resources.FolderTypeRelationship;
import com.android.resources.ResourceFolderType;
import com.android.resources.ResourceType;
import com.android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mono.android.eclipse.AdtFile;
import mono.android.eclipse.AdtFileCollection;
import mono.android.eclipse.AdtFolder;
import mono.android.eclipse.AdtResource;
import mono.android.eclipse.AdtResourceDelta;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public class Project extends MessageListener implements IProject
{
	/**
	 * Returned by getTarget; the id parameters of setVirtualResource and hasNature shadow it.
	 */
	private String id;
	/**
	 * Becomes null after unload; removeSession checks for that.
	 */
	private ArrayList<DesignerSession> sessions = new ArrayList<DesignerSession>();
	private ProjectResources projectResources;
	String resourcesPath;
	/**
	 * Keyed by the caller's id, so a repeated id replaces the earlier value; rebuildInMemoryFiles
	 * reads only this map.
	 */
	HashMap<String, VirtualResource> virtualResources = new HashMap<String, VirtualResource>();
	/**
	 * Keyed by a file's parent directory string; inMemoryFiles is keyed by absolute path and holds
	 * serialized bytes. rebuildInMemoryFiles clears both on every reload.
	 */
	HashMap<String, AdtFileCollection> inMemoryFolders = new HashMap<String, AdtFileCollection>();
	HashMap<String, byte[]> inMemoryFiles = new HashMap<String, byte[]>();
	/**
	 * Set by every edit and cleared at the start of reloadResources, so reloads without pending
	 * edits cost nothing.
	 */
	boolean needsReload;
	String appName, appIcon;
	/**
	 * These three maps are recreated on each reload and handed to setCompiledResources;
	 * registerCompiledResource fills the first and last, and styleableValueMap is never filled
	 * here.
	 */
	Map<Integer, Pair<ResourceType, String>> resIdValueToNameMap;
	Map<IntArrayWrapper, String> styleableValueMap;
	Map<ResourceType, Map<String, Integer>> resourceValueMap;
	/**
	 * Collects the paths touched since the last reload; createProject receives it and it is then
	 * reset.
	 */
	ResourcePathFilter changedResourcePaths;
	
	public Project (String id, String path, String appName, String appIcon)
	{
		super (true);
		this.id = id;
		resourcesPath = path;
		this.appName = appName;
		this.appIcon = appIcon;
		HostProcessConnection.addListener (this);
		changedResourcePaths = new ResourcePathFilter ();
		// Marks everything changed and forces needsReload so the constructor's reloadResources
		// scans the whole tree.
		changedResourcePaths.setAllChanged ();
		needsReload = true;
		reloadResources ();
	}

	public synchronized void reloadResources ()
	{
		if (!needsReload)
			return;
		
		needsReload = false;
		
		// Overlay files are regenerated from virtualResources before the manager rescans the
		// project.
		rebuildInMemoryFiles ();

		ResourceManager rm = ResourceManager.getInstance ();
		rm.createProject (this, changedResourcePaths);
		// Reset only after createProject has consumed the set, so paths recorded by later edits
		// are kept for the next reload.
		changedResourcePaths.reset ();
		
		projectResources = rm.getProjectResources (this);
		
		// Fresh maps drop ids that getResourceId generated before this reload, while
		// resourceIdCount keeps counting upward.
		resIdValueToNameMap = new HashMap<Integer, Pair<ResourceType,String>>();
		styleableValueMap = new HashMap<IntArrayWrapper, String>();
		resourceValueMap = new HashMap<ResourceType, Map<String,Integer>>();
		projectResources.setCompiledResources(resIdValueToNameMap, styleableValueMap, resourceValueMap);
	}
	
	public synchronized void unload ()
	{
		HostProcessConnection.removeListener (this);
		// sessions is detached before the loop, and removeSession ignores a null list, so a
		// session that removes itself during unload cannot alter the list being iterated.
		ArrayList<DesignerSession> ss = sessions;
		sessions = null;
		for (DesignerSession s: ss)
			s.unload ();
	}

	public synchronized void notifyPathChange (String path, int change, boolean isFolder)
	{
		AdtResource res;
		if (isFolder)
			res = new AdtFolder (this, new File (path));
		else
			res = new AdtFile (this, new File (path));
		// The delta is processed at once against the current ProjectResources; the path is also
		// queued so the next reload rescans it.
		AdtResourceDelta delta = new AdtResourceDelta (res, change);
		ResourceManager.getInstance ().processDelta (delta, new IdeScanningContext (projectResources, this));
		changedResourcePaths.addPath (path, isFolder);
		needsReload = true;
	}
	
	/**
	 * A repeated id replaces the earlier entry. The file that holds this name under exactly this
	 * configuration is marked changed, or else the overlay file that will hold it.
	 */
	public synchronized void setVirtualResource (String id, Map<String, Object> qualifiers, ResourceType resourceType, String name, String xml)
	{
		// Qualifier keys are qualifier class simple names; see buildFolderConfiguration.
		FolderConfiguration folderConfig = buildFolderConfiguration (qualifiers);
		VirtualResource res = new VirtualResource ();
		res.Configuration = folderConfig;
		res.Value = new ResourceValue (resourceType, name, xml, false);
		
		virtualResources.put (id, res);
		
		// The lookup uses projectResources from the last reload and needs an exact configuration
		// match.
		MultiResourceFile file = findFileForResource (res.Configuration, resourceType, name);
		if (file != null)
			changedResourcePaths.addPath (file.getFile().getOsLocation(), false);
		else {
			// Same path rule as rebuildInMemoryFiles: with type "string", the result is
			// <resourcesPath>/<folder name for the configuration>/Strings.xml.
			File f = new File (resourcesPath, folderConfig.getFolderName (FolderTypeRelationship.getRelatedFolders (resourceType).get (0)));
			String type = resourceType.getName ();
			changedResourcePaths.addPath (new File (f, Character.toUpperCase (type.charAt (0)) + type.substring (1) + "s.xml").getAbsolutePath (), false);
		}
		
		needsReload = true;
	}
	
	public synchronized void resetVirtualResource (String id)
	{
		// An unknown id is a no-op and does not set needsReload.
		VirtualResource res = virtualResources.get (id);
		if (res == null)
			return;
		MultiResourceFile file = findFileForResource (res.Configuration, res.Value.getResourceType(), res.Value.getName());
		// A path is marked only when a source file for the value already exists; the entry is
		// removed either way.
		if (file != null)
			changedResourcePaths.addPath (file.getFile().getOsLocation(), false);
		
		virtualResources.remove (id);
		
		needsReload = true;
	}
	
	void rebuildInMemoryFiles ()
	{
		inMemoryFolders.clear ();
		inMemoryFiles.clear ();
		
		HashMap<String, ArrayList<VirtualResource>> files = new HashMap<String, ArrayList<VirtualResource>>();
		
		for (VirtualResource vres: virtualResources.values ()) {
			ResourceType resType = vres.Value.getResourceType();
			ResourceFolderType currentFolderType = FolderTypeRelationship.getRelatedFolders(resType).get(0);
			// Target path is resourcesPath/<folder for the first related folder type>/<Type>s.xml.
			// For example, type "string" gives "Strings.xml" and "color" gives "Colors.xml".
			// resolveResourceFiles and setVirtualResource build the same path, so all must change together.
			File f = new File (resourcesPath, vres.Configuration.getFolderName(currentFolderType));
			
			String type = resType.getName();
			String fileName = Character.toUpperCase(type.charAt(0)) + type.substring(1) + "s.xml";
			f = new File (f, fileName);

			// Grouping by absolute path lets each target file be parsed and serialized once,
			// however many virtual values it receives.
			ArrayList<VirtualResource> list = files.get (f.getAbsolutePath ());
			if (list == null) {
				list = new ArrayList<VirtualResource>();
				files.put (f.getAbsolutePath (), list);
			}
			list.add (vres);
		}

		for (String fileName: files.keySet ()) {
			File ff = new File (fileName);
			Document doc = new Document ();
			Element resTag;
			
			// An existing disk file is parsed so its other entries survive in the overlay;
			// otherwise a new document with an empty <resources> root is built.
			if (ff.exists ()) {
				KXmlParser reader = new KXmlParser();
				FileInputStream fstream = null;
				try {
					fstream = new FileInputStream (ff);
					reader.setInput (fstream, null);
					doc.parse (reader);
				}
				catch (Exception ex) {
					ex.printStackTrace ();
					// Files that can't be parsed are skipped
					continue;
				}
				finally {
					try {
						if (fstream != null)
							fstream.close ();
					} catch (IOException e) {
					}
				}
				resTag = doc.getRootElement ();
			}
			else {
				resTag = doc.createElement ("", "resources");
				doc.addChild (0, Element.ELEMENT, resTag);
			}
			
			for (VirtualResource vres: files.get (fileName)) {
				
				Element resElem = null;
				String name = vres.Value.getName();
				// Matches the first element child whose name attribute equals the name, whatever
				// its tag, so an existing entry is overwritten rather than duplicated.
				for (int n=0; n < resTag.getChildCount (); n++) {
					Object obj = resTag.getChild (n);
					if (obj instanceof Element) {
						Element elem = (Element) obj;
						if (name.equals (elem.getAttributeValue("", "name"))) {
							resElem = elem;
							break;
						}
					}
				}
				if (resElem == null) {
					// A new entry uses the resource type name as its tag, e.g. <string
					// name="...">, appended after existing children.
					resElem = doc.createElement ("", vres.Value.getResourceType().getName ());
					resElem.setAttribute ("", "name", name);
					resTag.addChild (resTag.getChildCount(), Element.ELEMENT, resElem);
				}
				else {
					// Removes every existing child by always taking index 0, once per original
					// child count.
					for (int n=resElem.getChildCount (); n-- > 0; )
						resElem.removeChild (0);
				}
				// The value goes in as a single text node, so the serializer escapes any markup in
				// it instead of writing child elements.
				resElem.addChild (0, Element.TEXT, vres.Value.getValue());
			}
			
			KXmlSerializer serializer = new KXmlSerializer ();
			ByteArrayOutputStream stream = new ByteArrayOutputStream ();
			try {
				serializer.setOutput (stream, null);
				doc.write (serializer);
				stream.flush ();
				// The bytes stay in memory through setFileContent; the file on disk is never
				// written.
				setFileContent (ff, stream.toByteArray());
				stream.close ();
			}
			catch (IOException ex) {
				ex.printStackTrace ();
			}

		}
	}
	
	void setFileContent (File file, byte[] data)
	{
		// Each directory's collection gets one AdtFile per file name; repeated calls only
		// overwrite the bytes in inMemoryFiles.
		AdtFileCollection files = inMemoryFolders.get (file.getParent ());
		if (files == null) {
			files = new AdtFileCollection ();
			inMemoryFolders.put (file.getParent(), files);
		}
		if (files.getFile (file.getName()) == null)
			files.add (new AdtFile (this, file));
		
		inMemoryFiles.put (file.getAbsolutePath(), data);
	}
	
	/**
	 * Returns null for a directory that holds no overlay files.
	 */
	public AdtFileCollection getInMemoryFiles (String path) {
		return inMemoryFolders.get (path);
	}
	
	/**
	 * Keyed by absolute path; returns null when the path has no overlay content.
	 */
	public byte[] getInMemoryFileContent (String path) {
		return inMemoryFiles.get (path);
	}
	
	private Object[] resolveResourceFiles (Object[] resources)
	{
		// Reloading first makes the lookup see pending virtual edits.
		reloadResources ();
		
		ArrayList<String> result = new ArrayList<String> ();
		for (Object o: resources) {
			// Each entry is a map with "type", "name" and "qualifiers"; results keep the input
			// order, one path per entry.
			Map<String, Object> ri = (Map<String, Object>) o;
			ResourceType rtype = ResourceType.getEnum ((String)ri.get("type"));
			String name = (String) ri.get("name");
			FolderConfiguration conf = buildFolderConfiguration ((Map<String, Object>)ri.get("qualifiers"));
			
			MultiResourceFile file = findFileForResource (conf, rtype, name);
			if (file != null)
				result.add (file.getFile().getOsLocation());
			else {
				// With no existing source file, the answer is the overlay path the value would be
				// written to, built by the same rule as rebuildInMemoryFiles.
				ResourceFolderType currentFolderType = FolderTypeRelationship.getRelatedFolders(rtype).get(0);
				File f = new File (resourcesPath, conf.getFolderName(currentFolderType));
				
				String type = rtype.getName();
				String fileName = Character.toUpperCase(type.charAt(0)) + type.substring(1) + "s.xml";
				f = new File (f, fileName);
				result.add (f.getAbsolutePath ());
			}
		}
		
		return result.toArray ();
	}
	
	/**
	 * Returns the source file of the first item with this name whose configuration equals fconf
	 * exactly, not a best match; null when none does.
	 */
	MultiResourceFile findFileForResource (FolderConfiguration fconf, ResourceType rtype, String name)
	{
		for (ResourceItem item : projectResources.getResourceItemsOfType (rtype)) {
			if (item.getName().equals (name)) {
				for (ResourceFile file: item.getSourceFileList()) {
					if (file.getConfiguration ().equals (fconf))
						return (MultiResourceFile) file;
				}
			}
		}
		return null;
	}
	
	FolderConfiguration findResourceValueSource (ResourceValue vres)
	{
		for (ResourceItem item : projectResources.getResourceItemsOfType (vres.getResourceType())) {
			if (item.getName().equals (vres.getName())) {
				for (ResourceFile file: item.getSourceFileList()) {
					MultiResourceFile mc = (MultiResourceFile) file;
					ResourceValue rv = mc.getValue(vres.getResourceType(), vres.getName());
					// Identity comparison: only the exact ResourceValue instance held by a file
					// matches, not an equal copy.
					if (vres == rv)
						return mc.getConfiguration();
				}
			}
		}
		return null;
	}

	/**
	 * A null map, or one with no recognised keys, gives an empty configuration.
	 */
	FolderConfiguration buildFolderConfiguration (Map<String, Object> qualifiers)
	{
		FolderConfiguration defaultConfig = new FolderConfiguration();
		defaultConfig.createDefault ();
		
		FolderConfiguration folderConfig = new FolderConfiguration();
		if (qualifiers != null) {
			// The default configuration supplies one instance of each qualifier kind; its class
			// simple name is looked up in the map, and checkAndSet writes the parsed value into
			// folderConfig. Keys that match no qualifier class are ignored.
			for (ResourceQualifier q: defaultConfig.getQualifiers ()) {
				String val = (String) qualifiers.get (q.getClass().getSimpleName());
				if (val != null)
					q.checkAndSet (val, folderConfig);
			}
		}
		return folderConfig;
	}

	String createSession (String xml, Map<String, Object> parameters)
		throws DesignerException
	{
		// Reloads first so the new session renders against current resources, including virtual
		// ones.
		reloadResources ();
		
		String id = AndroidDesignerHost.NewId ("Session");
		DesignerSession session = new DesignerSession (id, this);
		session.initialize (parameters);
		sessions.add (session);
		return id;
	}
	
	public synchronized void removeSession (DesignerSession session)
	{
		if (sessions != null)
			sessions.remove (session);
	}
	
	/**
	 * Only updates the fields; it does not mark resources for reload.
	 */
	private void setApplicationInfo (String appName, String appIcon)
	{
		this.appName = appName;
		this.appIcon = appIcon;
	}
	
	public String getAppName ()
	{
		return appName;
	}
	
	public String getAppIcon ()
	{
		return appIcon;
	}

	@Override
	public BinaryMessage processMessage (BinaryMessage message) throws Exception
	{
		// CreateSession and ResolveResourceFiles return a filled response; every other name,
		// including unknown ones, gets an empty response.
		if (message.getName().equals ("CreateSession")) {
			String xml = (String) message.getArgument ("LayoutXml");
			Map<String, Object> pars = (Map<String, Object>) message.getArgument ("Parameters");
			BinaryMessage resp = message.createResponse ();
			String sessId = createSession (xml, pars);
			resp.addArgument ("SessionId", sessId);
			return resp;
		}
		else if (message.getName().equals ("Unload")) {
			unload ();
		}
		else if (message.getName().equals ("ReloadResources")) {
			reloadResources ();
		}
		else if (message.getName().equals ("SetVirtualResource")) {
			String xml = (String) message.getArgument ("Value");
			String resId = (String) message.getArgument ("Id");
			// A null Value means the virtual resource with this id is removed.
			if (xml != null) {
				Map<String, Object> quals = (Map<String, Object>) message.getArgument ("Qualifiers");
				ResourceType rtype = ResourceType.getEnum ((String) message.getArgument("ResourceType"));
				String name = (String) message.getArgument ("Name");
				setVirtualResource (resId, quals, rtype, name, xml);
			}
			else
				resetVirtualResource (resId);
		}
		else if (message.getName().equals ("SetVirtualResources")) {
			// Entries are applied in order, so a later entry with the same Id replaces an earlier
			// one.
			Object[] reses = (Object[]) message.getArgument ("Resources");
			for (Object o: reses) {
				Map<String, Object> res = (Map<String, Object>) o;
				String xml = (String) res.get("Value");
				String resId = (String) res.get ("Id");
				if (xml != null) {
					Map<String, Object> quals = (Map<String, Object>) res.get ("Qualifiers");
					ResourceType rtype = ResourceType.getEnum ((String) res.get("ResourceType"));
					String name = (String) res.get ("Name");
					setVirtualResource (resId, quals, rtype, name, xml);
				}
				else
					resetVirtualResource (resId);
			}
		}
		else if (message.getName().equals ("ResolveResourceFiles")) {
			Object[] files = resolveResourceFiles ((Object[]) message.getArgument ("Resources"));
			BinaryMessage resp = message.createResponse ();
			resp.addArgument ("Files", files);
			return resp;
		}
		else if (message.getName().equals ("SetApplicationInfo")) {
			setApplicationInfo ((String)message.getArgument("Name"), (String)message.getArgument("Icon"));
		}
		else if (message.getName().equals ("NotifyPathChange")) {
			// Change and IsFolder are unboxed from the message arguments.
			notifyPathChange ((String)message.getArgument("Path"), (Integer)message.getArgument("Change"), (Boolean)message.getArgument("IsFolder"));
		}
		
		return message.createResponse ();
	}

	public String getTarget ()
	{
		return id;
	}

	//--------------- IProject implementation

	public synchronized ProjectResources getProjectResources ()
	{
		// Any pending edits are applied before the resources are returned.
		reloadResources ();
		return projectResources;
	}

	public IProject[] getFullLibraryProjects ()
	{
		// Reports no library projects.
		return new IProject [0];
	}
	
	public IAbstractFolder getResourcesFolder ()
	{
		return new IFolderWrapper (new AdtFolder (this, new File (resourcesPath)));
	}

	public AdapterBinding getAdapterBinding (ResourceReference arg0, Object arg1,
			Object arg2)
	{
		System.out.println ("TODO: getAdapterBinding");
		return null;
	}

	public Object getAdapterItemValue (ResourceReference arg0, Object arg1,
			ResourceReference arg2, int arg3, int arg4, int arg5, int arg6,
			ResourceReference arg7, IProjectCallback.ViewAttribute arg8, Object arg9)
	{
		System.out.println ("TODO: getAdapterItemValue");
		return null;
	}

	public String getNamespace ()
	{
		return null;
	}

	public ILayoutPullParser getParser (String arg0)
	{
		System.out.println ("TODO: getParser1");
		return null;
	}

	public ILayoutPullParser getParser (ResourceValue arg0)
	{
		System.out.println ("TODO: getParser2");
		return null;
	}

	/**
	 * Names that ProjectResources does not know get a generated id, registered in the maps from
	 * setCompiledResources. For example, the first unknown name gets ++1000 = 1001 and the next
	 * gets 1002.
	 */
	public synchronized Integer getResourceId (ResourceType type, String name)
	{
		if (projectResources != null) {
			Integer i = projectResources.getResourceId (type, name);
			if (i != null)
				return i;
			
			registerCompiledResource (type, name, ++resourceIdCount);
			return resourceIdCount;
		}
		return null;
	}

	/**
	 * Never reset, so ids generated after a reload do not reuse earlier numbers.
	 */
	int resourceIdCount = 1000;
	
	/**
	 * Records the id in both directions: type and name to id in resourceValueMap, and id to the
	 * pair in resIdValueToNameMap.
	 */
	private void registerCompiledResource (ResourceType resType, String name, int id)
	{
		Map<String, Integer> map = resourceValueMap.get (resType);
		if (map == null) {
			map = new HashMap<String, Integer>();
			resourceValueMap.put (resType, map);
		}
		map.put (name, id);
		
		resIdValueToNameMap.put (id, Pair.of (resType, name));
	}
	
	public Object loadView (String arg0, Class[] arg1, Object[] arg2)
			throws ClassNotFoundException, Exception
	{
		System.out.println ("TODO: loadView");
		return null;
	}

	public synchronized Pair<ResourceType, String> resolveResourceId (int id)
	{
		if (projectResources != null)
			return projectResources.resolveResourceId (id);
		return null;
	}

	/**
	 * Resolves an array of ids as a styleable through ProjectResources.
	 */
	public synchronized String resolveResourceId (int[] ids)
	{
		if (projectResources != null)
			return projectResources.resolveStyleable (ids);
		return null;
	}

	public Object getName ()
	{
		return null;
	}

	public boolean hasNature (String id) throws CoreException
	{
		// Reports every nature as present.
		return true;
	}

	public boolean isOpen ()
	{
		return true;
	}

	public void setPersistentProperty (QualifiedName arg0, String arg1)
			throws CoreException
	{
	}
	
	public IFolder getFolder (String name)
	{
		// Only the name "res" resolves, to the resources folder; any other name gives null.
		if (name.equals ("res"))
			return new AdtFolder (this, new File (resourcesPath));
		else
			return null;
	}
}
