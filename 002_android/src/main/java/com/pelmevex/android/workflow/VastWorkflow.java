package com.pelmevex.android.workflow;

import com.pelmevex.android.manifest.Template;
import com.pelmevex.android.service.impl.Fetcher;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a VAST ad: the document comes from the ad source's payload (mediation) or from its ad
 * call URI; its media file, duration, impressions, tracking events and click trackers go onto
 * the VastAdState. The page is the template of the ad source that served the ad, downloaded with
 * its assets and the media file; the ad is ready once all of them are local. A document without a
 * media file, a source without a template, or a failed download fails the load.
 */
public class VastWorkflow extends WorkflowBase {
	public static final String TYPE = "vast";
	private MediationFailed mediationFailed;

	public VastWorkflow() {
		super(TYPE);
	}

	public void setMediationFailed(MediationFailed mediationFailed) {
		this.mediationFailed = mediationFailed;
	}

	@Override
	public AdState process(AdState state, PelmeVexRuntime rt) throws Exception {
		VastAdState vastState = (VastAdState) state;
		VastAdSource source = vastState.getVastAdSource();
		InputStream payload = source == null ? null : source.getPayload();
		String xml;
		if (payload != null) {
			xml = new String(com.pelmevex.android.service.mdos.local.Utils.toByteArray(payload), "UTF-8");
		} else if (state.getHtml() != null && state.getHtml().contains("<VAST")) {
			xml = state.getHtml();
		} else {
			xml = source == null ? null : Fetcher.get(source.getAdCallUri(), source.getAdCallHeaders());
		}
		if (xml == null || !parse(xml, vastState) || vastState.getMediaFile() == null) {
			return failed(state, rt);
		}
		// A "vast" answer of the default provider has no source of its own: the manifest's
		// ad_source served it.
		Manifest manifest = rt.getManifestManager().getManifest();
		AdSource served = source != null ? source : manifest.getAdSource();
		Template template = served == null || served.getTemplateId() == null ? null : manifest.getTemplate(served.getTemplateId());
		if (template == null) {
			Loggy.workflow("no template for the VAST ad's source");
			return failed(state, rt);
		}
		fetchAssets(vastState, rt, template);
		return state;
	}

	private AdState failed(AdState state, PelmeVexRuntime rt) {
		if (mediationFailed != null) {
			mediationFailed.MediationHasFailed();
			return state;
		}
		return workflowFailed(state, rt);
	}

	/**
	 * Downloads the template page, its assets and the media file, then fills the page.
	 */
	private void fetchAssets(final VastAdState state, final PelmeVexRuntime rt, Template template) throws MalformedURLException {
		StorageManager storage = rt.getStorageManager();
		String baseDir = storage.baseDir();
		final File page = new File(baseDir, Manifest.createIdFromURL(template.getTemplateUri()));
		Continuation success = new Continuation() {
			public void proceed() {
				enrichHtml(state, rt, page);
			}
		};
		Continuation failure = new Continuation() {
			public void proceed() {
				failed(state, rt);
			}
		};
		DownloadSet items = new DownloadSet(success, failure);
		items.add(new DownloadItem(template.getTemplateUri(), page.getAbsolutePath(), 0));
		for (String url : template.getAssets()) {
			File f = new File(baseDir, Manifest.createIdFromURL(url));
			state.addStaticAssetSubstitution(url, f.getAbsolutePath());
			items.add(new DownloadItem(url, f.getAbsolutePath(), 0));
		}
		File video = new File(baseDir, Manifest.createIdFromURL(state.getMediaFile()));
		state.setVideoFile(video);
		items.add(new DownloadItem(state.getMediaFile(), video.getAbsolutePath(), 0));
		storage.fetch(items);
	}

	/**
	 * The template page with its asset URLs pointed at the local files, the local video and its
	 * duration filled in as PelmeVexWorkflow.fetchVAST fills them, and the script injected.
	 */
	private void enrichHtml(VastAdState state, PelmeVexRuntime rt, File page) {
		try {
			String replaced = Utils.convertStreamToString(new FileInputStream(page));
			for (Map.Entry<String, String> asset : state.getStaticAssetSubstitution().entrySet()) {
				replaced = replaced.replace(asset.getKey(), asset.getValue());
			}
			replaced = replaced.replaceAll(PelmeVexWorkflow.VIDEO_MP4, "Config.video.mp4 = \"" + state.getVideoFile().getAbsolutePath() + "\";");
			if (state.getDuration() != null) {
				replaced = replaced.replaceAll(PelmeVexWorkflow.VIDEO_DURATION, "Config.video.duration = \"" + state.getDuration() + "\";");
			}
			replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->", ScriptManager.getInstance().emit(false));
			state.setReplacedHtml(replaced);
			workflowSucceeded(state, rt);
		} catch (Exception e) {
			Loggy.workflow("unable to read VAST template: " + e);
			failed(state, rt);
		}
	}

	/**
	 * Fetches and reads the VAST document at url into the given state.
	 */
	public VastAdState getVASTinfo(String url, AdState state, PelmeVexRuntime rt) throws Exception {
		VastAdState vastState = (VastAdState) state;
		String xml = Fetcher.get(url, null);
		if (xml != null) {
			parse(xml, vastState);
		}
		return vastState;
	}

	static boolean parse(String xml, VastAdState state) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			state.setXML(xml);
			String media = firstText(doc, "MediaFile");
			if (media != null) {
				state.setMediaFile(media);
			}
			String duration = firstText(doc, "Duration");
			if (duration != null) {
				state.setDuration(duration);
			}
			NodeList impressions = doc.getElementsByTagName("Impression");
			for (int i = 0; i < impressions.getLength(); i++) {
				state.addImpression(impressions.item(i).getTextContent().trim());
			}
			NodeList tracking = doc.getElementsByTagName("Tracking");
			for (int i = 0; i < tracking.getLength(); i++) {
				Element e = (Element) tracking.item(i);
				state.addTrackingEvent(e.getAttribute("event"), e.getTextContent().trim());
			}
			NodeList clicks = doc.getElementsByTagName("ClickTracking");
			for (int i = 0; i < clicks.getLength(); i++) {
				state.addClickTracking(clicks.item(i).getTextContent().trim());
			}
			return true;
		} catch (Exception e) {
			Loggy.workflow("unable to read VAST document: " + e);
			return false;
		}
	}

	private static String firstText(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
