/*
 * Tests the media-channel wrapper: the exit dialog, update info, the APK update dialog with
 * download, pause, resume and retry, restoring a closed dialog, opening the installer and passing
 * lifecycle calls to the channel core. setUp reads server_url from the app's cg_sdk_config.json
 * asset and starts a MediaServer there. That server offers the build's own resource APK as version
 * 156, "1.17.9", so a download can be compared byte for byte. Results come back through a
 * UnityMessages delegate, and each error message holds a JSON string whose uni_code the tests
 * compare.
 */
package com.caltanix.sdk.unity3d.core;

import static com.caltanix.sdk.TestSupport.idle;
import static com.caltanix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.appupdate.AppUpdateFileStore;
import com.caltanix.sdk.appupdate.CGAppUpdateController;
import com.unity3d.player.DDUnityLaunchActivity;
import com.velrerio.china.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import local.server.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CGSdkMediaCNWrapperTest {
    private final TestSupport.UnityMessages unity = new TestSupport.UnityMessages();
    private DDUnityLaunchActivity activity;
    private MediaServer server;
    private String serverUrl;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        // The update controller keeps its session between tests; each test starts with none.
        TestSupport.setStatic(CGAppUpdateController.class, "activeSession", null);
        // The downloader is static too; clearing it keeps a download from an earlier test out of
        // this one.
        TestSupport.setStatic(CGAppUpdateController.class, "activeDownloader", null);
        activity = TestSupport.startProgram();
        // Reading the same asset puts the MediaServer at the URL found in the app's config.
        try (InputStream in = activity.getAssets().open("cg_sdk_config.json")) {
            serverUrl = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("media_channel").getString("server_url");
        }
        // The APK served is the app's own package as the build made it (version code 156).
        Properties config = new Properties();
        // The properties give the path of the resource APK built for the unit tests, and that file
        // is what the server sends.
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        File apkFile = new File(config.getProperty("android_resource_apk"));
        apk = Files.readAllBytes(apkFile.toPath());
        server = new MediaServer(serverUrl, apkFile, 156, "1.17.9");
        server.start();
        CGSdkMediaCNWrapper.setDelegate(unity);
    }

    @After
    public void tearDown() {
        // Stops the server from setUp so that each test's server runs alone.
        server.stop();
    }

    private JSONObject awaitMessage(String function) throws Exception {
        waitFor(() -> unity.last(function) != null, 10_000);
        return unity.last(function);
    }

    private int errorCode(JSONObject message) throws Exception {
        // The error field is itself JSON text, so it is parsed before uni_code is read.
        return new JSONObject(message.getString("error")).getInt("uni_code");
    }

    private String info(String path) {
        // For the path "/download/app-156.apk" this gives a downloadUrl of serverUrl plus that
        // path, with the served version 156.
        return "{\"versionName\":\"1.17.9\",\"versionCode\":156,\"downloadUrl\":\"" + serverUrl + path + "\"}";
    }

    private Dialog openUpdateDialog(String path) {
        CGSdkMediaCNWrapper.startApkUpdate(info(path), "{\"title\":\"新版本 1.17.9\"}");
        // Runs the queued main-looper work so the dialog exists before getLatestDialog is called.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private TextView view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void callMediaExitUIAnswersThePlayersChoice() throws Exception {
        CGSdkMediaCNWrapper.callMediaExitUI(unity);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JSONObject answer = new JSONObject(awaitMessage("OnCallMediaExitUICallback").getString("message"));
        assertTrue(answer.getBoolean("exit"));
    }

    @Test
    public void getAppUpdateInfoGivesTheServersInfo() throws Exception {
        CGSdkMediaCNWrapper.getAppUpdateInfo();
        JSONObject info = new JSONObject(awaitMessage("OnAppUpdateInfoSuccess").getString("message"));
        assertEquals(156, info.getLong("versionCode"));
        assertEquals(serverUrl + "/download/app-156.apk", info.getString("downloadUrl"));
    }

    @Test
    public void startApkUpdateDownloadsTheServedFileFromTheDialog() throws Exception {
        Dialog dialog = openUpdateDialog("/download/app-156.apk");
        assertTrue(dialog.isShowing());
        assertEquals("新版本 1.17.9", view(dialog, R.id.cg_app_update_title).getText().toString());
        assertEquals("立即更新", view(dialog, R.id.cg_app_update_primary).getText().toString());

        view(dialog, R.id.cg_app_update_primary).performClick();
        File file = new File(awaitMessage("OnDownloadCompleted").getString("message"));
        assertNotNull(unity.last("OnDownloadStart"));
        // The last progress message must read exactly 100 percent.
        assertEquals(100.0, new JSONObject(unity.last("OnDownloadProgress").getString("message")).getDouble("percent"), 0);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The dialog closes once the download completes.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pausedDownloadResumesFromWhereItStopped() throws Exception {
        // A 300 ms delay per chunk keeps the download running long enough for the second click to
        // pause it.
        server.chunkDelayMs = 300;
        Dialog dialog = openUpdateDialog("/download/app-156.apk");
        TextView primary = view(dialog, R.id.cg_app_update_primary);
        primary.performClick();
        awaitMessage("OnDownloadProgress");
        // The second click pauses the download, and the primary label changes to "继续".
        primary.performClick();
        JSONObject paused = new JSONObject(awaitMessage("OnDownloadPaused").getString("message"));
        assertEquals("继续", primary.getText().toString());

        // Without the delay, the third click resumes the download and it finishes quickly.
        server.chunkDelayMs = 0;
        primary.performClick();
        awaitMessage("OnDownloadResumed");
        File file = new File(awaitMessage("OnDownloadCompleted").getString("message"));
        // The resume asks for the rest of the file from where it paused. If the pause reported
        // 4096 downloaded bytes, the Range header must be "bytes=4096-".
        assertEquals("bytes=" + paused.getLong("downloadedBytes") + "-", server.lastRange);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadReportsItsErrorAndOffersRetry() throws Exception {
        // The server has no file at this path, so the download fails with 201230023 and the
        // primary label changes to "重试".
        Dialog dialog = openUpdateDialog("/download/missing.apk");
        view(dialog, R.id.cg_app_update_primary).performClick();
        assertEquals(201230023, errorCode(awaitMessage("OnDownloadFailed")));
        assertEquals("重试", view(dialog, R.id.cg_app_update_primary).getText().toString());
    }

    @Test
    public void badInfoJsonIsRefused() throws Exception {
        // Text that is not JSON is refused with 201230021, even when the options are null.
        CGSdkMediaCNWrapper.startApkUpdate("not json", null);
        assertEquals(201230021, errorCode(awaitMessage("OnDownloadFailed")));
    }

    @Test
    public void restoreApkUpdateReopensTheClosedDialogOfTheStoredSession() throws Exception {
        // setUp cleared the session, so restoring fails with the same code, 201230021.
        CGSdkMediaCNWrapper.restoreApkUpdate();
        assertEquals(201230021, errorCode(awaitMessage("OnRestoreFailed")));

        Dialog dialog = openUpdateDialog("/download/app-156.apk");
        // Closing the dialog keeps the session, so the later restore can show the dialog again.
        dialog.findViewById(R.id.cg_app_update_close).performClick();
        awaitMessage("OnDialogClosed");
        assertFalse(dialog.isShowing());

        CGSdkMediaCNWrapper.restoreApkUpdate();
        awaitMessage("OnRestoreSuccess");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installApkOpensTheInstallerOnTheFileAndRefusesABlankPath() throws Exception {
        // A path of only a blank is refused with 201230026.
        CGSdkMediaCNWrapper.installApk(" ");
        assertEquals(201230026, errorCode(awaitMessage("OnInstallFailed")));

        // The file goes into the update store's directory, and the installer intent must carry the
        // APK MIME type and point to app.apk.
        File file = new File(AppUpdateFileStore.directory(activity), "app.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        CGSdkMediaCNWrapper.installApk(file.getAbsolutePath());
        awaitMessage("OnInstallOpenSuccess");
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("app.apk", installer.getData().getLastPathSegment());
    }

    @Test
    public void lifecycleAndActivityResultsReachTheChannelCore() throws Exception {
        // The channel core receives the calls only in the media-CN build, so this test first
        // checks that flag.
        assertTrue(ContextConstantUtils.IS_MEDIA_CN);
        ActivityController<DDUnityLaunchActivity> launch = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        // Clears what was logged during setUp and activity setup, so only the calls below are
        // compared.
        ShadowLog.clear();
        launch.pause().stop().restart().resume();
        shadowOf(launch.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        launch.pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CGMediaCore")) {
            calls.add(item.msg);
        }
        // A restart produces onRestart, onStart and onResume in that order, and a result logs its
        // request code, such as "onActivityResult 7".
        assertEquals(List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onActivityResult 7",
                "onPause", "onStop", "onDestroy"), calls);
    }
}
