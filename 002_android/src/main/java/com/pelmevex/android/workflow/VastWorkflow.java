package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Fetcher;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.VastAdSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a VAST ad: the document comes from the ad source's payload (mediation) or from its ad
 * call URI; its media file, duration, impressions, tracking events and click trackers go onto
 * the VastAdState. A document without a media file fails the load.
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
			if (mediationFailed != null) {
				mediationFailed.MediationHasFailed();
				return state;
			}
			return workflowFailed(state, rt);
		}
		return workflowSucceeded(state, rt);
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
