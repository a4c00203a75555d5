/*
 * Builds an indefinite Material Snackbar on the activity's content view, with its own text and
 * action hidden and its background transparent, so only the inflated title-and-message layout is
 * seen. The title and message are written into that layout at each text view's first layout pass.
 * The caller must show and dismiss the returned snackbar.
 */
package com.pelratec.earphone.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.snackbar.Snackbar;
import com.pelratec.earphone.R;

public class TopSnackbarFactory {
    public static Snackbar create(AppCompatActivity activity, String title, String message) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed. The text given
        // here does not appear, because the built-in text view is hidden below.
        Snackbar snackbar = Snackbar.make(content, "Replace with your own action", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarView.setBackgroundColor(Color.TRANSPARENT);
        snackbarView.setPadding(0, 0, 0, 0);
        snackbarView.findViewById(com.google.android.material.R.id.snackbar_text).setVisibility(View.GONE);
        snackbarView.findViewById(com.google.android.material.R.id.snackbar_action).setVisibility(View.GONE);

        // With attachToRoot set to true, inflate returns the root, so customView is snackbarView
        // itself and the lookups below search the whole snackbar view.
        View customView = LayoutInflater.from(activity)
                .inflate(R.layout.snackbar_top_tips, snackbarView, true);

        AppCompatTextView tv_snack_title = customView.findViewById(R.id.tv_snack_title);
        tv_snack_title.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each listener sets its text on the first global layout and then removes
                        // itself, so it runs only once.
                        tv_snack_title.setText(title);
                        tv_snack_title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        AppCompatTextView tv_snack_message = customView.findViewById(R.id.tv_snack_message);
        tv_snack_message.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tv_snack_message.setText(message);
                        tv_snack_message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // These are the snackbar view's own layout params, changed in place so that it spans the
        // parent's width and is centred horizontally.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) customView.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        snackbar.setBackgroundTint(Color.TRANSPARENT);
        
        return snackbar;
    }
}
