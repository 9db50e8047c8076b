/*
 * Runs one in-app billing job per instance. The constructor checks Google Play services and binds
 * the billing service. Once connected, a posted task runs the purchase, owned-items query and
 * price query steps chosen by the mCommand bits, in that order. Results are stored in default
 * shared preferences as a boolean per SKU and a "<sku>_price" string. A launched purchase keeps
 * the binding until the activity passes its result to onActivityResult. Otherwise the task ends in
 * finish, which unbinds and notifies the optional Callback. Error dialogs appear only when
 * reportError was set.
 */
package com.dorvezo.lcdclock.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that abstracts/wraps the Android In App Billing API callout.
 */
class IABHelper {

    /**
     * These SKU IDs double as preference keys, both for the owned flag and as the prefix of the
     * price key.
     */
    static final String SKU_ACTIVATE_WIDGET = "activate_widget";
    static final String SKU_REMOVE_ADS = "remove_ads";

    /**
     * Bit flags that can be combined. For example, COMMAND_PURCHASE | COMMAND_QUERY_DETAILS equals
     * 3 and runs both steps.
     */
    static final int COMMAND_PURCHASE          = 0x00000001;
    static final int COMMAND_QUERY_DETAILS     = 0x00000002;
    static final int COMMAND_QUERY_PURCHASES   = 0x00000004;

    /**
     * Billing API response codes. getErrorCode maps them to ConnectionResult codes for the error
     * dialog.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The activity must forward results carrying this request code to onActivityResult for a
     * purchase to be recorded.
     */
    static final int BUY_REQUEST_CODE = 1001;

    private static final boolean DEBUG = false;

    /**
     * Before Honeycomb the error dialog is shown directly; later versions use a dialog fragment
     * instead.
     */
    private static final boolean LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    private static final int ERROR_REQUEST_CODE = 1002;

    private Activity mActivity;
    private Callback mCallback;
    private boolean mReportError;
    /**
     * Non-null only while connected. unbindService uses it as the flag that an unbind is due.
     */
    private IInAppBillingService mBillingService;
    private int mCommand;
    /**
     * The first entry is the SKU to buy. Every entry is refreshed by the owned-items query.
     */
    private String[] mSkus;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing this also makes a later unbindService skip the unbind call.
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            // Posting to a Handler on the thread delivering the connection makes the commands run
            // after this callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Set once the purchase screen is launched. This prevents finish below,
                    // leaving onActivityResult to finish the job.
                    boolean retry = false;
                    try {
                        if ((mCommand & COMMAND_PURCHASE) == COMMAND_PURCHASE) {
                            final Bundle buyIntentBundle = mBillingService.getBuyIntent(3,
                                    mActivity.getPackageName(), mSkus[0], "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                            final int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                // Start purchase flow (this brings up the Google Play UI).
                                // Result will be delivered through onActivityResult().
                                retry = true;
                                final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
                            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                Log.e("IAPExcutor", "IInAppBillingService.getBuyIntent() response code = " + responseCode);
                                // The item is already owned, so mark the SKU as purchased.
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                                editor.putBoolean(mSkus[0], true);
                                editor.apply();
                            } else if (responseCode > BILLING_RESPONSE_RESULT_USER_CANCELED) {
                                // User canceled is ok, everything else is bad.
                                Log.e("IAPExcutor", "IInAppBillingService.getBuyIntent() response code = " + responseCode);
                                showErrorDialog(getErrorCode(responseCode));
                                return;
                            }
                        }

                        if ((mCommand & COMMAND_QUERY_PURCHASES) == COMMAND_QUERY_PURCHASES) {
                            // The null continuation token asks for the owned list from its start.
                            final Bundle purchasesBundle = mBillingService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
                            final int responseCode = purchasesBundle.getInt("RESPONSE_CODE");
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                                final ArrayList<String> purchasedSkus = purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                // Each requested SKU is reset to whether it appears in the owned
                                // list, so a SKU no longer owned becomes false. SKUs not in mSkus
                                // are left as they are.
                                for (final String sku : mSkus) {
                                    editor.remove(sku);
                                    editor.apply();
                                    editor.putBoolean(sku, purchasedSkus.contains(sku));
                                    editor.apply();
                                }
                            } else if (responseCode > BILLING_RESPONSE_RESULT_USER_CANCELED) {
                                // User canceled is ok, everything else is bad.
                                Log.e("IAPExcutor", "IInAppBillingService.getPurchases() response code = " + responseCode);
                                showErrorDialog(getErrorCode(responseCode));
                                return;
                            }
                        }

                        // The price query always asks for both known SKUs, whatever mSkus holds.
                        if ((mCommand & COMMAND_QUERY_DETAILS) == COMMAND_QUERY_DETAILS) {
                            final ArrayList<String> skuList = new ArrayList<>();
                            skuList.add(SKU_ACTIVATE_WIDGET);
                            skuList.add(SKU_REMOVE_ADS);
                            final Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                            final Bundle skuDetails = mBillingService.getSkuDetails(3,
                                    mActivity.getPackageName(), "inapp", querySkus);

                            final int responseCode = skuDetails.getInt("RESPONSE_CODE");
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                // Store the price of each SKU from its JSON details.
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                                final ArrayList<String> productList = skuDetails.getStringArrayList("DETAILS_LIST");
                                // Each detail entry is a JSON object. Its productId and price
                                // become an entry such as "remove_ads_price".
                                for (final String item : productList) {
                                    final JSONObject object = new JSONObject(item);
                                    final String sku = object.getString("productId");
                                    final String price = object.getString("price");
                                    editor.putString(sku + "_price", price);
                                }
                                editor.apply();
                            } else if (responseCode > BILLING_RESPONSE_RESULT_USER_CANCELED) {
                                // User canceled is ok, everything else is bad.
                                Log.e("IAPExcutor", "IInAppBillingService.getSkuDetails() response code = " + responseCode);
                                showErrorDialog(getErrorCode(responseCode));
                                return;
                            }
                        }

                        // Without a launched purchase the job is complete here.
                        if (!retry) {
                            finish();
                        }
                    } catch (final IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                        showErrorDialog(ConnectionResult.DEVELOPER_ERROR);
                    } catch (final JSONException ex) {
                        ex.printStackTrace();
                        showErrorDialog(ConnectionResult.DEVELOPER_ERROR);
                    } catch (final RemoteException ex) {
                        ex.printStackTrace();
                        showErrorDialog(ConnectionResult.DEVELOPER_ERROR);
                    }
                }
            });
        }
    };

    /**
     * The single-SKU constructors wrap the SKU in an array. The forms without a callback pass
     * null, so nobody is notified when the job finishes.
     */
    IABHelper(final Activity activity, final int command, final String sku, final boolean reportError) {
        this(activity, command, new String[] {sku}, reportError, null);
    }

    IABHelper(final Activity activity, final int command, final String sku, final boolean reportError,
              final Callback callback) {
        this(activity, command, new String[] {sku}, reportError, callback);
    }

    IABHelper(final Activity activity, final int command, final String[] skus, final boolean reportError) {
        this(activity, command, skus, reportError, null);
    }

    IABHelper(final Activity activity, final int command, final String[] skus, final boolean reportError,
              final Callback callback) {
        super();
        mActivity = activity;
        mCommand = command;
        mSkus = skus;
        mReportError = reportError;
        mCallback = callback;

        // Check that Google Play services is available.
        final GoogleApiAvailability gps = GoogleApiAvailability.getInstance();
        // Binding happens only when Play services is available. Otherwise a dialog may be shown
        // and no command ever runs.
        final int errorCode = gps.isGooglePlayServicesAvailable(mActivity.getApplicationContext());
        if (errorCode == ConnectionResult.SUCCESS) {
            final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // setPackage limits resolution to one package, which bindService requires of intents
            // that name no component on newer Android versions.
            serviceIntent.setPackage("com.android.vending");
            mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            showErrorDialog(gps, errorCode);
        }
    }

    /**
     * Unbinds without notifying the Callback.
     */
    void destroy() {
        unbindService();
    }

    /**
     * Unbinds first, then tells the Callback the job is done.
     */
    private void finish() {
        unbindService();
        if (mCallback != null) {
            mCallback.onIABHelperFinished();
        }
    }

    /**
     * Codes without a case map to DEVELOPER_ERROR. For example, ITEM_UNAVAILABLE (4) gives
     * DEVELOPER_ERROR, and SERVICE_UNAVAILABLE (2) gives NETWORK_ERROR.
     */
    private int getErrorCode(final int responseCode) {
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                return ConnectionResult.SUCCESS;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return ConnectionResult.CANCELED;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return ConnectionResult.NETWORK_ERROR;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
        return ConnectionResult.DEVELOPER_ERROR;
    }

    void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an OK result for BUY_REQUEST_CODE is recorded. Any other request or result code,
        // such as the user backing out, just reaches finish.
        if (requestCode == BUY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // The purchase data is JSON, and its productId names the SKU that is marked as
                // owned.
                final String jsonString = data.getStringExtra("INAPP_PURCHASE_DATA");
                final JSONObject jsonObject = new JSONObject(jsonString);
                final String sku = jsonObject.getString("productId");
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                editor.putBoolean(sku, true);
                editor.apply();
            } catch (final JSONException ex) {
                ex.printStackTrace();
                showErrorDialog(ConnectionResult.DEVELOPER_ERROR);
                // Returns before finish, so a malformed result leaves the Callback un-notified.
                return;
            }
        }
        finish();
    }

    /**
     * Shows the error dialog if enabled.
     *
     * @param errorCode The error code.
     */
    private void showErrorDialog(final int errorCode) {
        // Both overloads check mReportError, so calls made with the flag off do nothing.
        if (mReportError) {
            showErrorDialog(GoogleApiAvailability.getInstance(), errorCode);
        }
    }

    /**
     * Shows the error dialog if enabled.
     */
    @SuppressWarnings("ResourceType")
    private void showErrorDialog(final GoogleApiAvailability gps, final int errorCode) {
        if (mReportError) {
            if (LEGACY) {
                final Dialog errorDialog = gps.getErrorDialog(mActivity, errorCode,
                        ERROR_REQUEST_CODE);
                errorDialog.show();
            } else {
                gps.showErrorDialogFragment(mActivity, errorCode, ERROR_REQUEST_CODE);
            }
        }
    }

    /**
     * Because of the null check, calling this from both destroy and finish unbinds at most once
     * per connection.
     */
    private void unbindService() {
        if (mBillingService != null) {
            mBillingService = null;
            mActivity.unbindService(mServiceConnection);
        }
    }

    interface Callback {

        /**
         * The In App Billing Helper is finished.
         */
        void onIABHelperFinished();
    }
}
