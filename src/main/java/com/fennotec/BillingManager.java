/*
 * Wraps a Google Play BillingClient for one activity and reports outcomes to an IPurchaseHandler.
 * init builds the client and connects; once connected, the handler's onBillingClientSetupFinished
 * fires. Each request (product query, purchase flow, purchase query) is packed into a Runnable and
 * passed to executeServiceRequest, which runs it at once when isServiceConnected is set or else
 * reconnects first and runs it on success. Product details are cached in mSkuMap by querySkuInApp
 * and read by showPayMoneyView. Play's answers arrive in onPurchasesUpdated,
 * onQueryPurchasesResponse, onConsumeResponse and onAcknowledgePurchaseResponse.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenlarix.AppLaunch;
import com.evmerio.utils.NativeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener, PurchasesResponseListener
{

    private static final String TAG                    = "zfsdbg";
    /**
     * Receives query, purchase and consume results; it must be set before the first connection
     * finishes, because the setup callback in init reads it only at that moment and skips it when
     * null.
     */
    private       IPurchaseHandler        purchaseHandler    = null;
    private final Activity                mActivity;
    /**
     * Order id of the latest showPayMoneyView call; onPurchasesUpdated reports cancels and the
     * listed error codes against it, since those results carry no purchase to read an order id
     * from.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private       String                  curPaySelfOrderID;

    /**
     * Product id to details, filled by addSkuToMap; a purchase can only start for ids present
     * here, so the product query must have succeeded first.
     */
    private final Map<String, ProductDetails> mSkuMap         = new HashMap<>();

    /**
     * Null until init and again after a successful destroy; isBillingClientValid tests only this
     * reference.
     */
    private BillingClient billingClient;
    /**
     * Set when setup returns OK and cleared on disconnect or destroy; executeServiceRequest uses
     * it to choose between running a request now and reconnecting first.
     */
    private boolean       isServiceConnected;


    public BillingManager(Activity activity)
    {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
    }

    public void setHandlePurchaseInterface(IPurchaseHandler purchaseHandler)
    {
        this.purchaseHandler = purchaseHandler;
    }

    public void init()
    {
        Log.d(TAG, "Start setup.");
        // setListener(this) routes every purchase-flow result back to onPurchasesUpdated of this
        // class.
        billingClient = BillingClient
                .newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The lambda runs only after a successful setup; a failed setup calls nothing on the
        // handler.
        startServiceConnection(() -> {
        	if (purchaseHandler != null) purchaseHandler.onBillingClientSetupFinished();
         });
    }

    public void destroy()
    {
        Log.d(TAG, "Destroying the manager.");
        // Only a ready client is ended and dropped; when it is not ready the reference stays, so
        // isBillingClientValid still returns true afterwards while isServiceConnected is false.
        if (billingClient != null && billingClient.isReady())
        {
            billingClient.endConnection();
            billingClient = null;
        }
        isServiceConnected = false;
    }


    public Context getContext()
    {
        return mActivity;
    }

    // 获取到支付的产品名称和透传信息
    public void showPayMoneyView(String inAppPurchaseID, String selfOrderID)
    {
        curPaySelfOrderID = selfOrderID;

        // With no client the feature check is skipped; on a PRODUCT_DETAILS failure the user sees
        // a toast and the method returns without calling the handler.
        if (isBillingClientValid())
        {
            BillingResult featureResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            if (featureResult.getResponseCode() != BillingResponseCode.OK)
            {
                Toast.makeText(getContext(), "Please Update PlayStore app", Toast.LENGTH_LONG).show();
                return;
            }
        }
        //  判断是否有此次购买的信息
        if (mSkuMap.containsKey(inAppPurchaseID))
        {
            // Cached details are reused, so no new product query is made per purchase.
            Log.d(TAG, "showPayMoneyView: " + "contains skuId: " + inAppPurchaseID);
            launchBillingFlow(mSkuMap.get(inAppPurchaseID), selfOrderID);

        } else
        {
            // An id missing from the cache fails with code "3", unlike the "2" used by the other
            // failure paths. It then fires onBillingClientSetupFinished, which in PayGoogle runs
            // the product query again, so a later attempt can find the id.
            Log.d(TAG, "showPayMoneyView: " + "No sku: " + inAppPurchaseID);
            purchaseHandler.onPurchasesFail("No sku: " + inAppPurchaseID, selfOrderID, "3");
            if (this.purchaseHandler != null)
            {
                this.purchaseHandler.onBillingClientSetupFinished();
            }

            //埋点
            NativeLog.LogToServerInBill("Pay.GoogleNoBill");
        }
    }

    // 开始去实现购买
    private void launchBillingFlow(ProductDetails productDetails, String selfOrderID)
    {
        Log.i(TAG, "launchBillingFlow");
        // The lambda may run later, after a reconnect, so it checks the client again at that
        // point.
        Runnable purchaseFlowRequest = () -> {
            if (!isBillingClientValid()) return;

            String sType = productDetails.getProductType();
            // 使用BillingFlowParams.ProductDetailsParams设置商品信息
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // Only an in-app product type adds a ProductDetailsParams entry; for any other type
            // the list is passed on empty.
            if (sType.equals(BillingClient.ProductType.INAPP)) {
            	productDetailsParamsList.add(
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                );
            }
            
            // The game uid from AppLaunch goes in as the account id and selfOrderID as the profile
            // id; PayGoogle.onPurchasesUpdated reads both back from AccountIdentifiers to tie the
            // purchase to the game order.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(AppLaunch.getInstance().GetGameUid())           // 为防止欺诈，开发者有责任提供与特定用户账户关联的混淆账户标识符
                    .setObfuscatedProfileId(selfOrderID)               // 为防止欺诈，开发者有责任提供一个与外部用户个人资料关联的混淆个人资料标识符
                    .build();
            
            // This result only says whether the purchase screen could open; the purchase outcome
            // itself comes later through onPurchasesUpdated.
            BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
            
            // ALREADY_OWNED => google 重复购买，  BillingFlowParams.ProductDetailsParams 没有设置多次购买属性
            if (billingResult.getResponseCode() != BillingResponseCode.OK) purchaseHandler.onPurchasesFail("launchBillingFlow fail", selfOrderID, "2");
        };
        executeServiceRequest(purchaseFlowRequest);

    }

    // 购买商品回调
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Without a handler, results are dropped here, including those replayed through
        // onQueryPurchasesResponse.
        if (this.purchaseHandler == null) {
            Log.d(TAG, "onPurchasesUpdated return because purchaseHandler is null");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        switch (responseCode)
        {
            // OK hands the whole list to the handler and returns. The handler is expected to
            // filter by purchase state, because queried purchases also arrive here.
            case BillingResponseCode.OK:
                Log.i(TAG, "purchase succeed");
                // OK with a null list is reported as a failure with an empty order id, since there
                // is no purchase to pass on.
                if (null == purchases)
                {
                    purchaseHandler.onPurchasesFail("Success but purchases info null", "", "2");
                } else
                {
                    purchaseHandler.onPurchasesUpdated(purchases);
                }
                return;
            // A cancel goes to onPurchasesBreak rather than onPurchasesFail, so the game gets a
            // separate code.
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                purchaseHandler.onPurchasesBreak("cancel", curPaySelfOrderID);
                break;
            // These known errors carry curPaySelfOrderID. For example, ITEM_ALREADY_OWNED (7)
            // yields the message "fail with response code: 7" for the current order.
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                purchaseHandler.onPurchasesFail("fail with response code: " + responseCode, curPaySelfOrderID, "2");
                Log.i(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
                break;
            // Unlisted codes fail with an empty order id, so the game cannot match them to an
            // order.
            default:
                purchaseHandler.onPurchasesFail("fail with response code: " + responseCode, "", "2");
                Log.i(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    // 确认购买
    public void acknowledgePurchase(String purchaseToken)
    {
        // The result goes to onAcknowledgePurchaseResponse, which only logs it, so the handler
        // never learns whether the acknowledgement worked.
        if (!isBillingClientValid()) return;
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) Log.d(TAG, "onAcknowledgePurchaseResponse success");
        else Log.d("", "onAcknowledgePurchaseResponse fail");

        Log.d(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
    }

    // 消耗product
    public void consumeAsync(final String purchaseToken)
    {
        // Called from PayGoogle.consumeCallback with a token saved from a successful purchase.
        Log.d(TAG, "consumeAsync token: " + purchaseToken);
        if (!isBillingClientValid()) return;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        
        // Consuming an in-app purchase lets the same product be bought again; the answer is
        // forwarded to the handler by onConsumeResponse.
        billingClient.consumeAsync(consumeParams, this);
    }


    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        if (purchaseHandler != null) purchaseHandler.onConsumeResponse(billingResult, purchaseToken);
    }

    // 添加sku到map里  这个函数是核心
    private void addSkuToMap(final Map<String, ProductDetails> skuMap, final List<String> skus, final String productType, Runnable runnable)
    {
        // Queries details for one product type, caches them in skuMap and sends a summary string
        // to the handler. It then runs the optional follow-up so callers can chain queries.
        Log.d(TAG, "addSkuToMap start");
        // Returning here also skips runnable. In querySkuInApp an empty in-app list therefore
        // skips the subscription query too.
        if (skus.isEmpty())
        {
            return;
        }
        // Runs now or after a reconnect, so the client is checked again inside the request.
        Runnable queryRequest = () -> {
            if (!isBillingClientValid())
            {
                Log.d(TAG, "addSkuToMap returned because billing client is not valid");
                return;
            }
            // 构建请求
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // All ids share the same productType, so mixed in-app and subscription ids need two
            // separate calls.
            for (String product : skus) {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product)
                        .setProductType(productType)
                        .build()
                );
            }
            QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            
            // 回调请求
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        // Needs an OK code and at least one product; an OK response with an empty
                        // list is reported through onQuerySKUFail.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList.size() > 0) {
                            StringBuilder data = new StringBuilder();
                            for (ProductDetails iter : productDetailsList) {
                                // Each product is cached and appended as id:price;. For example,
                                // two in-app items give "ddgp_1:$0.99;ddgp_2:$1.99;".
                                skuMap.put(iter.getProductId(), iter);
                                data.append(iter.getProductId());
                                String price;
                                // The in-app price comes from the one-time offer. The subscription
                                // price is the first phase of the first offer, so other offers or
                                // phases are not shown.
                                if (Objects.equals(productType, BillingClient.ProductType.INAPP)) {
                                    // 这里面有货币的range，也是本地化一致的。
                                    price = iter.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                } else {
                                    // Subscription pricing: first pricing phase of the first offer
                                    price = iter.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                }

                                data.append(":").append(price).append(";");
                            }

                            // 返回一个展示的价格和名称
                            String currency;
                            // The currency code comes from the first returned product only, so the
                            // prefix describes that product.
                            ProductDetails detail = productDetailsList.get(0);
                            if (Objects.equals(productType, BillingClient.ProductType.INAPP)) {
                                currency = detail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            } else {
                                // Subscription pricing: first pricing phase of the first offer
                                currency = detail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                            }

                            // The currency code is prefixed with "|", turning the example into
                            // "USD|ddgp_1:$0.99;ddgp_2:$1.99;"; an empty code leaves the string
                            // without a prefix.
                            if (!currency.isEmpty()) data.insert(0, currency + "|");

                            if (purchaseHandler != null) purchaseHandler.onQuerySKUSucceed(data.toString());

                        } else {
                            // In both the success and failure branches, the chained runnable still
                            // runs after this, so a failed in-app query does not stop the
                            // subscription query.
                            Log.d(TAG, "onQuerySKUFail debugMessage: " + billingResult.getDebugMessage());
                            purchaseHandler.onQuerySKUFail("SKU detail list null or response code = " + billingResult.getResponseCode());
                        }
                        // 处理完了再来看看还有其余的没。
                        if (runnable != null) runnable.run();
                    });
        };
        // 发送执行的请求
        executeServiceRequest(queryRequest);
    }

    // 查询可购买的sku
    public void querySkuInApp(final List<String> subs, final List<String> inApps)
    {
        Log.d(TAG, "querySkuInApp");
        // In-app ids are queried first and the subscription query is chained into its completion
        // callback. The two run one after the other, and each sends its own success or failure to
        // the handler.
        addSkuToMap(mSkuMap, inApps, BillingClient.ProductType.INAPP, () -> addSkuToMap(mSkuMap, subs, BillingClient.ProductType.SUBS, null));
    }

    // 查看是否支持订阅
    public boolean areSubscriptionsSupported()
    {
        if (!isBillingClientValid())
        {
            return false;
        }
        // Returns false both without a client and on any non-OK response; the response is logged
        // only in the second case.
        BillingResult      billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingResponseCode.OK)
        {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    // 查询支付结果
    public void queryPurchases()
    {
        // The request starts a new thread that issues both queries, so executeServiceRequest
        // returns at once. Results come back through onQueryPurchasesResponse, once for INAPP and
        // once for SUBS.
        Runnable queryToExecute = () -> new Thread(() -> {

            final long time = System.currentTimeMillis();

            if (!isBillingClientValid()) return;

            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (BillingManager.this));
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (BillingManager.this));

            // Measures only the time to issue the two async calls, not the time to get their
            // answers.
            Log.i(TAG, "Querying purchases start elapsed time: " + (System.currentTimeMillis() - time) + "ms");

        }).start();
        executeServiceRequest(queryToExecute);
    }


    // 连接到Google Play
    public void startServiceConnection(final Runnable executeOnSuccess)
    {
        Log.d(TAG, "startServiceConnection");
        // With no client, nothing connects and the follow-up runnable is dropped without notice.
        if (!isBillingClientValid())
        {
            Log.d(TAG, "startServiceConnection failed because billing client is not valid");
            return;
        }

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    Log.d(TAG, "onBillingSetupFinished Succeeded");
                    // The flag is set before the follow-up runs, so requests the follow-up makes
                    // go straight through executeServiceRequest instead of reconnecting again.
                    isServiceConnected = true;
                    if (executeOnSuccess != null) executeOnSuccess.run();
                } else
                {
                    // On failure the follow-up is dropped and isServiceConnected keeps its old
                    // value.
                    Log.i(TAG, "Connect google fail " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Clearing the flag makes the next executeServiceRequest reconnect instead of
                // sending the request over a lost connection.
                isServiceConnected = false;
            }
        });
    }

    // 因为服务的链接方法是异步的，所以必须在成功之后才去执行其他请求
    private void executeServiceRequest(Runnable runnable)
    {
        // Each request made while not connected starts its own startConnection with that request
        // as the follow-up.
        if (isServiceConnected) runnable.run();
        else startServiceConnection(runnable); // Try to restart the connection on the next request.
    }

    // 查看google play是否才可用
    private boolean isBillingClientValid()
    {
        // Says nothing about connection state; that is tracked separately by isServiceConnected.
        return billingClient != null;
    }

    /**
     * Handles the result of queryPurchasesAsync and forwards the purchases to onPurchasesUpdated.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
    {
        // A failed query is logged only, and the handler is not told.
        if (billingClient == null || billingResult.getResponseCode() != BillingResponseCode.OK)
        {
            Log.e(TAG, "Query purchases fail" + billingResult.getResponseCode());
            return;
        }
        long    time     = System.currentTimeMillis();
        Log.i(TAG, "Querying purchases end elapsed time: " + (System.currentTimeMillis() - time) + "ms");

        // Forwarding with the OK result sends owned purchases down the OK branch of
        // onPurchasesUpdated. Purchases not yet consumed reach the handler again just like new
        // ones.
        onPurchasesUpdated(billingResult, list);
    }
}
