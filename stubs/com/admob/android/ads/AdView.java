// Stand-in for the ad service's banner view: the ad service is not rebuilt here, so this view
// shows no advert and only takes the place that Words gives the banner.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
