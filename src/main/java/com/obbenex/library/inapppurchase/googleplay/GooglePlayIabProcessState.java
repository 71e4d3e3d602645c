/*
 * Steps of GooglePlayIabManager's billing flow, stored in its state field to route the
 * asynchronous IabHelper callbacks.
 */
package com.obbenex.library.inapppurchase.googleplay;

enum GooglePlayIabProcessState
{
    INIT,
    WAITING_SETUP_RESULT,
    READY,
    WAITING_QUERYING_INVENTORY_RESULT,
    WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY,
    WAITING_PURCHASE_RESULT,
    WAITING_CONSUME_RESULT,
    WAITING_PURCHASE_CHECK,
}
