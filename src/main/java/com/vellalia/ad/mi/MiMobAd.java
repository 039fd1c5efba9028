/*
 * Adapts the Xiaomi Mimo ad SDK to MobAdInf. init starts the SDK with the given appId, turns off
 * its self-update and asks for missing runtime permissions on Android M and later. Each
 * showInterstitialAd call builds a fresh interstitial worker over the activity's decor view and
 * loads the position. The listener reports READY, SHOW and CLICK back through MobAd.log, and
 * onExit recycles the shared worker.
 */
package com.vellalia.ad.mi;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewGroup;

import com.vellalia.ad.MobAd;
import com.vellalia.ad.MobAdInf;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class MiMobAd implements MobAdInf {

	private static String TAG = "MiMobAd";
	
	private static Activity mActivity;
	private static MiMobAd instance = null;
	/**
	 * Shared by showInterstitialAd, its load callback and onExit; it holds only the latest
	 * request's worker.
	 */
	private static IAdWorker mAdWorker;
	/**
	 * The listener reads this when a callback fires, so events are logged under the adId of the
	 * most recent request.
	 */
	private static String mAdId;
	
	public static MiMobAd getInstance() {
		if (instance == null) {
			synchronized (MiMobAd.class) {
				instance = new MiMobAd();
			}
		}
		return instance;
	}
	
	public void init(Activity activity,String appId)
	{
		mActivity = activity;
		MimoSdk.init(mActivity,appId,"fake_app_key","fake_app_token");
		// 取消自动更新
		MimoSdk.setEnableUpdate(false);
		
		// The request is made only if at least one of the three permissions is missing, and the
		// user's answer is not awaited here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) !=  PackageManager.PERMISSION_GRANTED
            		|| ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED
            		|| ContextCompat.checkSelfPermission(mActivity, Manifest.permission.INTERNET) !=  PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{
                        		Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.INTERNET
                                },
                        0
                );
            }
        }

	}
	
	@Override
	public void showInterstitialAd(String posId,String adId) {
		
		mAdId = adId;
		
		try {
			// A new worker is made on every request; the old one is recycled before it is replaced.
			if(mAdWorker != null)
				mAdWorker.recycle();
			// The worker attaches to the activity's decor view, so the interstitial is drawn over
			// the whole window.
			mAdWorker = AdWorkerFactory.getAdWorker(mActivity,
                    (ViewGroup) mActivity.getWindow().getDecorView(),    // 父View
                    new MimoAdListener() {
                        @Override
                        public void onAdPresent() {
                            Log.e(TAG, "onAdPresent");
                        }

                        @Override
                        public void onAdClick() {
                            Log.e(TAG, "onAdClick");
                            MobAd.log(mAdId,MobAdInf.AD_LOG_STATUS_CLICK);
                        }

                        @Override
                        public void onAdDismissed() {
                            Log.e(TAG, "onAdDismissed");
                        }

                        @Override
                        public void onAdFailed(String message) {
                            Log.e(TAG, "onAdFailed：" + message);
                        }

                        @Override
                        public void onAdLoaded() {
                            Log.e(TAG, "ad loaded");
                            MobAd.log(mAdId,MobAdInf.AD_LOG_STATUS_READY);
                            try {
								mAdWorker.show();
								MobAd.log(mAdId,MobAdInf.AD_LOG_STATUS_SHOW);
                            } catch (Exception e) {
								e.printStackTrace();
							}
                        }
                    },
                    AdType.AD_INTERSTITIAL);    // 插屏类型
            // 开始加载
            mAdWorker.load(posId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}
	
	@Override
	public void onExit()
	{
		try {
			// Throws if no ad has been requested yet, because the worker is still null; the catch
			// prints it.
			mAdWorker.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
