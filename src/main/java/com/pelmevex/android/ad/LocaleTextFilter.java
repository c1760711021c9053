/*
 * Rewrites text with literal string replacements, then case transforms that use the locale fixed
 * at construction.
 */
package com.pelmevex.android.ad;

import java.util.ArrayList;
import java.util.Locale;

public class LocaleTextFilter implements TextFilter{
	final ArrayList<Replacement> replacements = new ArrayList<Replacement>();
	final ArrayList<CaseTransform> transforms = new ArrayList<CaseTransform>();
	final Locale locale;
	
	public LocaleTextFilter(Locale locale) {
		this.locale = locale;
	}

	@Override
    public void addReplacement(String find, String replaceWith) {
        replacements.add(new Replacement(find, replaceWith));
    }

	@Override
    public void addTransform(CaseTransform transformation) {
        transforms.add(transformation);
    }

	/**
	 * Both lists run in insertion order, replacements first: ParamEncoder turns "A B/C" into
	 * "A_BC", then "a_bc".
	 */
	@Override
    public String filter(String text) {
        for (Replacement r : replacements)
            text = text.replace(r.find, r.replaceWith);
        
        
        for (CaseTransform t : transforms)
            text = t.apply(text, locale);
        
        return text;
    }
	
}
