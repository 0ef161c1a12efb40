// Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers, not served): an item put in
// the cart.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent() {
        super("addToCart");
    }

    /**
     * Answers stores the price as a long of micros; this stub keeps the BigDecimal.
     */
    public AddToCartEvent putItemPrice(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public AddToCartEvent putItemName(String itemName) {
        return put("itemName", itemName);
    }

    public AddToCartEvent putItemType(String itemType) {
        return put("itemType", itemType);
    }

    public AddToCartEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }
}
