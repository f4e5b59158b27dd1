package com.jalriza.compatibility;

import android.content.Context;

import com.jalriza.FieldOneApplication;
import com.jalriza.R;
import com.jalriza.serverdata.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompatibilityManager {

	private Context context;
	private List<String> featureList;
	private ServerVersion currentVersion;

	private static CompatibilityManager instance;

	public CompatibilityManager(Context context, String versionName,
			int compatibilityFileResource) {
		super();
		this.context = context;
		init(versionName, compatibilityFileResource);
	}

	/**
	 * Collects the features of every version element whose name is at or below the current
	 * version. With current 2.1, features under 1.0, 2.0 and 2.1 are all kept and 2.2 is skipped.
	 * A version or feature element without a name attribute throws.
	 */
	private void init(String versionName, int compatibilityFileResource) {
		featureList = new ArrayList<String>();
		currentVersion = new ServerVersion(versionName);
		try {
			InputStream xmlSource = context.getResources().openRawResource(
					compatibilityFileResource);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document doc = dbf.newDocumentBuilder().parse(xmlSource, null);
			NodeList nodeList = doc.getElementsByTagName("version");
			for (int index = 0; index < nodeList.getLength(); index++) {
				Node version = nodeList.item(index);
				Node name = version.getAttributes().getNamedItem("name");
				ServerVersion compareVersion = new ServerVersion(name
						.getNodeValue());

				int result = compareVersion.compareTo(currentVersion);
				if (result <= 0) {
					NodeList featureList = ((Element) version)
							.getElementsByTagName("feature");
					for (int index2 = 0; index2 < featureList.getLength(); index2++) {
						Node feature = featureList.item(index2);
						this.featureList.add(feature
								.getAttributes().getNamedItem("name").getNodeValue());
					}
				}
			}
			xmlSource.close();
		} catch (Exception e) {
			// Any failure is swallowed. Features added before it remain, and later ones are
			// reported absent.
			e.printStackTrace();
		}
	}

	private boolean checkFeature(String feature) {
		return featureList.contains(feature);
	}

	/**
	 * Lazily built from the last used server version and the bundled compatibility file. It is
	 * reused until initManager is called again.
	 */
	private static CompatibilityManager getInstance() {
		if (instance == null) {
			// will be initialized with last used version and resource id
			initManager(FieldOneApplication.getContext(), Config
					.getLastUsedVersion(), R.raw.server_versions);

		}
		return instance;
	}

	/**
	 * Tests if asked feature is present in current API version.
	 * 
	 * @param feature
	 *            look static constants from ServerFeature class
	 * @return true if feature is present false if not
	 */
	public static boolean isFeaturePresent(String feature) {
		return getInstance().checkFeature(feature);
	}

	/**
	 * Initializes Compatibility manager with version and compatibility file
	 * resource.
	 * 
	 * 
	 * @param context
	 * @param currentVersionName
	 *            current (last used) version name
	 * @param compatibilityFileResource
	 *            resource where is stored compatibility file (XML)
	 */
	public static void initManager(Context context, String currentVersionName,
			int compatibilityFileResource) {
		initManager(context, currentVersionName, compatibilityFileResource,
				true);
	}

	/**
	 * Initializes Compatibility manager with version and compatibility file
	 * resource.
	 * 
	 * 
	 * @param context
	 * @param currentVersionName
	 *            current (last used) version name
	 * @param compatibilityFileResource
	 *            resource where is stored compatibility file (XML)
	 * @param force
	 *            force manager to initialize
	 */
	public static void initManager(Context context, String currentVersionName,
			int compatibilityFileResource, boolean force) {
		// Equivalent to force or no instance yet. Without force, an existing manager is kept.
		if ((!force && instance == null) || force) {
			instance = new CompatibilityManager(context, currentVersionName,
					compatibilityFileResource);
		}
	}

}
