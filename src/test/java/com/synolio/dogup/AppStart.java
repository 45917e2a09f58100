package com.synolio.dogup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start outside a device: Robolectric starts MainActivity, then one plugin call is made
 * as the web layer makes it and the bridge's answer is printed. Not part of the test run; see the
 * README: mvn -B -q test -Dtest=AppStart -Dcall='{"pluginId":..,"methodName":..,"options":{..}}'
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHarness {
    @Test
    public void start() throws Exception {
        // Calls AppUpdate.getAppInfo when no -Dcall property is given.
        JSONObject message = new JSONObject(System.getProperty("call",
            "{\"pluginId\":\"AppUpdate\",\"methodName\":\"getAppInfo\",\"options\":{}}"));
        startApp();
        // Missing options are sent as "{}", because post always parses options as a JSON object.
        JSONObject answer = call(message.getString("pluginId"), message.getString("methodName"),
            message.optJSONObject("options") == null ? "{}" : message.getJSONObject("options").toString());
        // Printed in the same form the bridge evaluates in the WebView.
        System.out.println("window.Capacitor.fromNative(" + answer + ")");
    }
}
