/*
 * Holds named values and renders them, after an optional base URL, as delimited key/value text
 * such as a query string. Values arrive through setItem, setItems or parseItems. Each passes
 * through the CharacterMapper and is stored in items, URL-encoded unless told otherwise, while
 * renderOrder records each name at its first insertion. toString joins url, queryDelimiter and the
 * pairs in renderOrder order, and toURL and toURI build on that string. When url contains
 * smartclip, rendering first reorders renderOrder in place, so that order persists for later
 * calls.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.workflow.CharacterMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EncodedKeyValues {

    /**
     * Maps each name to its stored form, already mapped and possibly encoded; renderOrder lists
     * the same names in output order.
     */
    protected Map<String, String> items = new HashMap<String, String>();

    ArrayList<String> fieldReplaceChars = new ArrayList<String>();

    ArrayList<String> renderOrder = new ArrayList<String>();
    protected String url;

    protected final String fieldDelimiter; // field delimiter, used for parsing and rendering

    protected final String valueDelimiter; // key value delimiter, used for parsing and rendering

    /**
     * Written between url and the first pair, only when a url is set and at least one item exists.
     */
    final String queryDelimiter;

    protected final CharacterMapper mapper; // for character remapping and encoding

    protected EncodedKeyValues(String queryDelimiter, String fieldDelimiter, String valueDelimiter, CharacterMapper mapper) {
        this.queryDelimiter = queryDelimiter;
        this.fieldDelimiter = fieldDelimiter;
        this.valueDelimiter = valueDelimiter;
        this.mapper = mapper;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setItem(String name, long value) {
        setItem(name, String.valueOf(value), true);
    }

    public void setItem(String name, long value, boolean encode) {
        setItem(name, String.valueOf(value), encode);
    }

    public void setItem(String name, String value) {
        setItem(name, value, true);
    }

    public void setItem(String name, String value, boolean encode) {
        try {
            value = mapper.replace(value);
            // A name joins renderOrder only the first time, so overwriting a value keeps its
            // original position.
            if (!items.containsKey(name)) {
                renderOrder.add(name);
            }
            // URLEncoder writes spaces as +. Any exception from mapping or encoding is swallowed,
            // and the value is then not stored.
            items.put(name, encode ? URLEncoder.encode(value, "UTF-8") : value);
        } catch (Exception ue) {
        }
    }

    public void setItems(Map<String, String> mapItems) {
        setItems(mapItems, true);
    }

    public void setItems(Map<String, String> mapItems, boolean encode) {
        if (mapItems == null) {
            return;
        }

        for (Map.Entry<String, String> entry : mapItems.entrySet()) {
            setItem(entry.getKey(), entry.getValue(), encode);
        }
    }

    public void parseItems(String encodedItems) {
        if (encodedItems == null) {
            return;
        }

        // split treats both delimiters as regular expressions. A pair without a value part is
        // skipped, and with value delimiter = the pair a=b=c stores only b.
        String[] list = encodedItems.split(fieldDelimiter);

        for (String pair : list) {
            String[] kvp = pair.split(valueDelimiter);
            if (kvp.length >= 2) {
                // Parsed values are encoded already and are kept as they are.
                setItem(kvp[0], kvp[1], false);
            }
        }
    }

    public String getItem(String name) {
        return items.get(name);
    }

    public URL toURL() throws MalformedURLException {
        return new URL(this.toString());
    }

    public URI toURI() throws URISyntaxException {
        return new URI(this.toString());
    }

    public String toString()
    {
        if (url != null) {
            if (url.indexOf("smartclip") >= 0) { // if url for smartclip sort
                // The sort rewrites renderOrder itself, so names set afterwards are appended after
                // the sorted ones.
                Collections.sort(renderOrder, smartClipComparer);
            }
        }
        StringBuffer out = new StringBuffer();

        if (url != null) {

            out.append(url);
            if (renderOrder.size() > 0) {
                out.append(queryDelimiter);
            }
        }


        // For example url u, delimiters ?, & and =, and items a=1 then b=2 render u?a=1&b=2. With
        // no url and no items the result is empty.
        if (renderOrder.size() > 0) {
            for (int i = 0; i < renderOrder.size() - 1; i++) {
                String name = renderOrder.get(i);
                out.append(name);
                out.append(valueDelimiter);
                out.append(items.get(name));
                out.append(fieldDelimiter);
            }

            // add the last item with no field delimiter at end
            String name = renderOrder.get(renderOrder.size() - 1);
            out.append(name);
            out.append(valueDelimiter);
            out.append(items.get(name));

        }

        return out.toString();
    }

    private static final Comparator<String> smartClipComparer = new SmartClipComparer();

    /**
     * Puts t, p, pl, sz and rnd first, in that order; all other names follow in String.compareTo
     * order.
     */
    static class SmartClipComparer implements Comparator<String> {

        public int compare(String s1, String s2) {
            final String[] list = { "t", "p", "pl", "sz", "rnd" };

            for (int i = 0; i < list.length; i++) {
                String v = list[i];

                if (s1.equals(v)) {
                    return -1;
                }

                if (s1.equals(v) && s2.equals(v)) {
                    return 0;
                }

                if (s2.equals(v)) {
                    return 1;
                }
            }

            return s1.compareTo(s2);
        }

    }
}
