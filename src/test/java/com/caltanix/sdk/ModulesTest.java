/*
 * Robolectric tests drive the SDK's marketing and support modules end to end. startProgram from
 * TestSupport starts the program from its shipped config and returns the game activity. Each test
 * then checks helper registration, lifecycle forwarding, page calls by name, the survey page and
 * the data-link user events. Results are read from what was recorded: delegate answers, ShadowLog
 * lines, the data-link service's event list and the recorder helper's call list. The helpers are
 * singletons, so setUp resets their flags and lists before each test, keeping tests independent of
 * run order.
 */
package com.caltanix.sdk;

import static com.caltanix.sdk.TestSupport.getField;
import static com.caltanix.sdk.TestSupport.setStatic;
import static com.caltanix.sdk.TestSupport.startProgram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.optional.datalink.api.DataLinkReportService;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.marketing.CGMarketing;
import com.caltanix.sdk.marketing.bytedancedatalink.CGBytedanceDatalinkHelper;
import com.caltanix.sdk.marketing.wjx.CGWjxHelper;
import com.caltanix.sdk.marketing.wjx.FullScreenWebViewActivity;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.support.recorder.CGRecorderHelper;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.gson.JsonObject;
import com.unity3d.player.DDUnityLaunchActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * openSurvey expects the helper to turn id "123" and params uid=7, name=ann into exactly this
     * URL, with the query keys in the order they were added.
     */
    private static final String SURVEY_URL = "https://www.wjx.cn/vm/123.aspx?uid=7&name=ann";
    /**
     * Each delegate answer is appended here in order; a null entry is a survey that finished with
     * no error.
     */
    private final List<CGError> answers = new ArrayList<>();
    private final CGWjxHelper.OpenWjxSurveyDelegate delegate = answers::add;

    @Before
    public void setUp() throws Exception {
        // The helpers are singletons that outlive each test's program.
        setHelper(CGWjxHelper.getInstance(), CGWjxHelper.class, "isExecuting", false);
        // The flag is declared on BaseMarketingHelper, so the field is looked up on that class,
        // not on the subclass.
        setHelper(CGBytedanceDatalinkHelper.getInstance(), BaseMarketingHelper.class, "helperInitialized", false);
        // Clearing the recorded events and calls keeps one test's traffic out of the next test's
        // assertions.
        DataLinkReportService.getInstance().getEvents().clear();
        CGRecorderHelper.getInstance().calls.clear();
    }

    private static void setHelper(Object helper, Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared by type itself, which is why callers pass the
        // declaring class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(helper, value);
    }

    private static boolean logged(String text) {
        // Matches a substring of any android.util.Log message Robolectric has captured so far.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void modulesStartFromShippedConfigAndSkipBadAdapters() throws Exception {
        startProgram();
        assertTrue(CGMarketing.getInstance().isModuleInitialized());
        Map<?, ?> helpers = (Map<?, ?>) getField(CGMarketing.getInstance(), CGMarketing.class, "marketingHelpers");
        // Sorting makes the check independent of the map's iteration order.
        assertEquals("[bytedance_datalink, wjx]", helpers.keySet().stream().sorted().toList().toString());
        assertTrue(CGSupport.getInstance().isModuleInitialized());
        assertFalse(logged("Support Module initialize failed"));
        // This version holds no helper for "rate": it is skipped.
        CGSupport.getInstance().initialize(new JSONObject("{\"adapters\":[\"rate\"],\"rate\":{}}"));
        assertFalse(CGSupport.getInstance().isHelperEnabled("rating"));
        assertTrue(logged("Support Module initialize failed"));
        // "adjust" has no config object; "survey" has no helper class: both are skipped.
        CGMarketing.getInstance().initialize(new JSONObject("{\"adapters\":[\"adjust\",\"survey\"]}"));
        assertTrue(logged("Marketing Module initialize failed"));
        // Still only the two helpers from startup: the failing adapters neither add entries nor
        // remove the existing ones.
        assertEquals(2, helpers.size());
    }

    @Test
    public void lifecycleAndActivityResultsReachModuleHelpers() throws Exception {
        startProgram();
        // After reinitializing with only the recorder adapter, the recorder's calls start with
        // "initialize" and then follow the lifecycle in the order the controller drives it.
        CGSupport.getInstance().initialize(new JSONObject("{\"adapters\":[\"recorder\"],\"recorder\":{}}"));
        // setup() runs create, start and resume. Only start and resume appear in the expected
        // calls, not create.
        ActivityController<DDUnityLaunchActivity> game = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        game.pause().stop();
        // Request code 9 must arrive as "result 9", between stop and destroy, in the order of the
        // calls.
        CGSdk.onActivityResult(game.get(), 9, Activity.RESULT_OK, null);
        game.destroy();
        assertEquals(Arrays.asList("initialize", "start", "resume", "pause", "stop", "result 9", "destroy"),
                CGRecorderHelper.getInstance().calls);
    }

    @Test
    public void supportMethodsOpenByNameAndFailuresAreCaught() throws Exception {
        startProgram();
        CGSupport.openSupportMethod("recorder", "openPage");
        // Neither a missing method nor a throwing one may escape as an exception or add a recorded
        // call.
        CGSupport.openSupportMethod("recorder", "noSuchPage");
        CGSupport.openSupportMethod("recorder", "failingPage");
        assertEquals(Arrays.asList("openPage"), CGRecorderHelper.getInstance().calls);
    }

    private FullScreenWebViewActivity openSurvey(Activity game) {
        JsonObject params = new JsonObject();
        params.addProperty("uid", 7);
        params.addProperty("name", "ann");
        CGWjxHelper.getInstance().openWjxSurvey("123", params, delegate);
        // The helper starts the page activity with the URL as an extra. Robolectric records that
        // intent instead of launching it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(SURVEY_URL, intent.getStringExtra("url"));
        // The page is built from that same intent, so it reads the URL the helper put in.
        return Robolectric.buildActivity(FullScreenWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void surveyOpensLoadingAndReturnButtonCancels() throws Exception {
        FullScreenWebViewActivity page = openSurvey(startProgram());
        // The web view loaded the exact survey URL, and a loading dialog is showing meanwhile.
        assertEquals(SURVEY_URL, shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.dialog.isShowing());
        // The return button is found by resource name, as the SDK finds it, and then clicked.
        page.findViewById(ResourceUtils.getId(page, "return_game")).performClick();
        assertTrue(page.isFinishing());
        assertFalse(page.dialog.isShowing());
        // Leaving by the button reports exactly one user cancel.
        assertEquals(Arrays.asList(CGError.CGUserCancelled), answers);
    }

    @Test
    public void surveyBackCancelsAndSojumpIndexFinishes() throws Exception {
        DDUnityLaunchActivity game = startProgram();
        FullScreenWebViewActivity page = openSurvey(game);
        // Back on the page gives the first cancel answer.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        page = openSurvey(game);
        // A navigation whose URL carries sojumpindex must finish the page.
        final WebViewTestRequest request = new WebViewTestRequest(SURVEY_URL + "&sojumpindex=3");
        // Calls the page's own client directly, as the WebView would on a main-frame navigation.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request);
        assertTrue(page.isFinishing());
        // The finish answers null, meaning no error, after the earlier cancel.
        assertEquals(Arrays.asList(CGError.CGUserCancelled, null), answers);
    }

    @Test
    public void surveyErrorsAnswerTheDelegate() throws Exception {
        DDUnityLaunchActivity game = startProgram();
        CGWjxHelper helper = CGWjxHelper.getInstance();
        // An empty survey id answers CGParamsError without opening anything.
        helper.openWjxSurvey("", null, delegate);
        // A survey is now running, so the next open answers CGFunctionExecuting.
        openSurvey(game);
        helper.openWjxSurvey("124", null, delegate);
        // onClose(false) ends the running survey with CGUserCancelled and frees the helper for the
        // next open.
        helper.onClose(false);
        // With the module marked uninitialized, an open answers CGUnConfiguredFPCS.
        helper.moduleInitialized = false;
        helper.openWjxSurvey("124", null, delegate);
        helper.moduleInitialized = true;
        // Clearing the weak activity reference leaves the helper no activity, so the next open
        // answers CGActivityIsNull.
        setStatic(ContextConstantUtils.class, "currentActivity", new WeakReference<Activity>(null));
        helper.openWjxSurvey("124", null, delegate);
        // Five answers in the order of the steps above; the successful open adds none of its own.
        assertEquals(Arrays.asList(CGError.CGParamsError, CGError.CGFunctionExecuting, CGError.CGUserCancelled,
                CGError.CGUnConfiguredFPCS, CGError.CGActivityIsNull), answers);
    }

    @Test
    public void datalinkStartsThroughHostAndReportsUserEvents() throws Exception {
        startProgram();
        // The host SDK's init config must carry the package channel read from the shipped config.
        assertEquals("velrerio_official", GBCommonSDK.getInitConfig().getPackageChannel());
        CGMarketing.getInstance().onUserLogin("42");
        CGMarketing.getInstance().onNewUser("42");
        List<String> events = DataLinkReportService.getInstance().getEvents();
        // Three events: the active event from startup, then one for each user call.
        assertEquals(3, events.size());
        assertEquals("active", events.get(0));
        // Login carries extra text after the user id, so only its prefix is checked.
        assertTrue(events.get(1).startsWith("login 42 "));
        assertEquals("register 42", events.get(2));
    }

    @Test
    public void datalinkQueuesUserEventsUntilStartedAndDropsThemWhenStartFails() throws Exception {
        DDUnityLaunchActivity game = startProgram();
        CGBytedanceDatalinkHelper helper = CGBytedanceDatalinkHelper.getInstance();
        JSONObject enabled = new JSONObject("{\"enable\":true}");
        // With enable set to false the helper stays unstarted, and the login sent now never shows
        // up among the final events.
        helper.initialize(new JSONObject("{\"enable\":false}"));
        helper.onUserLogin("dropped");
        setStatic(ContextConstantUtils.class, "currentActivity", new WeakReference<Activity>(null));
        // With no current activity this enabled start does not take place.
        helper.initialize(enabled);
        ContextConstantUtils.setCurrentActivity(game);
        // Sent before the next initialize, yet present in the final list, so it was held until the
        // helper started.
        helper.onNewUser("kept");
        helper.initialize(enabled);
        // The game-active event is sent once, at the program's start.
        assertEquals(Arrays.asList("active", "register kept"), DataLinkReportService.getInstance().getEvents());
    }

    /**
     * A main-frame navigation the WebView hands its client.
     */
    private static class WebViewTestRequest implements WebResourceRequest {
        /**
         * Parsed once, so every getUrl call hands the client the same Uri.
         */
        private final Uri url;

        WebViewTestRequest(String url) {
            this.url = Uri.parse(url);
        }

        public Uri getUrl() {
            return url;
        }

        /**
         * Main frame, no redirect, with a gesture, GET and no headers: the values an ordinary
         * user-clicked navigation carries.
         */
        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return true;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return Map.of();
        }
    }
}
