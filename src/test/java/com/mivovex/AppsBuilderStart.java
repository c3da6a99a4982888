/*
 * Starts the local server on the port named in the app's baseurl string, drives AppsBuilderMain
 * through its lifecycle, then drains the main looper until the promo popup container exists or the
 * wait runs out. After that it prints the visible view tree from the content root, depth first,
 * and stops the server.
 */
package com.mivovex;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start (not part of the test suite): brings AppsBuilderMain up under Robolectric beside the app
 * server replacement, lets its start-up jobs run and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderStart {

    @Test
    public void start() throws Exception {
        // The server has to listen on the port the app's baseurl uses so that the app's requests
        // reach it; the data file path is resolved against the working directory.
        AppServer server = new AppServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort(),
                new File("stubs/appserver/appserver.json"));
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        // This loop runs at most 100 rounds of idling plus 20 ms, about 2 s, and ends early once
        // the popup container is found; printing goes ahead either way.
        for (int i = 0; i < 100 && main.findViewById(R.id.promopopupContainer) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("=== AppsBuilderMain shows:");
        print(main.getWindow().getDecorView().findViewById(android.R.id.content), "");
        server.stop();
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, and a view with no
     * positive id is printed without a resource name.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " @" + view.getResources().getResourceEntryName(view.getId()) : "");
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof WebView) {
            // This prints the HTML last passed to loadDataWithBaseURL, as Robolectric's shadow
            // records it.
            line += " " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
