/*
 * Runs an in-app purchase flow through IABHelper for the SKU in EXTRA_SKU, and also serves as the
 * app widget configuration screen. In configure mode the SKU is fixed and its stored preference
 * flag decides the outcome: if it is set, the widget id is returned with RESULT_OK,
 * ClockAppWidgetService is started with an update action and the activity finishes; otherwise
 * RESULT_CANCELED is set first, so leaving early does not add the widget. The helper's finished
 * callback closes the activity, and onDestroy releases the helper.
 */
package com.dorvezo.lcdclock.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class IABPurchaseActivity extends Activity implements IABHelper.Callback {
    private static final boolean DEBUG = false;

    static final String EXTRA_SKU = "extra_sku";

    private IABHelper mIABHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 with RESULT_OK turns the configuration result into OK and starts
        // the widget; every result, matching or not, is still passed to the helper at the end.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null
                    && action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID));
                setResult(RESULT_OK, resultValue);

                // Turn on widget for the first time
                Intent widgetService = new Intent(IABPurchaseActivity.this,
                        ClockAppWidgetService.class);
                widgetService.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The service gets 0 as its fallback id, while the result intent uses
                // INVALID_APPWIDGET_ID.
                widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                getApplicationContext().startService(widgetService);
            }
        }
        mIABHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String sku = intent.getStringExtra(EXTRA_SKU);

        if (action != null && action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            // In configure mode the EXTRA_SKU value is ignored; this SKU is also the preference
            // key checked just below.
            sku = "activate_widget";

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID));

            if (PreferenceManager.getDefaultSharedPreferences(IABPurchaseActivity.this).getBoolean(
                    sku, false)) {
                setResult(RESULT_OK, resultValue);

                // Restart widget with existing configuration
                Intent widgetService = new Intent(IABPurchaseActivity.this,
                        ClockAppWidgetService.class);
                widgetService.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                getApplicationContext().startService(widgetService);
                finish();
            } else {
                setResult(RESULT_CANCELED, resultValue);
            }
        }

        // The helper is built in every case, including after finish() was called above.
        mIABHelper = new IABHelper(IABPurchaseActivity.this, 1, sku, true, this);
    }

    @Override
    protected final void onDestroy() {
        if (mIABHelper != null) {
            mIABHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onIABHelperFinished() {
        finish();
    }

}
