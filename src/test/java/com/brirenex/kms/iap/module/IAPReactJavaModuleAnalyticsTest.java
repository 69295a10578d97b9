/*
 * Calls the payment module's analytics methods directly and reads the records back through
 * AppTestBase.analytics, which parses the analytics log lines. An event is found by its event name
 * and a user operation by its type, and each check reads one value from properties.
 */
package com.brirenex.kms.iap.module;

import static org.junit.Assert.assertEquals;

import com.brirenex.kms.iap.IAPService;
import com.fenvitra.iris.adventure.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

/** Analytics from the payment bundle: IAPReactJavaModule's analytics methods. */
public class IAPReactJavaModuleAnalyticsTest extends AppTestBase {

    private static IAPReactJavaModule module() {
        return IAPService.getInstance().getCurrentReactContext().getNativeModule(IAPReactJavaModule.class);
    }

    @Test
    public void analyticsLogEventWithJsonRecordsTheEvent() throws Exception {
        module().analyticsLogEventWithJson("kms_iap_pay_start", "{\"product_id\":\"gem_1\"}");
        assertEquals("gem_1", analytics("kms_iap_pay_start").get(0).getJSONObject("properties").getString("product_id"));
    }

    @Test
    public void setUserPropertiesRecordsTheUserOperation() throws Exception {
        // user_add is matched as the record's type, not as an event name, and total_pay comes back
        // as a double.
        module().setUserProperties("user_add", "{\"total_pay\":4.99}");
        JSONObject props = analytics("user_add").get(0).getJSONObject("properties");
        assertEquals(4.99, props.getDouble("total_pay"), 0.001);
    }
}
