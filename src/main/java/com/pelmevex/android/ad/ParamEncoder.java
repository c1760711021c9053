package com.pelmevex.android.ad;

import java.util.Locale;

import com.pelmevex.android.service.ads.QueryStringBuilder;

/**
 * Query string builder that strips '/', '=' and ';', replaces spaces with
 * underscores and lowercases the text.
 *
 */
public class ParamEncoder extends QueryStringBuilder {

	/**
	 * Replacements run before the lowercase transform. For example, "A/B=c d" becomes "abc_d".
	 */
	public ParamEncoder() {
		super(";", ";", "=", new LocaleTextFilter(Locale.US));
		
		encoder.addReplacement("/", "");
        encoder.addReplacement("=", "");
        encoder.addReplacement(";", "");
        encoder.addReplacement(" ", "_");
        encoder.addTransform(TextFilter.CaseTransform.ToLower);
	}
	
}
