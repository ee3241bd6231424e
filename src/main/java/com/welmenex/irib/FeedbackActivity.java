/*
 * Feedback screen with two View-taking handlers. One moves on to RateActivity and closes this
 * screen. The other opens an email chooser prefilled with the app label as subject and AppHelper's
 * feedback info as body.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import app.util.ui.AppHelper;

public class FeedbackActivity extends BetterActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    public void openComments(View view) {
        Intent intent = new Intent(this, RateActivity.class);
        startActivity(intent);
        // Finishing here means leaving RateActivity returns to whatever was below this screen.
        finish();
    }

    public void sendEmail(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:android@videoapp.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, App.getAppLabel(this));
        emailIntent.putExtra(Intent.EXTRA_TEXT, AppHelper.getFeedbackInfo(this));
        // Wrapping in a chooser makes the user pick a mail app each time instead of using a
        // remembered default.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_send_email)));
    }
}
