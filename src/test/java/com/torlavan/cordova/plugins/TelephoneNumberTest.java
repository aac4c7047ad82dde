/*
 * Starts the TelephoneNumber plugin inside a real Cordova web view under Robolectric and drives it
 * through the same native bridge that page JavaScript uses. Setup builds the web view from
 * plugin.xml, opens the bridge with the prompt handshake and keeps its secret. Each test sets the
 * shadow permission state and line-one number, then calls get; a missing permission makes the
 * plugin ask, and answerRequest answers that request and collects the queued reply.
 */
package com.torlavan.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;

/** Runs the plugin in Cordova's own framework, joined as CordovaActivity joins it, from plugin.xml. */
@RunWith(RobolectricTestRunner.class)
public class TelephoneNumberTest {

    /**
     * The only permission the tests grant, deny, and expect the plugin to request.
     */
    private static final String PERMISSION = Manifest.permission.READ_PHONE_NUMBERS;

    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private ExposedJsApi bridge;
    /**
     * Token returned by the gap_init prompt, which every exec and retrieveJsMessages call must
     * pass back.
     */
    private int secret;
    /**
     * Pre-incremented in get, so callback ids run TelephoneNumber1, TelephoneNumber2, and so on
     * within one test.
     */
    private int calls;
    /**
     * The last request answered, so the next answerRequest waits for a newer one; it starts as
     * null.
     */
    private PermissionsRequest answered;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // Reads plugin.xml from the working directory, so the plugin entries come from the
        // plugin's own declaration.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaPreferences prefs = parser.getPreferences();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        webView.init(cordova, parser.getPluginEntries(), prefs);
        // Hands the plugin manager to cordova, which lets onRequestPermissionResult reach the
        // plugin later.
        cordova.onCordovaInit(webView.getPluginManager());

        // What cordova.js does on load: open the bridge, then call through _cordovaNative.
        WebView view = (WebView) webView.getView();
        JsPromptResult init = new JsPromptResult(r -> { });
        // The gap_init prompt opens the bridge, and the prompt's string result is the secret.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    private String get(String action) throws Exception {
        // Returns whatever replies are already queued, or null when the plugin has not answered
        // yet.
        return bridge.exec(secret, "TelephoneNumber", action, "TelephoneNumber" + ++calls, "[]");
    }

    private String answerRequest(int... grants) throws Exception {
        PermissionsRequest request = answered;
        // Polls up to 500 times, 10 ms apart, until a request differing by identity from the last
        // answered one appears.
        for (int i = 0; i < 500 && request == answered; i++) {
            request = shadowOf(activity).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertEquals(PERMISSION, request.requestedPermissions[0]);
        answered = request;
        // An empty grants array stands for a cancelled request.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
        // The reply queued by the permission callback is only collected here.
        return bridge.retrieveJsMessages(secret, false);
    }

    private void setNumber(String number) {
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void grantedPermissionGivesTheNumber() throws Exception {
        app().grantPermissions(PERMISSION);
        setNumber("+4755512345");
        assertTrue(get("get").endsWith("S01 TelephoneNumber1 s+4755512345"));
        // With the permission already held, the plugin answers at once and asks for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsRequestedThenTheNumberFollows() throws Exception {
        app().denyPermissions(PERMISSION);
        setNumber("+4755512345");
        // Nothing is queued while the permission request is pending.
        assertNull(get("get"));
        // Granting in the shadow application as well keeps its state in line with the granted
        // result passed next.
        app().grantPermissions(PERMISSION);
        assertTrue(answerRequest(PackageManager.PERMISSION_GRANTED).endsWith("S01 TelephoneNumber1 s+4755512345"));
    }

    @Test
    public void deniedPermissionIsAnError() throws Exception {
        app().denyPermissions(PERMISSION);
        setNumber("+4755512345");
        get("get");
        assertTrue(answerRequest(PackageManager.PERMISSION_DENIED).endsWith("F09 TelephoneNumber1 spermission denied"));
        // A cancelled request gives no grant results, and is a refusal too.
        get("get");
        // The second call gets callback id TelephoneNumber2.
        assertTrue(answerRequest().endsWith("F09 TelephoneNumber2 spermission denied"));
    }

    @Test
    public void noNumberIsAnError() throws Exception {
        app().grantPermissions(PERMISSION);
        // No line-one number was set in this test.
        assertTrue(get("get").endsWith("F09 TelephoneNumber1 sError"));
        // The same after the permission is asked for and granted.
        app().denyPermissions(PERMISSION);
        get("get");
        app().grantPermissions(PERMISSION);
        assertTrue(answerRequest(PackageManager.PERMISSION_GRANTED).endsWith("F09 TelephoneNumber2 sError"));
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        app().grantPermissions(PERMISSION);
        setNumber("+4755512345");
        // Only the action get is handled; any other name fails.
        assertTrue(get("set").endsWith("F09 TelephoneNumber1 sError"));
    }
}
