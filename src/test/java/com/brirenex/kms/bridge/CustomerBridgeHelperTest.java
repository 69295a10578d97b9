/*
 * Sends CustomerBridgeHelper.customerService a setUserInfo call, whose param is the player info as
 * JSON text, then a start call. It checks that the service plugin, logging under "PluginStandIn",
 * opened the help desk with exactly that info. It then removes the "Service" entry from
 * AgentManger's mPlugins and checks that the same two calls log nothing.
 */
package com.brirenex.kms.bridge;

import static org.junit.Assert.assertEquals;

import com.belsalix.xsdk.AgentManger;
import com.fenvitra.iris.adventure.AppTestBase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Unity's customer-service calls reach the service plugin. */
public class CustomerBridgeHelperTest extends AppTestBase {

    @Test
    public void setUserInfoThenStartOpensTheHelpDeskForThatPlayer() throws Exception {
        JSONObject info = new JSONObject().put("userId", "42").put("userAccount", "iris").put("gameName", "Iris")
                .put("gameVersion", "1.3.3").put("userAccounts", "iris,guest").put("channel", "googleplay");
        CustomerBridgeHelper.customerService(new JSONObject().put("method", "setUserInfo").put("param", info.toString()).toString());
        CustomerBridgeHelper.customerService("{\"method\":\"start\"}");
        List<String> reports = logs("PluginStandIn");
        String last = reports.get(reports.size() - 1);
        // The log line has text before the JSON, so parsing starts at the first brace.
        JSONObject opened = new JSONObject(last.substring(last.indexOf('{')));
        // Equal key counts plus equal values for every key mean no field was dropped, added or
        // changed.
        assertEquals(info.length(), opened.length());
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(info.getString(key), opened.getString(key));
        }

        // Without a service plugin both calls do nothing.
        ((Map<?, ?>) ReflectionHelpers.getField(AgentManger.getInstance(), "mPlugins")).remove("Service");
        CustomerBridgeHelper.customerService(new JSONObject().put("method", "setUserInfo").put("param", info.toString()).toString());
        CustomerBridgeHelper.customerService("{\"method\":\"start\"}");
        // With no "Service" plugin, the number of log lines stays as it was.
        assertEquals(reports.size(), logs("PluginStandIn").size());
    }
}
