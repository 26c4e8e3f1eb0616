/*
 * Fetches a remote JSON config to decide whether and how to prompt the user to update the app,
 * checks on the next launch whether an update the user agreed to actually happened, and keeps a
 * per-version reward flag. init stores the context, creates the handler and HTTP client, calls
 * loadConfig, then compares the installed versionCode with the one saved by the previous launch.
 * loadConfig first applies the cached config file if nothing is in memory, then fetches the URL
 * built by getUrl. The OkHttp callback posts results to UpdateCheckerHandler, which parses, caches
 * and forwards them on the thread whose Looper created it. The getters read the parsed fields, and
 * Flurry events record each step of the prompt.
 */
package com.ly.updatechecker;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.ly.updatechecker.utils.FileIOUtils;
import com.ly.updatechecker.utils.SPUtils;
import com.ly.updatechecker.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    private static final String TAG = "UpdateChecker";
    private static final String SP_NAME = "update_checker";
    private static final String CONFIG_SAVE_PATH = "UpdateChecker";
    /**
     * versionCode saved at the end of each init, so the next init can tell whether the app was
     * upgraded in between.
     */
    private static final String KEY_LOCAL_VERSION = "local_version";
    /**
     * versionCode of the build that last accepted a fetched config; getUpdateType returns 0 unless
     * it equals the running build, so a config cached by an older build does not prompt a newer
     * one.
     */
    private static final String KEY_LOCAL_VERSION_WHEN_CONFIG_LOAD = "local_version_when_config_load";
    /**
     * Set by setUpdatePushOk, then read and cleared by the next init.
     */
    private static final String KEY_HAS_CLICK_UPDATE = "has_click_update";
    /**
     * This key and the next hold the package and play_version from the last parsed config; getUrl
     * sends them back as query parameters.
     */
    private static final String KEY_LAST_UPDATE_PKG = "last_update_pkg";
    private static final String KEY_LAST_UPDATE_VERSION = "last_update_version";
    /**
     * Fallback reward flag, used by init only when the config's first_updated_reward is "default".
     */
    private static final String KEY_UPDATE_REWARD_DEFAULT = "update_reward_default";
    /**
     * Prefix only; the stored key is reward_<versionCode>, e.g. reward_42.
     */
    private static final String KEY_REWARD = "reward";

    /**
     * volatile so the double-checked locking in getInstance sees a fully constructed instance.
     */
    private static volatile UpdateChecker sInstance;

    private OkHttpClient mClient;

    private Context mContext;

    private String mUrl;

    /**
     * 升级包名
     */
    private String mUpdatePackageName = "";

    private int mVersionCode;

    private String mLanguage;

    private OnConfigLoadListener mOnConfigLoadListener;

    private UpdateCheckerHandler mHandler;


    private String mPackageName;

    /**
     * Incremented on each failed fetch; automatic retries stop once it reaches 5.
     */
    private int retryCount;

    /**
     * 升级类型
     */
    private int mUpdateType;

    /**
     * 线上版本号，取自配置文件
     */
    private int mPlayVersion;

    /**
     * 线上配置文件字符串内容
     */
    private String mConfigStr;

    /**
     * Value of first_updated_reward; init compares it case-insensitively with "yes", "no" and
     * "default", and any other value leaves the reward flag untouched.
     */
    private String mFirstUpdatedReward = "";

    /**
     * 升级弹框标题
     */
    private String mTitle = "";

    /**
     * 升级弹框内容
     */
    private String mContent = "";

    /**
     * 升级主界面弹框频率
     */
    private int mInterval;

    /**
     * Holds the checker weakly and moves OkHttp results from the network thread onto the Looper of
     * the thread that called init.
     */
    private static class UpdateCheckerHandler extends Handler{

        public static final int MSG_LOAD_CONFIG = 0;
        public static final int MSG_CONFIG_LOAD_SUCCESS = 1;
        public static final int MSG_CONFIG_LOAD_FAILURE = 2;

        private WeakReference<UpdateChecker> mUpdateChecker;

        public UpdateCheckerHandler(UpdateChecker updateChecker) {
            this.mUpdateChecker = new WeakReference<>(updateChecker);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LOAD_CONFIG:
                    // Delayed retry scheduled by the fetch's onFailure.
                    mUpdateChecker.get().loadConfig();
                    break;

                case MSG_CONFIG_LOAD_SUCCESS:
                    String json = (String)msg.obj;
                    UpdateChecker uc = mUpdateChecker.get();
                    // Stored before parsing so the next loadConfig compares fetched bodies against
                    // this one.
                    uc.mConfigStr = json;
                    uc.parseConfig(json);
                    // Marks this build as having accepted a config, which getUpdateType requires
                    // before it reports an update.
                    SPUtils.getInstance(SP_NAME).put(KEY_LOCAL_VERSION_WHEN_CONFIG_LOAD, uc.mVersionCode);
                    //缓存配置文件内容
                    FileIOUtils.writeFileFromString(new File(uc.mContext.getFilesDir(), CONFIG_SAVE_PATH), json);
                    if (uc.mOnConfigLoadListener != null){
                        uc.mOnConfigLoadListener.onConfigLoad(json);
                    }
                    break;

                case MSG_CONFIG_LOAD_FAILURE:
                    // Sent for every failed attempt, including those that also scheduled a retry,
                    // so the listener may see several failures.
                    uc = mUpdateChecker.get();
                    Exception e = (Exception)msg.obj;
                    if (uc.mOnConfigLoadListener != null){
                        uc.mOnConfigLoadListener.onFailure(e);
                    }
                    break;
            }
        }
    }

    public static UpdateChecker getInstance(){
        if (sInstance == null) {
            synchronized (UpdateChecker.class) {
                if (sInstance == null) {
                    sInstance = new UpdateChecker();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must run before any method that uses mContext, mHandler or mClient.
     */
    public void init(Application application, String url) {
        Utils.init(application);
        mContext = application;
        mHandler = new UpdateCheckerHandler(this);
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build();
        mUrl = url;
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            mPackageName = application.getPackageName();
            mVersionCode = packageInfo.versionCode;
            // The cached file, if present, is parsed synchronously here, so the reward and logging
            // code below sees the cached config's values; the network result arrives later.
            loadConfig();

            int localVersion = SPUtils.getInstance(SP_NAME).getInt(KEY_LOCAL_VERSION);
            // Only after the user tapped update: a higher versionCode means the update succeeded,
            // e.g. saved 41 and now 42 gives logUpdateSuccess(41) and sets reward_42 as the config
            // directs; an unchanged versionCode is logged as a failure.
            if (hasClickUpdate()){
                if (mVersionCode > localVersion){
                    logUpdateSuccess(localVersion);
                    if (mFirstUpdatedReward.equalsIgnoreCase("yes")){
                        setReward(mVersionCode, true);
                    } else if (mFirstUpdatedReward.equalsIgnoreCase("no")){
                        setReward(mVersionCode, false);
                    } else if (mFirstUpdatedReward.equalsIgnoreCase("default")){
                        boolean rewardDefualt = SPUtils.getInstance(SP_NAME).getBoolean(KEY_UPDATE_REWARD_DEFAULT);
                        setReward(mVersionCode, rewardDefualt);
                    }
                } else {
                    logUpdateFailure(localVersion);
                }
                // Cleared so the outcome of one tap is logged only once.
                setHasClickUpdate(false);
            }
            // Saved on every launch where the package lookup succeeds, so the next launch compares
            // against this build.
            SPUtils.getInstance(SP_NAME).put(KEY_LOCAL_VERSION, mVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        // Drops queued retries and results; a request already enqueued on the client still
        // completes.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setOnConfigLoadListener(OnConfigLoadListener listener){
        mOnConfigLoadListener = listener;
    }

    public void setLanguage(String language){
        // Lowercased to match the Locale fallback that getUrl uses when no language is set.
        mLanguage = language.toLowerCase();
    }

    public void setUpdateRewardDefault(boolean rewardDefault){
        // Stored persistently; init reads it only when the config says "default".
        SPUtils.getInstance(SP_NAME).put(KEY_UPDATE_REWARD_DEFAULT, rewardDefault);
    }

    /**
     * 更新类型：
     * 0-没有更新
     * 其他取值为配置文件中的升级类型
     */
    public int getUpdateType() {
        int localVersionWhenConfigLoad = SPUtils.getInstance(SP_NAME).getInt(KEY_LOCAL_VERSION_WHEN_CONFIG_LOAD);
        Log.d(TAG, "getUpdateType");
        Log.d(TAG, "mVersionCode:" + mVersionCode);
        Log.d(TAG, "mPlayVersion:" + mPlayVersion);
        Log.d(TAG, "localVersionWhenConfigLoad:" + localVersionWhenConfigLoad);
        // Config accepted by an older build: e.g. accepted at 41 and now running 42 gives 0 until
        // a fetch is accepted for 42.
        if (mVersionCode != localVersionWhenConfigLoad) {
            return 0;
        }
        // e.g. installed 42 with play_version 45 returns the configured type; play_version 42 or
        // lower returns 0.
        if (mVersionCode < mPlayVersion) {
            return mUpdateType;
        }
        return 0;
    }

    /**
     * 升级包名
     */
    public String getUpdatePackageName() {
        return mUpdatePackageName;
    }

    /**
     * 升级主界面弹框频率
     */
    public int getInterval() {
        return mInterval;
    }

    /**
     * 弹框内容标题
     */
    public String getUpdateTitle(){
        // A title from the config wins; otherwise types 1 to 3 look up a string resource by name,
        // e.g. type 2 gives update_dialog_title_2 in the app's package.
        if (!TextUtils.isEmpty(mTitle)){
            return mTitle;
        }
        int titleRid = 0;
        if (mUpdateType == 1 || mUpdateType == 2 || mUpdateType == 3){
            titleRid = mContext.getResources().getIdentifier("update_dialog_title_" + mUpdateType, "string", mContext.getPackageName());
            return mContext.getString(titleRid);
        } else {
            return "";
        }
    }

    /**
     * 弹框内容配置
     */
    public String getUpdateContent(){
        // Same rule as the title: config content first, otherwise update_dialog_content_<type> for
        // types 1 to 3.
        if (!TextUtils.isEmpty(mContent)){
            return mContent;
        }
        int contentRid = 0;
        if (mUpdateType == 1 || mUpdateType == 2 || mUpdateType == 3){
            contentRid = mContext.getResources().getIdentifier("update_dialog_content_" + mUpdateType, "string", mContext.getPackageName());
            return mContext.getString(contentRid);
        } else {
            return "";
        }
    }

    public String getUpdatePositiveBtnText(){
        return mContext.getString(R.string.update_dialog_update);
    }

    public String getUpdateNegativeBtnText(){
        // Type 3 offers quit instead of cancel on the negative button.
        if (mUpdateType == 3){
            return mContext.getString(R.string.update_dialog_quit);
        }
        return mContext.getString(R.string.update_dialog_cancel);
    }

    public boolean hasReward(){
        // Reads the flag init sets for the running build after a confirmed update.
        return hasReward(mVersionCode);
    }

    public void consumeReward(){
        // Clears the running build's flag so the reward is offered only once.
        setReward(mVersionCode, false);
    }

    public String getRewardTitle(){
        return mContext.getString(R.string.reward_title);
    }

    public String getRewardContent(int amount){
        // The amount is passed as a string format argument to the resource.
        return mContext.getString(R.string.reward_content, "" + amount);
    }

    public String getRewardBtnText(){
        return mContext.getString(R.string.reward_btn);
    }

    /** 加载配置文件 */
    public void loadConfig(){
        Log.d(TAG, "loadConfig");
        //尚无配置内容时，先读取本地缓存配置文件
        File configFile = new File(mContext.getFilesDir(), CONFIG_SAVE_PATH);
        // The disk cache is read only while nothing is in memory, so retries and later calls skip
        // it; here the listener gets the cached JSON before it is parsed.
        if (TextUtils.isEmpty(mConfigStr) && configFile.exists()){
            final String json = mConfigStr = FileIOUtils.readFile2String(configFile);
            if (mOnConfigLoadListener != null){
                mOnConfigLoadListener.onConfigLoad(json);
            }
            parseConfig(mConfigStr);
        }

        String url = getUrl();
        Log.d(TAG, "url:" + url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // OkHttp runs these callbacks on a background thread, so both paths hand off to mHandler
        // instead of touching the listener directly.
        Callback callback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "loadConfig onFailure:" + e.toString());
                //最多重试5次
                if (retryCount < 5){
                    retryCount++;
                    mHandler.removeMessages(UpdateCheckerHandler.MSG_LOAD_CONFIG);
                    mHandler.sendEmptyMessageDelayed(UpdateCheckerHandler.MSG_LOAD_CONFIG, 30 * 1000);
                }
                final Message msg = mHandler.obtainMessage(UpdateCheckerHandler.MSG_CONFIG_LOAD_FAILURE, e);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "loadConfig onResponse:" + response.isSuccessful());
                if(response.isSuccessful()){
                    // Decoded with the platform default charset; bytes() closes the body.
                    byte[] data = response.body().bytes();
                    final String json = new String(data);
                    //若返回的配置文件为空字符串，或者没有升级信息 或者和本版本上次加载的一样，则忽略
                    if (json.contains("update_type") && (TextUtils.isEmpty(mConfigStr) || !mConfigStr.equals(json)
                            || SPUtils.getInstance(SP_NAME).getInt(KEY_LOCAL_VERSION_WHEN_CONFIG_LOAD) != mVersionCode)){
                        Message msg = mHandler.obtainMessage(UpdateCheckerHandler.MSG_CONFIG_LOAD_SUCCESS, json);
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // An unsuccessful response only closes the body; no failure message or retry
                    // follows.
                    response.close();
                }
            }
        };
        mClient.newCall(request).enqueue(callback);
    }

    /** 解析线上配置文件 */
    private void parseConfig(String json) {
        // update_type, play_version and package_name must be present; if one is missing the
        // JSONException is caught and logged, fields assigned before it in this call keep their
        // new values and the rest keep their old ones. Optional keys keep their previous values
        // when absent.
        Log.d(TAG, "parseConfig:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            mUpdateType = (int)jsonObject.get("update_type");
            mPlayVersion = (int)jsonObject.get("play_version");
            mUpdatePackageName = (String)jsonObject.get("package_name");
            // Persisted so the next getUrl reports the last offered package and version.
            SPUtils.getInstance(SP_NAME).put(KEY_LAST_UPDATE_PKG, mUpdatePackageName);
            SPUtils.getInstance(SP_NAME).put(KEY_LAST_UPDATE_VERSION, mPlayVersion);
            if (jsonObject.has("first_updated_reward")){
                mFirstUpdatedReward = (String)jsonObject.get("first_updated_reward");
            }
            if (jsonObject.has("title")){
                mTitle = (String)jsonObject.get("title");
            }
            if (jsonObject.has("content")){
                mContent = (String)jsonObject.get("content");
            }
            if (jsonObject.has("interval")){
                mInterval = (int)jsonObject.get("interval");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    private String getUrl(){
        // TreeMap orders the parameters by key: lan, last_update_pkg, last_update_version,
        // os_version, pkg_name, version_code; the two last_update entries are omitted when empty
        // or not positive.
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("pkg_name", mPackageName);
        treeMap.put("version_code", mVersionCode + "");
        String lastUpdatePkg = SPUtils.getInstance(SP_NAME).getString(KEY_LAST_UPDATE_PKG);
        if (!TextUtils.isEmpty(lastUpdatePkg)){
            treeMap.put("last_update_pkg", lastUpdatePkg);
        }
        int lastUpdateVersion = SPUtils.getInstance(SP_NAME).getInt(KEY_LAST_UPDATE_VERSION);
        if (lastUpdateVersion > 0){
            treeMap.put("last_update_version", lastUpdateVersion + "");
        }
        treeMap.put("os_version", Build.VERSION.SDK_INT + "");
        String lan = TextUtils.isEmpty(mLanguage) ? Locale.getDefault().getLanguage().toLowerCase() : mLanguage;
        treeMap.put("lan", lan);
        return formatUrl(mUrl, treeMap);
    }

    /**
     * Appends each pair in key order, values as given, e.g. base u with lan=en and version_code=42
     * gives u?lan=en&version_code=42.
     */
    private String formatUrl(String url, TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?");
        int i = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            // An ampersand follows every pair except the last, so no separator trails the string.
            if (i < params.entrySet().size() - 1) {
                sb.append("&");
            }
            i++;
        }
        return sb.toString();
    }

    public void setUpdatePushShow(boolean isLaunch){
        Map<String, String> params = new HashMap<>();
        // occasion separates the launch prompt from the periodic one; the three sibling methods
        // send the same parameters.
        params.put("occasion", isLaunch ? "launch" : "interval");
        params.put("pkg_name", mUpdatePackageName);
        params.put("expected_version", mPlayVersion + "");
        FlurryEventRecordStatus recordStatus = FlurryAgent.logEvent("update_push_show", params);
        Log.d(TAG, "update_push_show\n" +
                "occasion:" + params.get("occasion") + "\n" +
                "pkg_name:" + params.get("pkg_name") + "\n" +
                "expected_version:" + params.get("expected_version") +
                "recordStatus:" + recordStatus);
    }

    public void setUpdatePushOk(boolean isLaunch){
        Map<String, String> params = new HashMap<>();
        params.put("occasion", isLaunch ? "launch" : "interval");
        params.put("pkg_name", mUpdatePackageName);
        params.put("expected_version", mPlayVersion + "");
        FlurryEventRecordStatus recordStatus = FlurryAgent.logEvent("update_push_ok", params);
        // Records the tap so the next init checks whether the update took place.
        setHasClickUpdate(true);
        Log.d(TAG, "update_push_ok\n" +
                "occasion:" + params.get("occasion") + "\n" +
                "pkg_name:" + params.get("pkg_name") + "\n" +
                "expected_version:" + params.get("expected_version") +
                "recordStatus:" + recordStatus);
    }

    public void setUpdatePushCancel(boolean isLaunch){
        Map<String, String> params = new HashMap<>();
        params.put("occasion", isLaunch ? "launch" : "interval");
        params.put("pkg_name", mUpdatePackageName);
        params.put("expected_version", mPlayVersion + "");
        FlurryEventRecordStatus recordStatus = FlurryAgent.logEvent("update_push_cancel", params);
        Log.d(TAG, "update_push_cancel\n" +
                "occasion:" + params.get("occasion") + "\n" +
                "pkg_name:" + params.get("pkg_name") + "\n" +
                "expected_version:" + params.get("expected_version") +
                "recordStatus:" + recordStatus);
    }

    public void setUpdatePushExit(boolean isLaunch){
        Map<String, String> params = new HashMap<>();
        params.put("occasion", isLaunch ? "launch" : "interval");
        params.put("pkg_name", mUpdatePackageName);
        params.put("expected_version", mPlayVersion + "");
        FlurryEventRecordStatus recordStatus = FlurryAgent.logEvent("update_push_exit", params);
        Log.d(TAG, "update_push_exit\n" +
                "occasion:" + params.get("occasion") + "\n" +
                "pkg_name:" + params.get("pkg_name") + "\n" +
                "expected_version:" + params.get("expected_version") +
                "recordStatus:" + recordStatus);
    }

    private void logUpdateSuccess(int localVersion){
        FlurryEventRecordStatus recordStatus;
        Map<String, String> params = new HashMap<>();
        params.put("pkg_name", mUpdatePackageName);
        params.put("expected_version", mPlayVersion + "");
        // Exact match with play_version is a full success; otherwise e.g. saved 41, now 43,
        // play_version 45 logs update_partial with old 41 and new 43. Package and expected version
        // come from the config parsed in init, normally the cached one.
        if (mVersionCode == mPlayVersion){
            recordStatus = FlurryAgent.logEvent("update_success", params);
            Log.d(TAG, "update_success\n" +
                    "pkg_name:" + params.get("pkg_name") + "\n" +
                    "expected_version:" + params.get("expected_version") +
                    "recordStatus:" + recordStatus);
        } else {
            params.put("old_version", localVersion + "");
            params.put("new_version", mVersionCode + "");
            params.put("os_version", Build.VERSION.SDK_INT + "");
            recordStatus = FlurryAgent.logEvent("update_partial", params);
            Log.d(TAG, "update_partial\n" +
                    "pkg_name:" + params.get("pkg_name") + "\n" +
                    "expected_version:" + params.get("expected_version") + "\n" +
                    "old_version:" + params.get("old_version") + "\n" +
                    "new_version:" + params.get("new_version") + "\n" +
                    "os_version:" + params.get("os_version") +
                    "recordStatus:" + recordStatus);
        }
    }

    /**
     * Logged when the user tapped update but the next launch found no higher versionCode.
     */
    private void logUpdateFailure(int localVersion){
        Map<String, String> params = new HashMap<>();
        params.put("pkg_name", mUpdatePackageName);
        params.put("expected_version", mPlayVersion + "");
        params.put("old_version", localVersion + "");
        params.put("os_version", Build.VERSION.SDK_INT + "");
        FlurryEventRecordStatus recordStatus = FlurryAgent.logEvent("update_failure", params);
        Log.d(TAG, "update_failure\n" +
                "pkg_name:" + params.get("pkg_name") + "\n" +
                "expected_version:" + params.get("expected_version") + "\n" +
                "old_version:" + params.get("old_version") + "\n" +
                "os_version:" + params.get("os_version") +
                "recordStatus:" + recordStatus);
    }

    /** 是否点击过升级按钮 */
    private void setHasClickUpdate(boolean has){
        SPUtils.getInstance(SP_NAME).put(KEY_HAS_CLICK_UPDATE, has);
    }

    private boolean hasClickUpdate(){
        return SPUtils.getInstance(SP_NAME).getBoolean(KEY_HAS_CLICK_UPDATE, false);
    }

    private void setReward(int versionCode, boolean has){
        // Keyed by versionCode so a flag set for one build has no effect on another.
        SPUtils.getInstance(SP_NAME).put(KEY_REWARD + "_" + versionCode, has);
    }

    private boolean hasReward(int versionCode){
        return SPUtils.getInstance(SP_NAME).getBoolean(KEY_REWARD + "_" + versionCode, false);
    }
}
