/*
 * Declares a string-rewriting contract. Implementations take source-to-target replacements and
 * whole-string operations and apply them through replace(). MapOperation supplies the operations:
 * case conversion uses the given locale, and trimming ignores it. KeyValue is an immutable pair
 * holder.
 */
package com.pelmevex.android.workflow;

import java.util.Locale;

public interface CharacterMapper {
	
	enum MapOperation {
		ToLower {
			@Override
			public String invoke(String input, Locale locale) {
				return input.toLowerCase(locale);
			}
		},
		ToUpper {
			@Override
			public String invoke(String input, Locale locale) {
				return input.toUpperCase(locale);
			}
		},
		Trim {
			@Override
			public String invoke(String input, Locale locale) {
				return input.trim();
			}
		};

		public abstract String invoke(String input, Locale locale);	
	}
	
	public class KeyValue {
		
		public final String key;
		public final String value;
		
		public KeyValue(String key, String value) {
			
			this.key = key;
			this.value = value;
			
		}
		
	}

	public String replace(String input);
	public void add(String source, String target);
	public void add(MapOperation operation);
	
}
