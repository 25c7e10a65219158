/*
 * Carries billing outcomes back to the payment handler. Product data arrives already serialised as
 * one string, and the failure and break callbacks carry the game's own order id, so each result
 * can be matched to the request that started it.
 */
package com.fennotec;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * BillingManager's callbacks, implemented by PayGoogle.
 */
public interface IPurchaseHandler
{
    void onQuerySKUSucceed(String skuDetailsData);

    void onQuerySKUFail(String message);

    void onBillingClientSetupFinished();

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);

    void onPurchasesUpdated(List<Purchase> purchases);

    void onPurchasesFail(String message, String selfOrderID, String code);

    void onPurchasesBreak(String message, String selfOrderID);
}
