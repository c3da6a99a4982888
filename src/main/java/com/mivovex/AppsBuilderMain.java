/*
 * Holds the launcher activity. Everything after start-up runs inside nested callbacks: the mode
 * listener given to app.init, then the auth listener, then a chain of Next listeners, so each step
 * begins only when the one before it reports back. The app JSON is fetched from
 * AppsBuilderApplication twice, once for the integrity check and once for the page auth.
 */
package com.mivovex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mivovex.AppsBuilderApplication.ABMode;
import com.mivovex.AppsBuilderApplication.ABResult;

/**
 * The launcher: its page shows the mode. A push launch shows the push text; any other start
 * checks the app JSON, asks for a login where the app needs one, then runs the start-up jobs
 * one after another: beacons, mailing list, promo popup.
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        public void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = this;
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        // A bare TextView is the whole layout; the tests read the mode name back as the content's
        // first child.
        final TextView page = new TextView(this);
        setContentView(page);
        app.init(this, new OnABModeListener() {

            @Override
            public void callback(ABMode mode) {
                page.setText(mode.toString());
                if (mode == ABMode.PUSH) {
                    // The push text comes from the launching intent's extra; icon -1 leaves the
                    // button without a drawable, and a null listener means tapping OK only hides
                    // the bar.
                    app.getAbMessageBar(activity, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else if (app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)) == ABResult.SUCCESS) {
                    app.checkForAuth(activity);
                    // Auth reads the app JSON again and reports through the listener; the tests
                    // show FAILED when the user presses no at the login.
                    app.checkAuthApp(activity, page, AppsBuilderApplication.getJsonApp(activity), new AppsBuilderApplication.OnABAuthListener() {

                        @Override
                        public void onAuthListener(ABResult result) {
                            // Any result but SUCCESS stops start-up here, before any job runs.
                            if (result == ABResult.SUCCESS) {
                                app.beacons(activity, new Next() {

                                    @Override
                                    void run() {
                                        app.mailingList(activity, new Next() {

                                            @Override
                                            void run() {
                                                app.promoPopup(activity, new Next() {

                                                    // Nothing follows the promo popup, so its SUCCESS
                                                    // ends the chain.
                                                    @Override
                                                    void run() {
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }, true);
                }
            }
        });
    }

    /**
     * A start-up job's listener that runs the next job on SUCCESS.
     */
    private abstract static class Next implements AppsBuilderApplication.OnJobCompleteListener {

        abstract void run();

        @Override
        public void callback(ABResult result) {
            // Any other result drops the chain silently: no later job runs and nothing is
            // reported.
            if (result == ABResult.SUCCESS) {
                run();
            }
        }
    }
}
