/*
 * Decides when to show interstitial ads from a server config and keeps per-position show and click
 * counters. init must run first: it stores the activity and server URL, opens two preference
 * stores, resets the daily counters and bumps the launch count. getAdParams then posts to the
 * server, and a successful JSON reply fills respObj and global; initAd passes the appId to the
 * MiMobAd backend and sets canShow. showInterstitialAd checks each ad's rules against that config
 * and the counters. log reports events back to the server and updates the counters those checks
 * read.
 */
package com.vellalia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.vellalia.ad.mi.MiMobAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MobAd {

	private static MobAd instance = null;
	private static MobAdInf mai;
	private static Activity mActivity;
	static String appId;
	/**
	 * Filled from the server reply: respObj is the whole reply, global is its "global" object, and
	 * interstitias holds the per-ad settings keyed by adId.
	 */
	static JSONObject global = null;
	static JSONObject respObj = null;
	static JSONObject interstitias = null;
	private static String gmUrl;
	static String mQd;
	static String mVer;
	/**
	 * gameData keeps the launch count and level across launches, while adCountData holds
	 * per-position counters and is wiped when the day changes.
	 */
	private static SharedPreferences gameData;
	private static SharedPreferences.Editor editor;
	private static SharedPreferences adCountData;
	private static SharedPreferences.Editor adCountEditor;
	static String deviceId;
	
	/**
	 * The launch count and level are compared with each ad's atimes or dup threshold; canShow
	 * turns true only once a config with open set to 1 has been applied.
	 */
	static int mPlayTimes = 0;
	static int mDups = 1;
	static boolean canShow = false;

	static Dialog dia;
	
	public static MobAd getInstance() {
		if (instance == null) {
			synchronized (MobAd.class) {
				instance = new MobAd();
			}
		}
		return instance;
	}
	
	public void init(Activity activity,String url)
	{
		mActivity = activity;
		gmUrl = url;
		
		gameData = mActivity.getSharedPreferences("gameData", Context.MODE_PRIVATE);
		editor = gameData.edit();
		adCountData = mActivity.getSharedPreferences("adCount", Context.MODE_PRIVATE);
		adCountEditor = adCountData.edit();
		// Needs adCountData and adCountEditor from the two lines above, so it must stay after them.
		this.resetAdCount();
		// Counts this launch, so a stored 4 becomes 5 and is written back, and a first launch
		// counts as 1.
		mPlayTimes = gameData.getInt("playTimes", 0);
		mPlayTimes++;
		mDups = gameData.getInt("dups", 1);
		System.out.println("playTimes:"+mPlayTimes+",dups:"+mDups);
		
		editor.putInt("playTimes", mPlayTimes).commit();
		
		try {
			deviceId = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			deviceId = null;
		}
		// Logs always carry a device id; "unknown" stands in when none is returned or the phone
		// state permission is not granted yet.
		if(deviceId == null)
			deviceId = "unknown";

	}
	
	public void setDups(int dups)
	{
		editor.putInt("dups", dups).commit();
		mDups = dups;
	}

	
	private void initAd()
	{
		// The canShow check makes the backend setup run at most once; while open is not 1, canShow
		// stays false and a later reply can try again.
		if(!canShow && global != null)
		{
			try {
				int open = global.getInt("open");
				if(open == 1)
				{
					canShow = true;
					interstitias = respObj.getJSONObject("interstitias");
					
					appId = global.getString("appId");
					mai = MiMobAd.getInstance();
					mai.init(mActivity,appId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	public void getAdParams(String qd,String ver)
	{

		mQd = qd;
		mVer = ver;
		
		AsyncHttpClient client = new AsyncHttpClient();
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String resp) {
				System.out.println("send successAAAAAAAAAAAA:" + resp);
				// An empty body leaves the earlier config in place, and a reply without a parsable
				// "global" object throws before initAd runs.
				if(!"".equals(resp))
				{
					try {
						respObj = new JSONObject(resp);
						global = respObj.getJSONObject("global");
						initAd();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(Throwable error) {
				System.out.println("send failed");
			}
		};
		
		RequestParams params = new RequestParams();
		params.put("qd", qd);
		params.put("clientVer", ver);
		params.put("sdk", "mi");

		
		
		client.setTimeout(10000);
		// The post is asynchronous, so until the reply arrives and enables ads, showInterstitialAd
		// only prints a notice.
		client.post(gmUrl + "/gm/ad/getParams_v2.php", params,responseHandler);
		

	}
	
	public void showInterstitialAd(String adId)
	{
		if(canShow)
		{
			try {
				// A missing key or an unknown adId throws here, and the catch below prints it, so
				// that ad is simply skipped.
				JSONObject obj = interstitias.getJSONObject(adId);
				int open = obj.getInt("open");
				String posId = obj.getString("posId");
				if(open == 1)
				{
					if(obj.has("interval"))
					{
						int interval = obj.getInt("interval");
						long now = System.currentTimeMillis()/1000;
						long lastShowTime = adCountData.getLong(posId + "_LastShowTime", 0);
						// Times are in seconds, so with interval 60 and a last show 30 seconds
						// ago, 30 < 60 and nothing is shown.
						if(now - lastShowTime < interval)
						{
							System.out.println("展示太频繁！！！");
							return;
						}
					}
					if(obj.has("period"))
					{
						int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						// The commas on both sides make matching whole-number, so hour 9 against
						// period "8,9,10" finds ",9," but hour 1 cannot match "10".
						String sHour = "," + hour + ",";
						String sPeriod = "," + obj.getString("period") + ",";
						if(!sPeriod.contains(sHour))
						{
							System.out.println("未在可播放时段！！！");
							return;
						}
					}
					
					int clickRateLim = 0;
					if(obj.has("clickRateLim"))
					{
						clickRateLim = obj.getInt("clickRateLim");
					}
					
					// A conType other than 1 or 2 shows nothing and prints nothing.
					int conType = obj.getInt("conType"); //条件类型，1：对应启动次数，2：对应关卡设定
					if(conType == 1)
					{
						int atimes = obj.getInt("atimes"); //启动次数
						if(mPlayTimes >= atimes)
						{
							mai.showInterstitialAd(posId,adId);
							log(adId,MobAdInf.AD_LOG_STATUS_REQ);
							// If the position's click rate exceeds the limit, a dismissable mask
							// dialog is laid over the ad, and dismissing it recycles the ad
							// worker.
							if(clickRateLim > 0 && clickRateLim < getPosClickRate(posId))
								showAdMask();
						}
						else
							System.out.println("未达到启动次数！");
					}
					else if(conType == 2)
					{
						int dup = obj.getInt("dup"); //关卡
						if(mDups >= dup)
						{
							mai.showInterstitialAd(posId,adId);
							log(adId,MobAdInf.AD_LOG_STATUS_REQ);
							if(clickRateLim > 0 && clickRateLim < getPosClickRate(posId))
								showAdMask();
						}
						else
							System.out.println("未达到关卡设定！");
							
					}
					
				}
				else
					System.out.println("posId:"+posId+" is not opened!!");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			System.out.println("can not show yet!");
		}
	
	}
	
	public void onExit()
	{
		if(mai != null)
			mai.onExit();
	}
	
	/**
	 * Static, so the backend's listener can call it. It reads mQd, mVer, deviceId and gmUrl set by
	 * init and getAdParams.
	 */
	public static void log(String adId,int status)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(String resp) {
				System.out.println("send log success");
			}

			@Override
			public void onFailure(Throwable error) {
				System.out.println("send log failed");
			}
			
		};
		
		RequestParams params = new RequestParams();
		params.put("qd", mQd);
		params.put("ver", mVer);
		params.put("sdk", "xiaomi");
		params.put("adId",adId);
		params.put("status",String.valueOf(status));
		params.put("deviceId",deviceId);
		client.setTimeout(10000);
		client.post(gmUrl + "/gm/ad/logger.php", params,responseHandler);
		
		// The local counters change whatever the server answers; an adId missing from interstitias
		// ends in the printed exception after the post has already gone out.
		try {
			JSONObject obj = interstitias.getJSONObject(adId);
			String posId = obj.getString("posId");
			if(status == MobAdInf.AD_LOG_STATUS_SHOW)
				addAdPosShowCount(posId);
			else if(status == MobAdInf.AD_LOG_STATUS_CLICK)
				addAdPosClickCount(posId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears every per-position counter and last-show time when the stored day key differs from
	 * today's, so counts and intervals are per day.
	 */
	private void resetAdCount()
	{
		int date = adCountData.getInt("date", 0);
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH);
		int day = ca.get(Calendar.DATE);
		// Calendar months count from zero, so this is a per-day key rather than a readable date,
		// and it is only compared for equality.
		int now = year * 10000 + month * 100 + day;
		System.out.println(date+","+now);
		if(date != now)
		{
			// Clearing also drops the old "date" entry, so it is written again right after.
			adCountEditor.clear().commit();
			adCountEditor.putInt("date", now).commit();
		}
	}
	
	private static void addAdPosShowCount(String posId)
	{
		int count = adCountData.getInt(posId+"_Show", 0);
		count++;
		adCountEditor.putInt(posId+"_Show", count).commit();
		// Stored in seconds to match the interval check in showInterstitialAd.
		adCountEditor.putLong(posId+"_LastShowTime",System.currentTimeMillis()/1000).commit(); //记录展示时间
	}
	
	private static void addAdPosClickCount(String posId)
	{
		int count = adCountData.getInt(posId+"_Click", 0);
		count++;
		adCountEditor.putInt(posId+"_Click", count).commit();
	}
	
	/**
	 * The rate is an integer percentage: 3 clicks over 20 shows gives 300/20 = 15. It is 0 when
	 * either count is 0, which also avoids dividing by zero.
	 */
	private int getPosClickRate(String posId)
	{
		int rate = 0;
		int showCount = adCountData.getInt(posId+"_Show", 0);
		int clickCount = adCountData.getInt(posId+"_Click", 0);
		System.out.println("Show:"+showCount+",Click:"+clickCount);
		if(showCount != 0 && clickCount != 0)
		{
			rate = (clickCount*100)/showCount;
		}
		return rate;
	}
	
	
	
	/**
	 * The style and layout are looked up by name at run time, so the host app must define
	 * "edit_AlertDialog_style" and "ad_mask", or the ids come back as 0.
	 */
	private static void showAdMask()
	{
		int style_id = mActivity.getResources().getIdentifier("edit_AlertDialog_style", "style", mActivity.getPackageName());
		dia = new Dialog(mActivity, style_id);
		int layout_id = mActivity.getResources().getIdentifier("ad_mask", "layout", mActivity.getPackageName());
		dia.setContentView(layout_id);
		dia.setCanceledOnTouchOutside(true);
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the mask recycles the current ad worker through the backend's onExit.
				mai.onExit();
			}
		});
		dia.show();
	}
	
	
	
}
