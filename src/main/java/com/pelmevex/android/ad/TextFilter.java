/*
 * Declares a filter built from find-and-replace pairs and case transforms, with the transform enum
 * and the pair type it uses.
 */
package com.pelmevex.android.ad;

import java.util.Locale;

public interface TextFilter {
    public void addReplacement(String find, String replaceWith);
    public void addTransform(CaseTransform transformation);
    public String filter(String text);
    
    public enum CaseTransform {
        ToLower {
            @Override
            public String apply(String text, Locale locale) {
                return text.toLowerCase(locale);
            }
        },
        ToUpper {
            @Override
            public String apply(String text, Locale locale) {
                return text.toUpperCase(locale);
            }
        },
        /**
         * Ignores the locale and strips leading and trailing characters up to the space character.
         */
        Trim {
            @Override
            public String apply(String text, Locale locale) {
                return text.trim();
            }
        };
        
        public abstract String apply(String text, Locale locale);
    }
    
    /**
     * One literal find string and its replacement, both fixed once built.
     */
    public class Replacement {
        public final String find;
        public final String replaceWith;
        
        public Replacement(String find, String replaceWith) {
            this.find = find;
            this.replaceWith = replaceWith;
        }
    }
}
