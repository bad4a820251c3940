/*
 * Shows the game as a myCanvas that fills a FrameLayout, with an AdView banner laid over its top.
 * goTo59Pixels opens a market search through an ACTION_VIEW intent.
 */
package org.obsanex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.admob.android.ads.AdView;

public class Words extends Activity {
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		// The canvas must stay the layout's first child, because GameTest.start reaches it as
		// child 0 of the content view's child 0.
		layout.addView(new myCanvas(this));
		// the banner lies over the top 50 px, the band the game's screens leave free
		adView = new AdView(this);
		layout.addView(adView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 50, Gravity.TOP));
		setContentView(layout);
	}

	public void goTo59Pixels(){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"59 Pixels\"")));
	}
}
