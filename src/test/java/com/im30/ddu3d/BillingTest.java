/*
 * Drives the Google Play purchase path through MainActivity against the billing client's in-memory
 * store. It checks what reaches the game under OnSDKPay, onCallPayInfo, onQuerySKUFail and
 * LogToServerInBill. Each test seeds two products, launches, sets a game uid, and usually
 * initialises billing, idling the main looper so posted billing callbacks run. Purchases are
 * cancelled unless setPaysForTest(true) is called, and an owned purchase blocks buying that
 * product again until it is consumed.
 */
package com.im30.ddu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingTest extends GameTest {
    /**
     * Runs after GameTest's reset has emptied the store, so these two are the whole catalogue;
     * uid7 comes back as uuid in pay results.
     */
    @Before
    public void start() {
        BillingClient.addProduct("ddgp_1", BillingClient.ProductType.INAPP, "$0.99", "USD");
        BillingClient.addProduct("ddgp_2", BillingClient.ProductType.INAPP, "$1.99", "USD");
        launch();
        activity.SetGameUid("uid7");
    }

    private void initPay() {
        activity.InitGooglePay();
        // Runs the posted setup and product-detail callbacks, so prices have reached the game
        // before the test goes on.
        idle();
    }

    /** Buys skuId and returns the last OnSDKPay the game received. */
    private JSONObject pay(String skuId, String selfOrderId) throws Exception {
        // The request is built by string joining, so skuId and selfOrderId must not contain
        // quotes.
        activity.SDKPay("{\"skuId\":\"" + skuId + "\",\"selfOrderId\":\"" + selfOrderId + "\"}");
        idle();
        List<String> payments = values("OnSDKPay");
        // Takes the last OnSDKPay because results of earlier pays in the same test stay in
        // received.
        return new JSONObject(payments.get(payments.size() - 1));
    }

    /** Consumes orderId as the game does, and lets the one-second delay pass. */
    private void consume(String orderId) {
        activity.ConsumeCallback(orderId, 99);
        // idle() alone would leave the delayed consume pending; advancing the clock by one second
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Restores and returns the purchases sent again, waiting for the background query. */
    private List<String> restore() throws Exception {
        // Cleared so that only the purchases sent again are counted.
        received.clear();
        activity.queryPurchaseOrder();
        // The purchase query runs off the main thread, so this polls up to 200 rounds of 10 ms
        // (about two seconds), idling each round to run posted callbacks. It stops as soon as one
        // OnSDKPay arrives.
        for (int i = 0; i < 200 && values("OnSDKPay").isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return values("OnSDKPay");
    }

    @Test
    public void initSendsPrices() {
        initPay();
        // The currency comes first, then a bar, then id:price; for each product in the order
        // added, with a trailing semicolon.
        assertEquals(Arrays.asList("{\"data\":\"USD|ddgp_1:$0.99;ddgp_2:$1.99;\"}"), values("onCallPayInfo"));
    }

    @Test
    public void initWithUnknownProductsFails() {
        // With the catalogue emptied, the product query finds no details, which the game sees as
        // one onQuerySKUFail and no price list.
        BillingClient.resetStore();
        initPay();
        assertEquals(1, values("onQuerySKUFail").size());
        assertEquals(0, values("onCallPayInfo").size());
    }

    @Test
    public void paidPurchaseReachesGameWithGameUidAsUuid() throws Exception {
        initPay();
        BillingClient.setPaysForTest(true);
        JSONObject paid = pay("ddgp_1", "order-1");
        assertEquals("0", paid.getString("code"));
        assertEquals("ddgp_1", paid.getString("productId"));
        assertEquals("order-1", paid.getString("selfOrderID"));
        assertEquals("uid7", paid.getString("uuid"));
        // signData holds the purchase's own JSON, so its orderId matches the one reported.
        assertEquals(paid.getString("orderId"), new JSONObject(paid.getString("signData")).getString("orderId"));
        // Two tracking points, in order: one when the flow starts and one on success.
        assertEquals(Arrays.asList("Pay.ToPayForGoogle", "Pay.GooglePaySuccess"), values("LogToServerInBill"));
    }

    @Test
    public void failedPurchasesCarryCodeAndSelfOrderId() throws Exception {
        initPay();
        JSONObject cancelled = pay("ddgp_1", "order-1");
        // Game-facing codes seen in these tests: 1 when the store cancels, 2 when the product is
        // already owned, 3 for an unknown sku.
        assertEquals("1", cancelled.getString("code"));
        assertEquals("order-1", cancelled.getString("selfOrderID"));

        BillingClient.setPaysForTest(true);
        pay("ddgp_1", "order-2");
        // order-2 was paid and never consumed, so the store answers "already owned" for order-3.
        JSONObject owned = pay("ddgp_1", "order-3");
        assertEquals("2", owned.getString("code"));
        assertEquals("order-3", owned.getString("selfOrderID"));
    }

    @Test
    public void unknownSkuFailsAndQueriesAgain() throws Exception {
        initPay();
        JSONObject unknown = pay("ddgp_9", "order-1");
        assertEquals("3", unknown.getString("code"));
        assertEquals("order-1", unknown.getString("selfOrderID"));
        // An unknown sku triggers a second product query, so prices are sent again.
        assertEquals(2, values("onCallPayInfo").size());
    }

    @Test
    public void payBeforeInitSendsNothing() {
        activity.SDKPay("{\"skuId\":\"ddgp_1\",\"selfOrderId\":\"order-1\"}");
        idle();
        // Without InitGooglePay nothing is sent at all, not even a failure.
        assertEquals(Collections.emptyList(), received);
    }

    @Test
    public void consumeLetsProductBeBoughtAgain() throws Exception {
        initPay();
        BillingClient.setPaysForTest(true);
        String orderId = pay("ddgp_1", "order-1").getString("orderId");
        consume(orderId);
        assertEquals("0", pay("ddgp_1", "order-2").getString("code"));
    }

    @Test
    public void consumeOfUnknownOrderConsumesNothing() throws Exception {
        initPay();
        BillingClient.setPaysForTest(true);
        pay("ddgp_1", "order-1");
        // An order id matching no purchase leaves the first purchase owned, so buying again still
        // fails with code 2.
        consume("GPA.unknown");
        assertEquals("2", pay("ddgp_1", "order-2").getString("code"));
    }

    @Test
    public void restoreSendsUnconsumedPurchasesOnly() throws Exception {
        initPay();
        BillingClient.setPaysForTest(true);
        String consumed = pay("ddgp_1", "order-1").getString("orderId");
        String kept = pay("ddgp_2", "order-2").getString("orderId");
        consume(consumed);

        // Only the unconsumed ddgp_2 purchase comes back, and it still carries its selfOrderID.
        List<String> restored = restore();
        assertEquals(1, restored.size());
        JSONObject again = new JSONObject(restored.get(0));
        assertEquals("0", again.getString("code"));
        assertEquals(kept, again.getString("orderId"));
        assertEquals("order-2", again.getString("selfOrderID"));
    }

    @Test
    public void purchaseIsAcknowledgedOnce() throws Exception {
        initPay();
        BillingClient.setPaysForTest(true);
        pay("ddgp_1", "order-1");
        // The acknowledged flag is read from the stored purchase JSON; the log count under tag
        // zfsdbg then shows the restore did not acknowledge a second time.
        assertTrue(new JSONObject(restore().get(0)).getString("signData").contains("\"acknowledged\":true"));
        long acknowledged = ShadowLog.getLogsForTag("zfsdbg").stream()
                .filter(log -> log.msg.equals("onAcknowledgePurchaseResponse success")).count();
        assertEquals(1, acknowledged);
    }

    @Test
    public void destroyEndsBillingConnection() {
        initPay();
        // Ends the billing connection, so the pay below sends nothing, not even a failure.
        controller.destroy();
        activity.SDKPay("{\"skuId\":\"ddgp_1\",\"selfOrderId\":\"order-1\"}");
        idle();
        assertEquals(0, values("OnSDKPay").size());
    }
}
