/*
 * Links Google Play billing to the game. It owns a BillingManager, acts as its IPurchaseHandler,
 * and turns callbacks into JSON strings sent through SdkManager's onPayCallback or SendDataToGame.
 * init stores the activity, doInit builds and connects the manager, and the setup callback queries
 * the fixed in-app id list. buyGold opens a purchase. A completed purchase stores its token in
 * tokenMap, is reported to the game and acknowledged, and the game later calls consumeCallback
 * with the order id to consume it. queryPurchaseOrder replays owned purchases through the same
 * success path.
 */
package com.fennotec;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evmerio.SdkManager;
import com.evmerio.utils.NativeLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayGoogle implements IPurchaseHandler
{
    /**
     * A weak reference, so this static field does not keep the activity alive. doInit reads it, so
     * init must run first and the activity must still exist.
     */
    public static WeakReference<Activity> mainActivity;

    static final boolean Debug     = true;

    static final String  Debug_Tag = "zfsdbg";
    /**
     * The product ids queried once setup finishes; buyGold can only start a purchase for an id in
     * this list that Play returned details for.
     */
    static final List<String> inAppListAll = Arrays.asList("ddgp_1", "ddgp_2", "ddgp_3", "ddgp_4", "ddgp_5", "ddgp_6");
    /**
     * Empty, so the subscription query chained in BillingManager.querySkuInApp returns at once
     * without calling the handler.
     */
    private static final List<String> subList = new ArrayList<>();

    // 管理类
    private       BillingManager      billingHelper  = null;
    /**
     * Maps the order id (or the purchase token when the order id is empty) to the purchase token.
     * It is filled in onPurchasesUpdated and read by consumeCallback.
     */
    private final Map<String, String> tokenMap       = new HashMap<>();

    public void init(Activity activity)
    {
        mainActivity = new WeakReference<>(activity);
    }

    private void debugLog(String message)
    {
        if (Debug) Log.d(Debug_Tag, message);
    }


    // 启动业务
    public void doInit() {
        // Guarded so repeated calls, such as the one from buyGold, never create a second manager
        // or a second connection.
        if (this.billingHelper == null) {
            debugLog("start create billingHelper");

            this.billingHelper = new BillingManager(mainActivity.get());
            this.billingHelper.setHandlePurchaseInterface(this);
            this.billingHelper.init();
            debugLog("end create billingHelper");
        }
    }

    // 停止业务，释放需要使用的资源
    public void stop() {
    	this.billingHelper.destroy();
    }


   // 查询止没有没遗漏消耗的消息 queryPurchaseOrder
    public void queryPurchaseOrder()
    {
        if (this.billingHelper == null) return;
        
        try {
            debugLog("queryPurchaseOrder");
            this.billingHelper.queryPurchases();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    // 调用下货币
    public void buyGold(final String goodsId, String selfOrderID, String info, boolean buyQuick)
    {
        // With a manager present, the purchase result comes back later through this class's
        // IPurchaseHandler methods.
        if (this.billingHelper != null) {
            debugLog("billingHelper is not null. let's buy gold");
            //埋点
            NativeLog.LogToServerInBill("Pay.ToPayForGoogle");
            this.billingHelper.showPayMoneyView(goodsId, selfOrderID);
        } else {
            // Without a manager the purchase fails at once with code "2". doInit is started so a
            // later buyGold can succeed once setup has finished.
            debugLog("oops. billingHelper is null. let's doInit again");
            doInit();
            //埋点
            NativeLog.LogToServerInBill("Pay.GoogleNativeNoHelper");
            this.onPurchasesFail("Billing manager null", selfOrderID, "2");
        }
    }

    // 消耗商品
    public void consumeCallback(final String orderId, final int price)
    {
        // The price is only logged; consumption is keyed by orderId alone.
        debugLog("begin consumeCallback " + price);
        // new Handler() uses the calling thread's Looper, so this must be called on a thread that
        // has one. The consume runs 1000 ms later on that thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The key must match what onPurchasesUpdated stored: the order id, or the purchase
                // token when the order id was empty.
                String token = tokenMap.get(orderId);
                if (token != null && billingHelper != null) {
                    try {
                        debugLog("consumeAsync");
                        billingHelper.consumeAsync(token);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else
                {
                    debugLog("consumeCallback failed because token is null or billingHelper is null");
                }
            }
        }, 1000);
    }

    // 查询结果成功 回调
    @Override
    public void onQuerySKUSucceed(String skuDetailsData)
    {

        try
        {
            JSONObject obj = new JSONObject();
            // The game receives {"data": "..."} with the currency|id:price; string built in
            // BillingManager.addSkuToMap.
            obj.put("data", skuDetailsData);
            debugLog("onQuerySKUSucceed: " + skuDetailsData);
            SdkManager.getInstance().SendDataToGame("onCallPayInfo",obj.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    // 查询结果 错误
    @Override
    public void onQuerySKUFail(String message)
    {
        // 1.回调接口。
        try{
            debugLog("onQuerySKUFail: " + message);

            SdkManager.getInstance().SendDataToGame("onQuerySKUFail",message);
        }catch ( Exception e){
            e.printStackTrace();
        }
    }

    // 实例化成功 回调
    @Override
    public void onBillingClientSetupFinished() {
        debugLog("onBillingClientSetupFinished");
        if (this.billingHelper != null){
            // Also reached when showPayMoneyView misses an id, so every such miss queries the
            // product list again.
            this.billingHelper.querySkuInApp(subList, inAppListAll);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            debugLog("onConsumeResponse OK!");
        }else{
            debugLog("onConsumeResponse failed " + billingResult.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases)
    {
        for (Purchase purchase : purchases)
        {
            // Pending and any other non-PURCHASED states are skipped entirely: no token is stored,
            // no success is sent and no acknowledge is made.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            //埋点
            NativeLog.LogToServerInBill("Pay.GooglePaySuccess");

            // 获取orderID  uuid
            String selfOrderID;
            String obfuscatedAccountId = "";
            final AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // Without identifiers, selfOrderID and the account id stay empty, so the game gets the
            // purchase without its own order id.
            if (accountIdentifiers != null) {
                obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                selfOrderID = accountIdentifiers.getObfuscatedProfileId();
            } else {
                selfOrderID = "";
            }
            final String purchaseTime = Long.toString(purchase.getPurchaseTime());
            final List<String> products = purchase.getProducts();
            
            final String signature = purchase.getSignature();
            final String purchaseToken = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();
            // A purchase can come without an order id; the token is then used as the tokenMap key
            // and sent to the game as orderId, so consumeCallback must receive the token.
            if (orderId.equals("")) {
                orderId = purchaseToken;
            }
            this.debugLog("tokenMap put orderId: " + orderId + " purchaseToken: " + purchaseToken);
            this.tokenMap.put(orderId, purchaseToken);       // 保存token
        	
            // One success callback per product, all with the same order id, so a purchase holding
            // several products reaches the game several times.
            for (final String productID : products) {
                callPaySuccess(orderId, purchaseTime, productID, purchase.getOriginalJson(), signature, selfOrderID, obfuscatedAccountId);
            }
            // Purchases replayed by queryPurchaseOrder that are already acknowledged skip this
            // step but still send success again above.
            if (!purchase.isAcknowledged()) // 确认
            { 
                if (this.billingHelper != null) this.billingHelper.acknowledgePurchase(purchaseToken);
            }
        }
    }

    // 支付成功  回调
    public static void callPaySuccess(final String orderId, final String purchaseTime, final String productId, final String signData,
                                             final String signature, final String selfOrderID, final String uuid)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.putOpt("code", "0");
            obj.putOpt("orderId", orderId);
            obj.putOpt("purchaseTime", purchaseTime);
            obj.putOpt("productId", productId);
            obj.putOpt("signData", signData);
            obj.putOpt("signature", signature);
            obj.putOpt("selfOrderID", selfOrderID);
            obj.putOpt("uuid", uuid);
            String payData = obj.toString();
            SdkManager.getInstance().onPayCallback(payData);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 支付失败  回调
    @Override
    public void onPurchasesFail(String message, String selfOrderID, String code)
    {
        try{
            JSONObject objFail = new JSONObject();
            // Also logs a failure event to the server, which onPurchasesBreak does not do for
            // cancels.
            objFail.putOpt("code", code);
            objFail.putOpt("message", message);
            objFail.putOpt("selfOrderID", selfOrderID); 
            final String payData = objFail.toString();
            SdkManager.getInstance().onPayCallback(payData);

            //埋点
            NativeLog.LogToServerInBill("Pay.GooglePayFail");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	// 支付被取消  回调
    @Override
    public void onPurchasesBreak(String message, String selfOrderID)
    {
        try{
            JSONObject objFail = new JSONObject();
            // Code "1" lets the game tell a user cancel apart from a failure.
            objFail.putOpt("code", "1");
            objFail.putOpt("message", message);
            objFail.putOpt("selfOrderID", selfOrderID);
            final String payData = objFail.toString();
            SdkManager.getInstance().onPayCallback(payData);
        }catch ( Exception e){
            e.printStackTrace();
        }
    }
}
