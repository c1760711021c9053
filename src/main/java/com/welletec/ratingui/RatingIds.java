/*
 * Id constants for a star rating layout and a rating bar view.
 */
package com.welletec.ratingui;

public final class RatingIds {

    public static final class LayoutIds {
        public static final int star_rating_layout = 2130968623;
    }

    public static final class ViewIds {
        public static final int ratingBar = 2131624071;
    }
}
