package app.billing;

/**
 * Stand-in for the store's billing (no store runs here): what BillingManager reports.
 */
public interface BillingListener {
    void onPurchaseComplete();
    void onProductsLoaded(String[] products);
    void onRefreshNeeded();
}
