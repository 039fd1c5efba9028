// Stand-in for the Mi ad SDK's listener: the callbacks an ad worker reports.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
	void onAdPresent();
	void onAdClick();
	void onAdDismissed();
	void onAdFailed(String message);
	void onAdLoaded();
}
