// Stand-in for the Mi ad SDK's ad worker.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
	void load(String posId);
	void show();
	void recycle();
}
