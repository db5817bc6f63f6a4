/*
 * Shows six donation buttons and turns a tap into a purchase through the shared BillingManager,
 * mapping buttons one to six to product indexes 0 to 5. When the view is built it switches the
 * labels to euro variants if the locale calls for it, registers a BillingListener and asks for the
 * product list. When products arrive, the listener relabels the buttons in order. Every listener
 * callback is posted to the UI thread through runOnUiThreadIfAttached and is dropped if the
 * fragment has no host activity.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import app.billing.BillingListener;
import app.billing.BillingManager;
import logging.Logger;
import app.util.DeviceUtils;
import app.util.LocaleUtils;
import com.bet3.downloader.R;

public class DonationsFragment extends BaseFragment {
    /**
     * With no host activity the runnable is silently dropped rather than queued.
     */
    private void runOnUiThreadIfAttached(Runnable r) {
        if (getHostActivity() != null) getHostActivity().runOnUiThread(r);
    }

    private void applyAmazonHeader(View v) {
        if (DeviceUtils.isAmazonTv(getAppContext())) {
            ((TextView) v.findViewById(R.id.donation_header)).setText(R.string.donation_description_amazon);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_donations, container, false);

        // One shared listener maps each button id to its zero-based product index, so button1 buys
        // product 0 and button6 buys product 5.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.donation_button1:
                        purchaseProduct(0);
                        break;
                    case R.id.donation_button2:
                        purchaseProduct(1);
                        break;
                    case R.id.donation_button3:
                        purchaseProduct(2);
                        break;
                    case R.id.donation_button4:
                        purchaseProduct(3);
                        break;
                    case R.id.donation_button5:
                        purchaseProduct(4);
                        break;
                    case R.id.donation_button6:
                        purchaseProduct(5);
                        break;
                }
            }
        };
        v.findViewById(R.id.donation_button1).setOnClickListener(listener);
        v.findViewById(R.id.donation_button2).setOnClickListener(listener);
        v.findViewById(R.id.donation_button3).setOnClickListener(listener);
        v.findViewById(R.id.donation_button4).setOnClickListener(listener);
        v.findViewById(R.id.donation_button5).setOnClickListener(listener);
        v.findViewById(R.id.donation_button6).setOnClickListener(listener);
        // A failure while deciding the currency is caught and logged, so the view still builds
        // with the default labels.
        try {
            if (LocaleUtils.isEuroLocale()) {
                ((Button) v.findViewById(R.id.donation_button1)).setText(R.string.donation_button_1_euro);
                ((Button) v.findViewById(R.id.donation_button2)).setText(R.string.donation_button_2_euro);
                ((Button) v.findViewById(R.id.donation_button3)).setText(R.string.donation_button_3_euro);
                ((Button) v.findViewById(R.id.donation_button4)).setText(R.string.donation_button_4_euro);
                ((Button) v.findViewById(R.id.donation_button5)).setText(R.string.donation_button_5_euro);
                ((Button) v.findViewById(R.id.donation_button6)).setText(R.string.donation_button_6_euro);
            }
        } catch (Exception e) {
            Logger.debug("Currency determination error");
            e.printStackTrace();
        }

        // Registered on every view creation. The callbacks capture this fragment and reach its
        // view and host activity.
        BillingManager.getInstance().setListener(new BillingListener() {
            @Override
            public void onPurchaseComplete() {
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getHostActivity(), R.string.donation_thanks, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onProductsLoaded(final String[] products) {
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty list keeps the current labels.
                        if (products == null || products.length == 0) {
                            Logger.debug("Products empty");
                        } else {
                            // The view may be gone by the time products arrive, and then the
                            // update is skipped.
                            if (getFragmentView() == null) {
                                Logger.debug("View null");
                                return;
                            }
                            int[] buttons = {R.id.donation_button1, R.id.donation_button2, R.id.donation_button3,
                                    R.id.donation_button4, R.id.donation_button5, R.id.donation_button6};
                            // At most six labels are set, in order. Four products relabel buttons
                            // 1 to 4 and leave 5 and 6 as they were, and ten products still stop
                            // at button 6.
                            for (int i = 0; i < products.length && i < 6; i++) {
                                ((Button) getFragmentView().findViewById(buttons[i])).setText(products[i]);
                            }
                        }
                    }
                });
            }

            @Override
            public void onRefreshNeeded() {
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        refreshProducts();
                    }
                });
            }
        });
        applyAmazonHeader(v);
        // Requested only after the listener is set, so the results reach this fragment.
        refreshProducts();
        return v;
    }

    protected void purchaseProduct(int i) {
        // A purchase needs the activity, so a tap on a detached fragment is ignored.
        if (getHostActivity() == null) return;
        BillingManager.getInstance().purchase(getHostActivity(), i);
    }

    public void refreshProducts() {
        BillingManager.getInstance().queryProducts();
    }


}
