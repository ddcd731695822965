/*
 * Defines the event names used to report ad callbacks and the integer codes for the states an ad
 * moves through, from not loaded to closed or failed. Each status code is distinct, and they run
 * from 0 to 7.
 */
package com.bk.lib.mgr_plat;

public class ad_constant {

    public static final String AdCallback_onAdLoadedSuccess ="onAdLoadedSuccess"; //广告加载成功
    public static final String AdCallback_onAdLoadedFail ="onAdLoadedFail";       //广告加载失败
    public static final String AdCallback_onAdPlayStart ="onAdPlayStart";         //广告开始播放
    public static final String AdCallback_onAdPlayError = "onAdPlayError";        //广告播放异常错误
    public static final String AdCallback_onAdPlayClosed = "onAdPlayClosed";      //广告关闭
    public static final String AdCallback_onAdPlayRewardArrived = "onAdPlayRewardArrived";    //广告到达奖励

    /**
     * Loading, playing and reward states sit between None and Closed. Loadfail and PlayErr are the
     * two failure codes.
     */
    public static final Integer AdStatus_None = 0;          //尚未加载
    public static final Integer AdStatus_Loading = 1;       //加载中
    public static final Integer AdStatus_Loaded = 2;        //加载完成
    public static final Integer AdStatus_Loadfail = 3;      //加载失败
    public static final Integer AdStatus_Playing = 4;       //播放中
    public static final Integer AdStatus_Closed = 5;        //播放结束关闭
    public static final Integer AdStatus_RewardArrived = 6; //到达奖励广告的奖励按钮
    public static final Integer AdStatus_PlayErr = 7;       //播放异常错误
}
