/*
 * Shows a message passed in by the caller, using the error_dialog layout over a transparent
 * window. dialogOkButton is looked up but given no listener here, and it stays null until onCreate
 * has run.
 */
package com.evtara.virtualreality.vrvideo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialog extends Dialog {
    public Activity activity;
    public Button dialogOkButton;
    public String textToShow;

    public ErrorDialog(Activity activity, String textToShow) {
        super(activity);
        this.activity = activity;
        // Only stored here; the text is applied in onCreate, once the layout exists.
        this.textToShow = textToShow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_dialog);
        // The transparent background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogOkButton = (Button) findViewById(R.id.error_dialog_ok);
        TextView text = (TextView) findViewById(R.id.text_dialog);
        text.setText(textToShow);
    }
}
