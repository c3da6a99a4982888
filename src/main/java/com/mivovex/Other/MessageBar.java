/*
 * Wraps one message bar view. getInstance finds the bar in the activity or inflates a detached
 * one, init attaches a detached view to the content frame, and show fills in text, icon and click
 * handler and makes the bar visible. A bar from getInstance appears on screen only after init.
 */
package com.mivovex.Other;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivovex.R;

/**
 * A bar over the activity's content with a message and one button. A shown message stays until
 * its button is tapped.
 */
public class MessageBar {
    private final View mView;

    private MessageBar(View view) {
        mView = view;
    }

    /**
     * The bar already attached to the activity, or a new one that init attaches.
     */
    public static MessageBar getInstance(Activity activity) {
        View view = activity.findViewById(R.id.messageBar);
        if (view == null) {
            // Inflated with no parent, so its layout params come from init and not from the layout
            // file's root.
            view = activity.getLayoutInflater().inflate(R.layout.message_bar, null);
        }
        // Each call wraps the view in a new MessageBar; all state lives in the view, so instances
        // for the same activity share it.
        return new MessageBar(view);
    }

    /**
     * A static bar stands at the top of the content, any other at the bottom.
     */
    public void init(Activity activity, boolean isStatic) {
        // A view that has a parent is already attached, so repeated init calls add nothing, and
        // isStatic then has no effect on placement.
        if (mView.getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, isStatic ? Gravity.TOP : Gravity.BOTTOM));
        }
    }

    public void show(String message, String buttonText, int icon, final OnMessageClickListener listener) {
        ((TextView) mView.findViewById(R.id.mbMessage)).setText(message);
        TextView button = mView.findViewById(R.id.mbButton);
        button.setText(buttonText);
        // -1 means no icon; a resource id of 0 clears the left drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        // Each show replaces the previous click listener, so only the latest message's listener
        // runs.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        // Raises the bar above views added later to the same parent, such as the login view.
        mView.bringToFront();
        mView.setVisibility(View.VISIBLE);
    }

    public interface OnMessageClickListener {
        public void onMessageClick();
    }
}
