/*
 * Status codes that MobAd.log reports, plus the three calls an ad backend must provide.
 */
package com.vellalia.ad;

import android.app.Activity;

public interface MobAdInf {
	int AD_LOG_STATUS_REQ = 1;//请求
	int AD_LOG_STATUS_READY = 2;//加载成功
	int AD_LOG_STATUS_SHOW = 3;//展示
	int AD_LOG_STATUS_CLICK = 4;//点击
	
	void init(Activity activity,String appId);
	void showInterstitialAd(String posId,String adId);
	void onExit();
}
