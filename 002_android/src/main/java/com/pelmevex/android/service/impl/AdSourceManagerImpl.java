/*
 * Maps ad source type strings to provider objects and routes lookups, ad requests and URL requests
 * to the matching one. One shared instance is built lazily with three providers registered under
 * fixed keys. An unknown type is logged and yields null, so callers must handle a null provider or
 * result. The default provider stays null until setAdSourceProperties succeeds for a known type.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AdSourceManagerImpl implements AdSourceManager {

	final ConcurrentMap<String, AdSourceProvider> providers = new ConcurrentHashMap<String, AdSourceProvider>();
    AdSourceProvider defaultProvider;
    
    /**
     * The context is accepted but not stored; the provider map is filled once here and nothing in
     * this class adds or removes entries later.
     */
    private AdSourceManagerImpl(Context context) {
    	providers.put("doubleclick", new DoubleClickAdProvider());
    	providers.put("vast", new VastAdProvider());
    	providers.put("mapped", new MappedAdProvider());
    }
    
	@Override
	public AdSourceProvider getDefaultProvider() {
		return defaultProvider;
	}

	/**
	 * Two-step lookup: creative id to creative in the given manifest, then that creative's source
	 * type to a provider; null when either step finds nothing.
	 */
	@Override
	public AdSourceProvider getAdProviderByCreativeId(Long creativeId, Manifest m) {
		Creative c = m.getCreative(creativeId);
		if (c == null) {
			Loggy.adsource("unable to find creative for id " + creativeId + " - ad source not found");
			return null;
		}
		
		String sourceType = c.getSourceType();
		AdSourceProvider adSourceProvider = providers.get(sourceType);
		if (adSourceProvider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + sourceType + " - ad provider not found");
		}
		
		return adSourceProvider;
		
	}

	@Override
	public AdSourceProvider getAdProviderBySourceType(String adSourceType) {
		
		return providers.get(adSourceType);
		
	}

	//TODO - the context that is passed in here is probably unnecessary
	static AdSourceManager singleton=null;
	/**
	 * Synchronized lazy creation; only the first caller's context reaches the constructor and
	 * later contexts are ignored.
	 */
	public static synchronized AdSourceManager getInstance(Context context){
		if(singleton==null) singleton=new AdSourceManagerImpl(context);
		return singleton;
	}

	@Override
	public String getAd(String adSourceType, String zoneId, String countryCode) {
		
		AdSourceProvider provider = providers.get(adSourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + adSourceType);
			return null;
		}
		
		return provider.getAd(zoneId, countryCode);
		
	}

	/**
	 * Each successful call makes that provider the default, so the most recent known source type
	 * wins; an unknown type leaves the default unchanged.
	 */
	@Override
	public void setAdSourceProperties(AdSource props) {
		AdSourceProvider adSourceProvider = providers.get(props.getSourceType());
		if (adSourceProvider == null) {
			Loggy.adsource("unable to register ad_source properties for source_type " + props.getSourceType());
			return;			
		}
		
		defaultProvider = adSourceProvider;
		adSourceProvider.setAdSourceProperties(props);
		Loggy.adprovider("set adsource properties - " +props);
	}

	@Override
	public String getUrlForAdSource(String adSourceType, String zoneId,String countryCode) {
		AdSourceProvider provider = providers.get(adSourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + adSourceType);
			return null;
		}
		
		return provider.getUrl(zoneId, countryCode);
	}

}
