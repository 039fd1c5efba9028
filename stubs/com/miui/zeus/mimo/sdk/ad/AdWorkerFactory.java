// Stand-in for the Mi ad SDK's worker factory: an ad service, not rebuilt here. Its worker "loads"
// at once (onAdLoaded on the main thread), shows a plain solid-colour view on the parent that
// reports clicks, and takes that view away on recycle.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
	public static IAdWorker getAdWorker(final Context context, final ViewGroup parent, final MimoAdListener listener, AdType type) {
		final View ad = new View(context);
		ad.setBackgroundColor(Color.rgb(51, 102, 204));
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAdClick();
			}
		});
		return new IAdWorker() {
			@Override
			public void load(String posId) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onAdLoaded();
					}
				});
			}

			@Override
			public void show() {
				parent.addView(ad);
				listener.onAdPresent();
			}

			@Override
			public void recycle() {
				parent.removeView(ad);
			}
		};
	}
}
