package com.pelmevex.android.workflow;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Used to replace all occurrences of key value pairs. The replacing happens using the locale specified in CTOR.
 */
public class GenericLocaleReplaceCharacterMapper implements CharacterMapper {
    final Locale locale;

    final ArrayList<KeyValue> replaceChars = new ArrayList<KeyValue>();
    final ArrayList<MapOperation> operations = new ArrayList<MapOperation>();

    /**
     * CTOR
     * @param locale - Locale to use to format the values
     */
    public GenericLocaleReplaceCharacterMapper(Locale locale)
    {
        this.locale = locale;
    }

    public void add(String key, String value)
    {
        replaceChars.add(new KeyValue(key, value));
    }

    public void add(MapOperation mapOperation)
    {
        operations.add(mapOperation);
    }

    public String replace(final String expr)
    {
        String eventExpr = expr;
        // first handle our direct KV pairs
        for (KeyValue kv : replaceChars)
        {
            // Pairs are applied in insertion order, each to the output of the one before, so a
            // later key can also match text that an earlier value put in.
            eventExpr = eventExpr.replace(kv.key, kv.value);
        }

        for (MapOperation op : operations)
        {
            // Operations run only after every pair has been applied, in the order they were added,
            // and each gets the stored locale.
            eventExpr = op.invoke(eventExpr, locale);
        }
        return eventExpr;
    }
}
