/*
 * Query encoder built on EncodedKeyValues. Its mapper removes "/", "=" and ";" from text and turns
 * spaces into underscores. It also lowercases using Locale.US rules.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.util.Locale;

public class DfpEncodeQuery extends EncodedKeyValues {

	public DfpEncodeQuery() {
		super(";", ";", "=", new GenericLocaleReplaceCharacterMapper(Locale.US));

		mapper.add("/", "");
		mapper.add("=", "");
		mapper.add(";" , "");
		mapper.add(" ", "_");

		mapper.add(CharacterMapper.MapOperation.ToLower);

	}


}
