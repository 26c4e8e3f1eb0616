/*
 * Exposes the update checker to Unity through one shared instance. init takes the UpdateChecker
 * singleton and registers a listener that forwards config results to the Unity object
 * "UpdateChecker" through UnitySendMessage. It then initializes the checker with the application
 * and url. Every other method passes its call straight to the stored checker, so init must run
 * before any of them.
 */
package com.ly.updatechecker.unity;

import android.app.Application;

import com.ly.updatechecker.OnConfigLoadListener;
import com.ly.updatechecker.UpdateChecker;
import com.unity3d.player.UnityPlayer;

public class UnityUpdateChecker {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to threads that read it without taking the lock.
     */
    private static volatile UnityUpdateChecker sInstance;

    public static UnityUpdateChecker getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (sInstance == null){
            synchronized (UnityUpdateChecker.class){
                if (sInstance == null){
                    sInstance = new UnityUpdateChecker();
                }
            }
        }
        return sInstance;
    }

    /**
     * Assigned only in init and null until then, so every delegating method needs init to have run
     * first.
     */
    private UpdateChecker mUpdateChecker;

    private UnityUpdateChecker() {
    }

    /**
     * 初始化自动更新，配置加载结果通过UnitySendMessage回传给Unity
     */
    public void init(Application application, String url) {
        mUpdateChecker = UpdateChecker.getInstance();
        // Success and failure reach Unity as separate methods, OnConfigLoad and OnConfigFailure,
        // on the same Unity object.
        mUpdateChecker.setOnConfigLoadListener(new OnConfigLoadListener() {
            @Override
            public void onConfigLoad(String configValue) {
                UnityPlayer.UnitySendMessage("UpdateChecker","OnConfigLoad", configValue);
            }

            @Override
            public void onFailure(final Exception e) {
                // UnitySendMessage carries one string, so only the exception's toString text
                // reaches Unity, not its stack trace.
                UnityPlayer.UnitySendMessage("UpdateChecker","OnConfigFailure", e.toString());
            }
        });
        mUpdateChecker.init(application, url);
    }

    /**
     * 设置语言包
     */
    public void setLanguage(String language){
        mUpdateChecker.setLanguage(language);
    }

    /**
     * 设置自动更新的奖励默认是否显示
     */
    public void setUpdateRewardDefault(boolean rewardDefault){
        mUpdateChecker.setUpdateRewardDefault(rewardDefault);
    }

    /**
     * 获取更新方式
     */
    public int getUpdateType(){
        return mUpdateChecker.getUpdateType();
    }

    /**
     * 获取更新应用包名
     */
    public String getUpdatePackageName(){
        return mUpdateChecker.getUpdatePackageName();
    }

    /**
     * 获取间隔
     */
    public int getInterval(){
        return mUpdateChecker.getInterval();
    }

    /**
     * 获取更新对话框提示框标题
     */
    public String getUpdateTitle(){
        return mUpdateChecker.getUpdateTitle();
    }

    /**
     * 取更新对话框提示框内容
     */
    public String getUpdateContent(){
        return mUpdateChecker.getUpdateContent();
    }

    /**
     * 取更新对话框提示框确定按钮内容
     */
    public String getUpdatePositiveBtnText(){
        return mUpdateChecker.getUpdatePositiveBtnText();
    }

    /**
     * 获取更新对话框提示框取消按钮内容
     */
    public String getUpdateNegativeBtnText(){
        return mUpdateChecker.getUpdateNegativeBtnText();
    }

    /**
     * 检查是否有奖励
     */
    public boolean hasReward(){
        return mUpdateChecker.hasReward();
    }

    /**
     * 消费奖励
     */
    public void consumeReward() {
        mUpdateChecker.consumeReward();
    }

    /**
     * 获取奖励标题
     */
    public String getRewardTitle(){
        return mUpdateChecker.getRewardTitle();
    }

    /**
     * 获取奖励内容
     */
    public String getRewardContent(int reward){
        // The reward value is passed through unchanged; this class neither checks nor maps it.
        return mUpdateChecker.getRewardContent(reward);
    }

    /**
     * 获取奖励按钮内容
     */
    public String getRewardBtnText(){
        return mUpdateChecker.getRewardBtnText();
    }

    /**
     * 加载配置
     */
    public void loadConfig(){
        mUpdateChecker.loadConfig();
    }

    /**
     * 设置更新推送的显示标记
     */
    public void setUpdatePushShow(boolean isLaunch){
        // Each push flag setter forwards its boolean unchanged to the matching checker setter.
        mUpdateChecker.setUpdatePushShow(isLaunch);
    }

    /**
     * 设置更新推送的确定标记
     */
    public void setUpdatePushOk(boolean isLaunch){
        mUpdateChecker.setUpdatePushOk(isLaunch);
    }

    /**
     * 设置更新推送的取消标记
     */
    public void setUpdatePushCancel(boolean isLaunch){
        mUpdateChecker.setUpdatePushCancel(isLaunch);
    }

    /**
     * 设置更新推送的退出标记
     */
    public void setUpdatePushExit(boolean isLaunch){
        mUpdateChecker.setUpdatePushExit(isLaunch);
    }
}
