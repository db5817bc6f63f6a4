package app.billing;

import android.app.Activity;

/**
 * Stand-in for the store's billing (no store runs here). It loads no products and answers
 * unpaid: a purchase completes only after a test's own setPaid(true).
 */
public class BillingManager {
    private static final BillingManager instance = new BillingManager();

    private BillingListener listener;
    private boolean paid = false;

    public static BillingManager getInstance() {
        return instance;
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: whether the next purchases are paid.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void queryProducts() {
        if (listener != null) {
            listener.onProductsLoaded(new String[0]);
        }
    }

    public void purchase(Activity activity, int product) {
        if (paid && listener != null) {
            listener.onPurchaseComplete();
        }
    }
}
