/*
 * Exposes an RTC engine to Weex JavaScript pages and downloads files to external storage. Almost
 * every method forwards its arguments to the shared AgoraEngineKit instance, fetched with the
 * current page's context on each call. Methods marked with a plain JSMethod annotation also run on
 * the UI thread, because that is the annotation's default; the two query methods opt out and
 * return their value synchronously. Downloads run one worker thread per URL. Each worker streams
 * bytes to the Download folder and posts progress to the main looper, which is where the JS
 * callback is fired.
 */
package com.tx.agora;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.agora.rtc.video.VideoCanvas;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Weex instantiates this module per page, and mWXSDKInstance supplies the page context. The class
 * keeps no engine state of its own, so two pages using the module reach the same engine only if
 * sharedInstance hands back the same object for their contexts.
 */
public class TXAgoraEngineKit extends WXSDKEngine.DestroyableModule {

    /**
     * Bound to the main looper, so runnables posted from download threads run on the UI thread,
     * where the completion callback is invoked.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /*
    打开音频模块
     */
    @JSMethod(uiThread = true)
    public void enableAudio() {
        // Every bridge method repeats this lookup instead of caching the engine, so each call uses
        // whatever instance sharedInstance returns at that moment.
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).enableAudio();
    }

    /*
    关闭音频模块
     */
    @JSMethod(uiThread = true)
    public void disableAudio() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).disableAudio();
    }

    /*
    开启视频模块
     */
    @JSMethod(uiThread = true)
    public void enableVideo() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).enableVideo();
    }

    /*
    关闭视频模块
     */
    @JSMethod(uiThread = true)
    public void disableVideo() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).disableVideo();
    }

    /*
    设置本地视频属性
     */
    public void setupLocalVideo(VideoCanvas videoCanvas) {
        // Has no JSMethod annotation, so the Weex bridge cannot reach it and only Java code can
        // set the local canvas.
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setupLocalVideo(videoCanvas);
    }

    /*
    开始视频预览
     */
    @JSMethod(uiThread = true)
    public void startPreview() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).startPreview();
    }

    /*
    结束视频预览
     */
    @JSMethod(uiThread = true)
    public void stopPreview() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).stopPreview();
    }

    /*
    切换摄像头
     */
    @JSMethod(uiThread = true)
    public void switchCamera() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).switchCamera();
    }

    /*
    设置音频属性
     */
    @JSMethod(uiThread = true)
    public void setAudioProfile(Integer profile, Integer scenario) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setAudioProfile(profile, scenario);
    }

    /*
    设置耳返
     */
    @JSMethod(uiThread = true)
    public void enableInEarMonitoring(boolean enabled) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).enableInEarMonitoring(enabled);
    }

    /*
    设置耳返音量
     */
    @JSMethod(uiThread = true)
    public void setInEarMonitoringVolume(Integer volume) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setInEarMonitoringVolume(volume);
    }

    /*
    设置频道属性
     */
    @JSMethod(uiThread = true)
    public void setChannelProfile(Integer profile) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setChannelProfile(profile);
    }

    /*
    加入房间
     */
    @JSMethod(uiThread = true)
    public void joinChannel(String token, String channelId, String optionalInfo, int optionalUid, final JSCallback callback) {
        // The JS callback is handed to the engine kit unchanged; when and how often it fires is
        // decided there.
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).joinChannel(token, channelId, optionalInfo, optionalUid, callback);
    }

    /*
    离开房间
     */
    @JSMethod(uiThread = true)
    public void leaveChannel() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).leaveChannel();
    }

    /*
    设置角色
     */
    @JSMethod(uiThread = true)
    public void setClientRole(Integer role) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setClientRole(role);
    }

    /*
    设置远端视频属性
     */
    @JSMethod(uiThread = true)
    public void setupRemoteVideo(VideoCanvas videoCanvas) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setupRemoteVideo(videoCanvas);
    }

    /*
    添加转推流地址
     */
    @JSMethod(uiThread = true)
    public void addPublishStreamUrl(String url, boolean transcodingEnabled) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).addPublishStreamUrl(url, transcodingEnabled);
    }

    /*
    美颜接口
     */
    @JSMethod(uiThread = true)
    public void setBeautyEffectOptions(Boolean enabled, float lighteningContrastLevel, float lighteningLevel, float smoothnessLevel, float rednessLevel) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setBeautyEffectOptions(enabled, lighteningContrastLevel, lighteningLevel, smoothnessLevel, rednessLevel);
    }

    /*
    设置视频编码属性
     */
    @JSMethod(uiThread = true)
    public void setVideoEncoderConfiguration(JSONObject obj) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setVideoEncoderConfiguration(obj);
    }

    /*
    播放音效
     */
    @JSMethod(uiThread = true)
    public void playEffect(JSONObject obj) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).playEffect(obj);
    }

    /*
    开始播放背景音乐
     */
    @JSMethod(uiThread = true)
    public void startAudioMixing(JSONObject obj) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).startAudioMixing(obj);
    }

    /*
    停止播放背景音乐
     */
    @JSMethod(uiThread = true)
    public void stopAudioMixing() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).stopAudioMixing();
    }

    /*
    设置背景音乐音量
     */
    @JSMethod(uiThread = true)
    public void adjustAudioMixingVolume(int volume) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).adjustAudioMixingVolume(volume);
    }

    /*
    停止全部音效
     */
    @JSMethod(uiThread = true)
    public void stopAllEffects() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).stopAllEffects();
    }

    /*
    停止音效
     */
    @JSMethod(uiThread = true)
    public void stopEffect(int soundId) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).stopEffect(soundId);
    }

    /*
    设置变声
     */
    @JSMethod(uiThread = true)
    public void setLocalVoiceReverbPreset(int preset) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setLocalVoiceReverbPreset(preset);
    }

    /*
    销毁rtc
     */
    @JSMethod
    public void destroyRtc() {
        // Releasing the engine is left to this explicit call, since destroy below does nothing.
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).destroyRtc();
    }

    /*
    下载文件，多个地址以逗号分隔
     */
    @JSMethod
    public void downloadUrls(String urls, JSCallback jsCallback) {
        // The list is split on commas without trimming, so any spaces around an entry stay part of
        // that URL. Each entry gets its own thread, so files download in parallel and may finish
        // in any order.
        for (String url : urls.split(",")) {
            // The same callback is shared by every URL; it fires once per file that completes, and
            // the url field tells the results apart.
            downFile(url, jsCallback);
        }
    }

    /*
    设置扬声器，Android使用
     */
    @JSMethod
    public void setDefaultAudioRouteToSpeakerphone(Boolean speaker) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setDefaultAudioRouteToSpeakerphone(speaker);
    }

    /*
    设置扬声器，Android使用
     */
    @JSMethod
    public void setEnableSpeakerphone(Boolean speaker) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setEnableSpeakerphone(speaker);
    }

    /*
    查询扬声器是否开启，Android使用
     */
    @JSMethod(uiThread = false)
    public Boolean isSpeakerphoneEnabled() {
        // uiThread is false so the Boolean can be returned straight to the JS caller as a
        // synchronous result.
        return AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).isSpeakerphoneEnabled();
    }


    /*
    查询是否支持闪光灯，Android使用
     */
    @JSMethod(uiThread = false)
    public Boolean isCameraTorchSupported() {
        // Synchronous like isSpeakerphoneEnabled, returning the engine's answer directly.
        return AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).isCameraTorchSupported();
    }


    /*
    设置音量提示
     */
    @JSMethod
    public void enableAudioVolumeIndication(int interval, int smooth, boolean report_vad) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).enableAudioVolumeIndication(interval,smooth,report_vad);
    }

    /*
    设置上传音量
     */
    @JSMethod
    public void adjustRecordingSignalVolume(int volume) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).adjustRecordingSignalVolume(volume);
    }

    /*
    设置远端人音量
     */
    @JSMethod
    public void adjustUserPlaybackSignalVolume(int uid, int volume) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).adjustUserPlaybackSignalVolume(uid,volume);
    }

    /*
    设置本地播放音量
     */
    @JSMethod
    public  void adjustPlaybackSignalVolume(int volume) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).adjustPlaybackSignalVolume(volume);
    }

    /*
    是否打开本地音频
     */
    @JSMethod
    public void enableLocalAudio(Boolean enabled) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).enableLocalAudio(enabled);
    }

    /*
    是否打开本地视频
     */
    @JSMethod
    public void enableLocalVideo(Boolean enabled) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).enableLocalVideo(enabled);
    }

    /*
    不发送本地音频流
     */
    @JSMethod
    public void muteLocalAudioStream(Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).muteLocalAudioStream(mute);
    }

    /*
    不发送本地视频流
     */
    @JSMethod
    public void muteLocalVideoStream(Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).muteLocalVideoStream(mute);
    }

    /*
    不接收远端音频流
     */
    @JSMethod
    public void muteRemoteAudioStream(int uid, Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).muteRemoteAudioStream(uid,mute);
    }

    /*
    不接受远端视频流
     */
    @JSMethod
    public void muteRemoteVideoStream(int uid, Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).muteRemoteVideoStream(uid,mute);
    }

    /*
    不接收所有音频
     */
    @JSMethod
    public void muteAllRemoteAudioStreams(Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).muteAllRemoteAudioStreams(mute);
    }

    /*
    不接收所有视频
     */
    @JSMethod
    public void muteAllRemoteVideoStreams(Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).muteAllRemoteVideoStreams(mute);
    }

    /*
    设置默认不接收远端音频
     */
    @JSMethod
    public void setDefaultMuteAllRemoteAudioStreams(Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setDefaultMuteAllRemoteAudioStreams(mute);
    }

    /*
    设置默认不接收远端视频
     */
    @JSMethod
    public void setDefaultMuteAllRemoteVideoStreams(Boolean mute) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setDefaultMuteAllRemoteVideoStreams(mute);
    }

    /*
    开始录音
     */
    @JSMethod
    public void startAudioRecording(JSONObject obj,JSCallback callback) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).startAudioRecording(obj,callback);
    }

    /*
    结束录音
     */
    @JSMethod
    public void stopAudioRecording() {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).stopAudioRecording();
    }

    /*
    打开闪光灯，Android使用
     */
    @JSMethod
    public void setCameraTorchOn(Boolean enabled) {
        AgoraEngineKit.sharedInstance(mWXSDKInstance.getContext()).setCameraTorchOn(enabled);
    }

    /**
     * Returns at once; the transfer happens on a new thread, and success is reported only through
     * the callback, on the main thread.
     */
    private void downFile(final String url, final JSCallback callback) {
        new Thread() {

            // Set once the target path is known and read later by the posted runnable, which uses
            // it to report filePath.
            private File file = null;

            @Override
            public void run() {
                try {
                    //判断是否有SD卡
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // When external storage is not mounted the thread ends silently, so the
                        // callback never fires for this URL.
                        return;
                    }

                    InputStream ins = null;
                    //建立连接
                    URL uri = new URL(url);
                    HttpURLConnection conn
                            = (HttpURLConnection) uri.openConnection();
                    //设置连接超时为50秒
                    conn.setConnectTimeout(50 * 1000);
                    // Calling getInputStream here opens the connection and sends the request, and
                    // the line below receives the same response stream. The timeout set above
                    // limits only connecting, at 50 * 1000 = 50000 ms.
                    Log.e("TAG","conn"+conn.getInputStream());

                    //获取输入流
                    ins = conn.getInputStream();

                    //设置文件的存放目录
                    createSDDir("Download");
                    // The file name is everything after the last slash, so a URL ending in
                    // /music/bgm.mp3 is saved as Download/bgm.mp3. A second download with the same
                    // name overwrites the first.
                    file = new File(Environment.getExternalStorageDirectory().getCanonicalFile() + "/Download/" + url.substring(url.lastIndexOf("/") + 1));
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(ins);

                    //存放的buf
                    byte[] buffer = new byte[1024];
                    int len;
                    // getContentLength returns -1 when the server sends no length, and that case
                    // is handled below.
                    long total = conn.getContentLength();
                    long current = 0;

                    while (true) {

                        len = ins.read(buffer);

                        // With a known length the loop stops at end of stream. A body of length 0
                        // breaks on the first read, so progress is never computed and the callback
                        // does not fire.
                        if (len == -1 && total >= 0) {
                            break;
                        } else {
                            // Without a content length the total is known only at the end of
                            // the stream, so the progress reaches 100 there.
                            if (len == -1) {
                                // Unknown length: at end of stream the total becomes the byte
                                // count read so far, and a zero-length write runs. The progress
                                // then computes to 100, the completion callback fires, and the
                                // next read returns -1 again with total now non-negative, so the
                                // loop breaks. If nothing was read, 0.0 / 0 is NaN, which casts to
                                // 0, so no callback fires.
                                total = current;
                                len = 0;
                            }

                            fos.write(buffer, 0, len);
                            current += len;

                            //更新进度，下载完成时回调
                            final int progress = (int) ((double) current * 100 / total);

                            // One runnable is posted per chunk read, for example 4 posts for a
                            // 4096-byte file read 1024 bytes at a time. Only those where progress
                            // is exactly 100 do anything; 2048 of 4096 gives 50 and is ignored.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // With a known length, the integer truncation means only the
                                    // chunk that makes current equal to total yields 100. So for
                                    // each successful file the callback fires once, with url and
                                    // filePath.
                                    if(progress == 100){
                                        JSONObject jsonObject =  new JSONObject();
                                        try {
                                            jsonObject.put("url",url);
                                            jsonObject.put("filePath",file.toString());
                                            if(callback != null){
                                                // invokeAndKeepAlive keeps the callback usable,
                                                // which is what lets the same callback report every
                                                // URL from downloadUrls.
                                                callback.invokeAndKeepAlive(jsonObject);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        }

                    }


                    // Closing bis also closes the stream it wraps, and ins.close runs afterwards.
                    fos.close();
                    bis.close();
                    ins.close();

                } catch (Exception ex) {
                    // The posted runnable has an empty body, so a failed download only prints a
                    // stack trace and the JS side receives no callback for that URL.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    ex.printStackTrace();
                }

            }

        }.start();

    }

    /**
     * mkdir creates only the last directory level and returns false if it already exists; that
     * result is ignored. downFile also ignores the returned File and builds its own path.
     */
    public File createSDDir(String name) {

        //在SD卡根目录下创建指定名称的文件夹
        File dirFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + name);
        dirFile.mkdir();

        return dirFile;
    }

    /**
     * Empty, so tearing down a page does not stop any download threads still running and does not
     * release the engine.
     */
    @Override
    public void destroy() {
    }
}
