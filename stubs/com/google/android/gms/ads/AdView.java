/*
 * Stand-in for Google's banner ad view, which no registry here serves; ad services are not
 * rebuilt. A loaded banner is a plain grey placeholder that says "Advertisement".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Ignores the request; the real view fetches ads.
     */
    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setText("Advertisement");
    }

    public void pause() {
        // a placeholder banner has nothing to pause
    }

    public void resume() {
        // a placeholder banner has nothing to resume
    }

    public void destroy() {
        setText(null);
    }
}
