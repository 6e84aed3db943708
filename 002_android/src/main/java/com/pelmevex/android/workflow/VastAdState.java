/*
 * Holds what is gathered while loading one VAST video ad: the raw XML, media file, duration,
 * downloaded video file, mediation source, ad-call query and a map from static asset names to
 * locations. Impression, tracking-event and click-tracking URLs are appended one at a time through
 * the add methods. The getters return the same live lists, so callers see later additions and can
 * change them. The ad source itself is kept in AdState and is read back here as a VastAdSource.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VastAdState extends AdState {
    @Override
    public Object clone ()
        throws CloneNotSupportedException
    {
        // Delegates entirely to AdState; nothing here copies the fields declared in this class.
        return super.clone();
    }

    /**
     * Built with query separators; getAdCallQuery always returns this same object, and because the
     * field is final it is never replaced.
     */
    private final EncodedKeyValues adCallQuery = new UrlEncodeQuery();
    /**
     * Public and atomic, so any thread may update the asset count without locking; it starts at 0.
     */
    public final AtomicInteger totalAssets = new AtomicInteger(0);
    private String xml = null;
    private String mediaFile = null;
    private String duration = null;
    private File videoFile = null;
    private Map<String, String> staticAssetSubstitution = new HashMap<String, String>();
    private MediationSource mediation = null;

    public VastAdState(AdLoadRequestEvent adLoadRequestEvent) {
        super(adLoadRequestEvent, "vast");
    }
    
    @Override
    public String getReplacedHtml() {
        // replacedHtml is inherited from AdState.
        return replacedHtml;
    }

    public String getXML() {
        return xml;
    }

    public String getMediaFile() {
        return mediaFile;
    }

    public void setXML(String xml_string) {
        xml = xml_string;
    }

    public void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
    }

   
    public EncodedKeyValues getAdCallQuery() {
        return adCallQuery;
    }
    public VastAdSource getVastAdSource() {
	// Throws ClassCastException if the source stored in AdState is not a VastAdSource.
	return (VastAdSource) this.getAdSource();
    }
    public void addStaticAssetSubstitution(String name, String location) {
        // A second put with the same name replaces the earlier location.
        staticAssetSubstitution.put(name, location);
    }

    public Map<String, String> getStaticAssetSubstitution() {
        return staticAssetSubstitution;
    }

    public void setVideoFile(File video) {
        videoFile = video;
    }
    public File getVideoFile() {
        return videoFile;
    }
    public void setDuration(String duration) {
        this.duration = duration;
    }
    public String getDuration() {
        return duration;
    }
    public void mediation(MediationSource mediation) {
        this.mediation = mediation;
    }
    public MediationSource getMediation() {
        return mediation;
    }

    /**
     * These lists keep insertion order and accept duplicates and null URLs.
     */
    private List<ImpressionNode> impressionNodes = new ArrayList<ImpressionNode>();
    private List<TrackingEventNode> trackingEventNodes = new ArrayList<TrackingEventNode>();
    private List<ClickTrackingNode> clickTrackingNodes = new ArrayList<ClickTrackingNode>();
    
    public void addImpression(String Url) {
	impressionNodes.add(new ImpressionNode(Url));
    }

    public List<ImpressionNode> getImpressions() {
        return impressionNodes;
    }  
    
    public void addTrackingEvent(String event, String url) {
	trackingEventNodes.add(new TrackingEventNode(event, url));
    }

    public List<TrackingEventNode> getTrackingEvents() {
        return trackingEventNodes;
    } 

    public void addClickTracking(String Url) {
	clickTrackingNodes.add(new ClickTrackingNode(Url));
    }

    public List<ClickTrackingNode> getClickTracking() {
        return clickTrackingNodes;
    } 
    
    /**
     * The node classes are non-static, so each node holds a reference to its enclosing VastAdState
     * and must be created through one.
     */
    public class ImpressionNode {
	private String impressionUrl;
	
	public ImpressionNode (String Url) {
	    impressionUrl = Url;
	}
	
	public String getUrl() {
	    return impressionUrl;
	}
	
	public void setUrl(String Url) {
	    impressionUrl = Url;
	}
    }
    
    public class TrackingEventNode {
	private String eventType;
	private String eventUrl;
	
	public TrackingEventNode (String type, String Url) {
	    eventType = type;
	    eventUrl = Url;
	}
	
	public String getEventType () {
	    return eventType;
	}
	
	public void setEventType(String type) {
	    eventType = type;
	}

	public String getEventUrl () {
	    return eventUrl;
	}
	
	public void setEventUrl(String url) {
	    eventUrl = url;
	}
    }
    
    public class ClickThroughNode {
	private String clickUrl;
	
	public ClickThroughNode (String Url) {
	    clickUrl = Url;
	}
	
	public String getUrl () {
	    return clickUrl;
	}
	
	public void setUrl (String Url) {
	    clickUrl = Url;
	}
    }
    
    public class ClickTrackingNode {
	private String clickUrl;
	
	public ClickTrackingNode (String Url) {
	    clickUrl = Url;
	}
	
	public String getUrl () {
	    return clickUrl;
	}
	
	public void setUrl (String Url) {
	    clickUrl = Url;
	}
    }
}
