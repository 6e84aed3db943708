/*
 * Unit checks that need no ad server: how the two query builders encode their items, which
 * AdSource class each manifest source_type yields, which workflow WorkflowRegistry gives for each
 * type, and how a mediation source builds its URL.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.service.manifest.AdSourceFactory;
import com.pelmevex.android.service.manifest.DfpAdSource;
import com.pelmevex.android.service.manifest.MappedAdSource;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.workflow.DfpEncodeQuery;
import com.pelmevex.android.workflow.PelmeVexWorkflow;
import com.pelmevex.android.workflow.PretioWorkflow;
import com.pelmevex.android.workflow.UrlEncodeQuery;
import com.pelmevex.android.workflow.VastWorkflow;
import com.pelmevex.android.workflow.WorkflowRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the jobs rest on: queries, ad source and workflow choice.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void queriesMapAndJoinTheirItems() {
        DfpEncodeQuery dfp = new DfpEncodeQuery();
        dfp.setItem("os", "Android 15/Beta");
        // '=' and ';' are dropped from the value, since they separate the items in the result:
        // a=b;c becomes abc.
        dfp.setItem("conn", "a=b;c");
        // Setting os again replaces its value but keeps its first place, so os still comes before
        // conn.
        dfp.setItem("os", "X");
        // Items are joined as key=value with ';' between them, and values are lowercased, so X
        // gives x.
        assertEquals("os=x;conn=abc", dfp.toString());

        UrlEncodeQuery url = new UrlEncodeQuery();
        url.setUrl("http://127.0.0.1/offer");
        // A space becomes '+' and '&' becomes %26. The number 320 is written as it is. Items
        // follow the URL after '?' and are joined with '&'.
        url.setItem("event_name", "level 3 & more");
        url.setItem("width", 320);
        assertEquals("http://127.0.0.1/offer?event_name=level+3+%26+more&width=320", url.toString());
    }

    @Test
    public void adSourceAndWorkflowFollowTheirType() throws Exception {
        AdSourceFactory sources = AdSourceFactory.getInstance();
        // The source_type picks the class, and each class reads its own URL field: ad_server_url
        // for doubleclick, ad_call_uri for vast.
        DfpAdSource dfp = (DfpAdSource) sources.create(new JSONObject("{\"source_type\":\"doubleclick\",\"ad_server_url\":\"http://a/ad\"}"));
        assertEquals("http://a/ad", dfp.getAdServerUrl());
        VastAdSource vast = (VastAdSource) sources.create(new JSONObject("{\"source_type\":\"vast\",\"ad_call_uri\":\"http://a/v\"}"));
        assertEquals("http://a/v", vast.getAdCallUri());
        assertTrue(sources.create(new JSONObject("{\"source_type\":\"mapped\",\"zone_map\":{\"z\":\"http://a/z\"}}")) instanceof MappedAdSource);
        // An unknown source_type gives null rather than an exception.
        assertNull(sources.create(new JSONObject("{\"source_type\":\"carrier-pigeon\"}")));

        WorkflowRegistry workflows = WorkflowRegistry.getInstance();
        assertTrue(workflows.retrieve("pelmevex") instanceof PelmeVexWorkflow);
        assertTrue(workflows.retrieve("vast") instanceof VastWorkflow);
        // mediation has no workflow of its own and goes through VastWorkflow. default has none at
        // all, so it gives null.
        assertTrue(workflows.retrieve("mediation") instanceof VastWorkflow);
        assertTrue(workflows.retrieve("pretio") instanceof PretioWorkflow);
        assertNull(workflows.retrieve("default"));
    }

    @Test
    public void mediationCallIsBuiltWhenTheManifestGivesNoArgs() throws Exception {
        // The manifest gives only the call method and URI, with no arguments. The URL must come
        // out as given, trailing '?' included.
        JSONObject get = new JSONObject("{\"call_method\":\"GET\",\"ad_call_uri\":\"http://a/m?\"}");
        MediationSource mediation = new MediationSource();
        mediation.read(get);
        assertEquals("http://a/m?", mediation.getURL());
        // The same JSON read by the MediationSource in the manifest package must give the same
        // URL.
        com.pelmevex.android.manifest.MediationSource other = new com.pelmevex.android.manifest.MediationSource();
        other.read(get);
        assertEquals("http://a/m?", other.getURL());
    }
}
