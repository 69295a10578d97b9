/*
 * Calls the web module's analyticsLogEventWithJson directly and checks that the JSON's properties
 * reach the analytics record of that event name, read back through AppTestBase.analytics.
 */
package com.brirenex.kms.web.module;

import static org.junit.Assert.assertEquals;

import com.brirenex.kms.web.WebService;
import com.fenvitra.iris.adventure.AppTestBase;

import org.junit.Test;

/** Analytics from the web bundle: WebReactJavaModule.analyticsLogEventWithJson. */
public class WebReactJavaModuleAnalyticsTest extends AppTestBase {

    @Test
    public void analyticsLogEventWithJsonRecordsTheEvent() throws Exception {
        WebService.getInstance().getCurrentReactContext().getNativeModule(WebReactJavaModule.class)
                .analyticsLogEventWithJson("kms_web_open", "{\"url\":\"https://example.com\"}");
        assertEquals("https://example.com",
                analytics("kms_web_open").get(0).getJSONObject("properties").getString("url"));
    }
}
