// Stand-in for Google's legacy AdMob SDK (com.google.ads), which no registry serves:
// the banner is a plain strip with the word "Ad".
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Shows "Ad"; the SDK loads real banners.
		setText("Ad");
	}
}
