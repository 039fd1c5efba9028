// Stand-in for the Mi ad SDK's entry point: an ad service, not rebuilt here; init and update
// settings do nothing.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {
	public static void init(Context context, String appId, String appKey, String appToken) {
	}

	public static void setEnableUpdate(boolean enable) {
	}
}
