/*
 * Builds its whole layout in code: a padded vertical column with the question above one row that
 * holds Cancel, then Exit. Neither button does anything, not even dismiss the dialog, until the
 * caller sets its listener.
 */
package com.dallero.sdk.View;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks whether to close the ad while its video plays: an Exit and a Cancel button (ids as an
 * AlertDialog's positive and negative button), whose clicks the caller sets.
 */
public class ExitDialog extends Dialog {
    private final Button exitButton;
    private final Button cancelButton;

    public ExitDialog(Context context) {
        super(context);
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Plain pixels, so the margin looks smaller on denser screens.
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(context);
        message.setText("Close the ad before the video ends?");
        layout.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setId(android.R.id.button2);
        buttons.addView(cancelButton);
        exitButton = new Button(context);
        exitButton.setText("Exit");
        exitButton.setId(android.R.id.button1);
        buttons.addView(exitButton);
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * Replaces any earlier listener; the dialog stays open unless the listener dismisses it.
     */
    public void setOnExitClickListener(View.OnClickListener listener) {
        exitButton.setOnClickListener(listener);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
