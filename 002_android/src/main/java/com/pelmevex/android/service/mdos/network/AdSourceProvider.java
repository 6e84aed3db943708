package com.pelmevex.android.service.mdos.network;

/**
 * T is the type of object accepted by setAdSourceProperties. AdSourceManager returns raw
 * providers, so the compiler does not check T at those call sites.
 */
public interface AdSourceProvider<T> {

    /**
     * do a synchronous get on the given endpoints make sure the method does not
     * return until the get is completed
     * @param targets this maps given targets in a form suitable to construct the URL
     * @param asset URI of asset request string
     * @return String with the ad or null of there is no ad retrieved
     */
    public String getAd(final String targets, final String asset);

    /**
     * @param targets this maps given targets in a form suitable to construct the URL
     * @param asset URI of asset request string
     * @return String with the URL
     */
    public String getUrl(final String targets, final String asset);

    /**
     *
     * @param targets this maps given targets in a form suitable to construct the URL
     * @param asset URI of asset request string
     * @return the logical url for the placement.
     */
    public String getLogicalUrl(final String targets, final String asset);

    public void setAdSourceProperties(T adSource);
    
}
