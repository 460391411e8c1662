/*
 * Drives the CN payment wrapper against a local PaymentServer and checks the Unity messages it
 * sends. setUp resets the helper's static state, starts the program, serves orders at the helper's
 * own payment URL and logs in user u42. The captured delegate also plays the player: when an order
 * is created with a cargo that starts with "pay:", it marks that order paid on the server. Each
 * test therefore picks a paid or unpaid outcome through its cargo. Most checks read the latest
 * message with a given callback name, and some tests clear the list so that older messages cannot
 * answer.
 */
package com.caltanix.sdk.unity3d;

import static com.caltanix.sdk.TestSupport.setStatic;
import static com.caltanix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.payment.cnmedia.CGMediaChPayManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import local.server.PaymentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CGPaymentCNWrapperTest {
    private PaymentServer server;
    private TestSupport.UnityMessages unity;

    @Before
    public void setUp() throws Exception {
        // The order params are static and would otherwise carry over from an earlier test. The
        // 2004 case in buyFailsWithoutUsableOrderParamsOrOnServerError relies on buy starting with
        // none.
        setStatic(CGCnmediaHelper.class, "mediaChPayOrderParams", null);
        // mHelperStarted is private, so reflection resets it to false. Without this,
        // canMakePurchases could already be true and the first assertFalse would not hold.
        Field started = CGCnmediaHelper.class.getDeclaredField("mHelperStarted");
        started.setAccessible(true);
        started.set(CGCnmediaHelper.getInstance(), false);
        TestSupport.startProgram();
        // The server listens at the URL the helper reports, so the helper's order requests reach
        // it.
        server = PaymentServer.start(CGCnmediaHelper.getInstance().getPaymentServerUrl());
        // Logged in as u42, as the account's login tells the program.
        ContextConstantUtils.setCurrentUser(new UserInfo("u42", "session"));
        CGCnmediaHelper.getInstance().onUserLogin("u42");
        unity = new TestSupport.UnityMessages() {
            @Override
            public void onUnityCallBack(String message) {
                // super records the message first, so the list's last element is the one just
                // sent.
                super.onUnityCallBack(message);
                // The player pays in the channel's cashier once the order exists.
                JSONObject sent = messages.get(messages.size() - 1);
                // Only cargos with the "pay:" prefix get paid. For example "pay:9" ends in
                // OnPaymentPurchaseSuccess, while "cargo-7" stays unpaid and ends in
                // OnPaymentPurchaseError.
                if (sent.optString("callbackFunctionName").equals("OnCreateOrderIdComplete") && sent.optString("throughCargo").startsWith("pay:")) {
                    server.markPaid(sent.optString("providerOrderId"));
                }
            }
        };
        CGPaymentCNWrapper.setDelegate(unity);
    }

    /**
     * Polls for up to 10000 ms until a message with this callback name exists, then returns the
     * latest one. An older message with the same name also satisfies it unless the list was
     * cleared.
     */
    private JSONObject await(String functionName) throws Exception {
        waitFor(() -> unity.last(functionName) != null, 10000);
        return unity.last(functionName);
    }

    private void startHelper() throws Exception {
        // The product ids go in as the text of a JSON array.
        CGPaymentCNWrapper.startHelper("[\"gems_60\",\"gems_300\"]");
        await("OnPaymentInitializeSuccess");
    }

    @Test
    public void startHelperSendsProductDetailsAndEnablesPurchases() throws Exception {
        assertFalse(CGPaymentCNWrapper.canMakePurchases());
        startHelper();
        // The message field holds the text of a JSON array of details, one per requested id and in
        // the same order.
        JSONArray details = new JSONArray(unity.last("OnPaymentInitializeSuccess").getString("message"));
        assertEquals(2, details.length());
        assertEquals("gems_60", details.getJSONObject(0).getString("productId"));
        assertEquals("gems_300", details.getJSONObject(1).getString("productId"));
        assertTrue(CGPaymentCNWrapper.canMakePurchases());
    }

    @Test
    public void startHelperRejectsEmptyOrBadProductJsonAndMissingUser() throws Exception {
        // "[]" has no products and "gems_60" is not JSON; both must give 2002. The checks run
        // without waiting, so each error must already have arrived when startHelper returns.
        for (String products : new String[]{"[]", "gems_60"}) {
            CGPaymentCNWrapper.startHelper(products);
            assertEquals(2002, new JSONObject(unity.last("OnPaymentInitializeError").getString("error")).getInt("errorCode"));
            // Clearing the list makes the next check read only the error from its own call.
            unity.messages.clear();
        }
        // With no current user, startHelper fails with 2008 and purchases stay disabled.
        ContextConstantUtils.setCurrentUser(null);
        CGPaymentCNWrapper.startHelper("[\"gems_60\"]");
        assertEquals(2008, new JSONObject(unity.last("OnPaymentInitializeError").getString("error")).getInt("errorCode"));
        assertFalse(CGPaymentCNWrapper.canMakePurchases());
    }

    @Test
    public void buyUnpaidOrderCreatesTheOrderAndFails() throws Exception {
        startHelper();
        // appServerId reaches the server as appservid, next to the uid u42 from setUp.
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"amount\":\"6\",\"productName\":\"60 gems\",\"appServerId\":\"s1\"}");
        CGPaymentCNWrapper.buy("gems_60", "cargo-7");

        JSONObject created = await("OnCreateOrderIdComplete");
        String orderId = created.getString("providerOrderId");
        assertEquals("gems_60", created.getString("productId"));
        assertEquals("cargo-7", created.getString("throughCargo"));
        // server.order returns the stored order keyed by the server's own field names, such as
        // through_cargo.
        assertEquals("cargo-7", server.order(orderId).get("through_cargo"));
        assertEquals("u42", server.order(orderId).get("uid"));
        assertEquals("s1", server.order(orderId).get("appservid"));

        JSONObject error = new JSONObject(await("OnPaymentPurchaseError").getString("error"));
        // The cargo "cargo-7" has no "pay:" prefix, so the order stays unpaid and the error names
        // its id.
        assertEquals("order " + orderId + " unpaid", error.getString("errorMsg"));
        assertEquals("gems_60", error.getString("productId"));
        assertEquals("cargo-7", error.getString("throughCargo"));

        // Two buys at once: each order keeps its own product and cargo.
        unity.messages.clear();
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"amount\":\"6\"}");
        CGPaymentCNWrapper.buy("gems_60", "cargo-8");
        CGPaymentCNWrapper.buy("gems_300", "cargo-9");
        // Each buy reports one failure, so two errors mean both orders have finished.
        waitFor(() -> unity.messages.stream().filter(m -> m.optString("callbackFunctionName").equals("OnPaymentPurchaseError")).count() == 2, 10000);
        Map<String, String> orders = new HashMap<>();
        for (JSONObject m : unity.messages) {
            if (m.optString("callbackFunctionName").equals("OnCreateOrderIdComplete")) {
                Map<String, String> order = server.order(m.getString("providerOrderId"));
                // Maps each cargo to the product the server stored for it. The expected map proves
                // the two orders did not swap their data.
                orders.put(order.get("through_cargo"), order.get("product_id"));
            }
        }
        assertEquals(Map.of("cargo-8", "gems_60", "cargo-9", "gems_300"), orders);
    }

    @Test
    public void buyWithProviderOrderIdKeepsTheCargoAndSucceedsWhenPaid() throws Exception {
        startHelper();
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"amount\":\"30\"}");
        // The third argument is a provider order id. This test checks only that the cargo and the
        // amount reach the created order.
        CGPaymentCNWrapper.buy("gems_300", "pay:9", "PO-earlier");

        JSONObject created = await("OnCreateOrderIdComplete");
        assertEquals("pay:9", created.getString("throughCargo"));
        // The amount "30" from the params reaches the server unchanged.
        assertEquals("30", server.order(created.getString("providerOrderId")).get("amount"));
        JSONObject success = await("OnPaymentPurchaseSuccess");
        assertEquals("gems_300", success.getString("productId"));
        assertEquals("pay:9", success.getString("throughCargo"));
    }

    @Test
    public void buyFailsWithoutUsableOrderParamsOrOnServerError() throws Exception {
        startHelper();
        // After setUp there are no order params, so buy fails at once with 2004 and still echoes
        // the cargo "c1".
        CGPaymentCNWrapper.buy("gems_60", "c1");
        JSONObject error = new JSONObject(unity.last("OnPaymentPurchaseError").getString("error"));
        assertEquals(2004, error.getInt("errorCode"));
        assertEquals("c1", error.getString("throughCargo"));

        // Params without an amount fail before any order is created, with extra "amount is empty".
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"productName\":\"no amount\"}");
        CGPaymentCNWrapper.buy("gems_60", "c3");
        assertEquals("amount is empty", new JSONObject(unity.last("OnPaymentPurchaseError").getString("error")).getString("extra"));

        unity.messages.clear();
        // The amount "0" gets past the wrapper, but the server refuses it with 4001. No
        // OnCreateOrderIdComplete is sent, and the list was cleared so that an older one cannot
        // count.
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"amount\":\"0\"}");
        CGPaymentCNWrapper.buy("gems_300", "c4");
        error = new JSONObject(await("OnPaymentPurchaseError").getString("error"));
        assertEquals(4001, error.getInt("errorCode"));
        assertEquals("invalid amount '0' for gems_300", error.getString("errorMsg"));
        assertEquals("c4", error.getString("throughCargo"));
        assertNull(unity.last("OnCreateOrderIdComplete"));
    }

    @Test
    public void tryCompleteUnFinishPayWithHandsDeliversOrdersPaidLater() throws Exception {
        startHelper();
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"amount\":\"6\"}");
        CGPaymentCNWrapper.buy("gems_60", "late-1");
        String orderId = await("OnCreateOrderIdComplete").getString("providerOrderId");
        await("OnPaymentPurchaseError");

        // The order is paid only after its buy has failed. tryCompleteUnFinishPayWithHands then
        // reports success with the original product and cargo, and the server marks the order
        // delivered.
        server.markPaid(orderId);
        CGPaymentCNWrapper.tryCompleteUnFinishPayWithHands();
        JSONObject success = await("OnPaymentPurchaseSuccess");
        assertEquals("gems_60", success.getString("productId"));
        assertEquals("late-1", success.getString("throughCargo"));
        assertEquals("true", server.order(orderId).get("delivered"));
    }

    @Test
    public void refundPageIsShownAndClosedOrFailsWithoutChannel() throws Exception {
        // With the channel present, a refund page is needed; its positive button closes it and
        // sends OnRefundPageClosed.
        assertTrue(CGPaymentCNWrapper.needShowRefundPage());
        CGPaymentCNWrapper.showRefundPage();
        await("OnRefundPageShown");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("OnRefundPageClosed");

        // Removing the channel object turns needShowRefundPage false and makes showRefundPage fail
        // with 3004.
        setStatic(CGMediaChPayManager.class, "mediaChPay", null);
        assertFalse(CGPaymentCNWrapper.needShowRefundPage());
        CGPaymentCNWrapper.showRefundPage();
        assertEquals(3004, new JSONObject(unity.last("OnRefundPageFail").getString("error")).getInt("errorCode"));
    }
}
