/*
 * Base activity for the app's screens. It wraps the base context with ViewPump, creates the
 * Firebase Analytics instance in onCreate, and binds the toolbar as the support action bar on each
 * setContentView. The toast helpers all go through makeToast, which inflates a layout, sets the
 * text and colours it by ToastType; showToast may then place it by gravity. The dialog helpers
 * share buildDialog to add up to three buttons. showShowcase keeps a private SharedPreferences
 * file named "showcase" so each tip id is shown at most once.
 */
package ir.yrajabi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.filmaa.Firouzeh.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base activity of every screen: app fonts, the toolbar as action bar, analytics, toasts, dialogs
 * and one-time tips.
 */
public class BetterActivity extends AppCompatActivity {

    /** Tag of the requests a screen sends and cancels. */
    public static String TAG = "BetterActivity";

    /**
     * TOAST_NONE keeps the layout's own background; the other three each pick a colour resource in
     * makeToast.
     */
    public enum ToastType {TOAST_NONE, TOAST_INFO, TOAST_WARNING, TOAST_ERROR}

    public Toolbar toolbar;
    /** Where UiUtils.logEvent records app events. */
    public FirebaseAnalytics tracker;
    /**
     * Same instance as tracker, since both are set together in onCreate; both are null until then.
     */
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump take part in view inflation for this activity,
        // which is why it is done before any layout is set.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        tracker = firebaseAnalytics;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar view only exists once the layout is inflated, so binding has to follow
        // super.setContentView.
        bindToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindToolbar();
    }

    /**
     * When the layout has no view with id toolbar, toolbar stays null and the action bar is left
     * alone. A later setContentView binds again to the new layout's toolbar.
     */
    void bindToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
    }

    public void showToast(int textRes, int duration, ToastType type) {
        showToast(this, textRes, duration, type);
    }

    public static void showToast(Context context, int textRes, int duration, ToastType type) {
        showToast(context, R.layout.toast, R.id.toast_text, context.getText(textRes), duration, type, 0);
    }

    /**
     * Shows text in a toast inflated from layoutRes. gravity (e.g. Gravity.LEFT or RIGHT) places
     * it at that side, vertically centred; 0 keeps the default place.
     */
    public static Toast showToast(Context context, int layoutRes, int textViewId, CharSequence text, int duration,
                                  ToastType type, int gravity) {
        Toast toast = makeToast(context, layoutRes, textViewId, text, duration, type);
        // OR-ing in CENTER_VERTICAL keeps the side from gravity and centres the toast vertically.
        // For example, Gravity.RIGHT becomes RIGHT|CENTER_VERTICAL with zero offsets.
        if (gravity != 0) toast.setGravity(gravity | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        return toast;
    }

    static Toast makeToast(Context context, int layoutRes, int textViewId, CharSequence text, int duration, ToastType type) {
        // Inflated without a parent, so the layout's root gets no layout params; the whole view
        // becomes the toast's custom view.
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        TextView textView = view.findViewById(textViewId);
        textView.setText(text);
        if (type == ToastType.TOAST_INFO) textView.setBackgroundResource(R.color.toast_info);
        else if (type == ToastType.TOAST_WARNING) textView.setBackgroundResource(R.color.toast_warning);
        else if (type == ToastType.TOAST_ERROR) textView.setBackgroundResource(R.color.toast_error);
        // A toast built with the constructor and setView shows the inflated layout instead of the
        // system one.
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Shows a message dialog. 0 means none for the title and each button; listener n goes with
     * button n. Button 2 is the positive one, 1 the negative and 3 the neutral.
     */
    public static void showDialog(Context context, int title, int message, int button1, int button2, int button3,
                                  DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2,
                                  DialogInterface.OnClickListener listener3, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != 0) builder.setTitle(title);
        if (message != 0) builder.setMessage(message);
        buildDialog(builder, button1, button2, button3, listener1, listener2, listener3, cancelable);
    }

    /** Like showDialog, with a title text and a content view. */
    public void showCustomDialog(CharSequence title, View content, int button1, int button2, int button3,
                                 DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2,
                                 DialogInterface.OnClickListener listener3, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setView(content);
        buildDialog(builder, button1, button2, button3, listener1, listener2, listener3, cancelable);
    }

    static void buildDialog(AlertDialog.Builder builder, int button1, int button2, int button3,
                            DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2,
                            DialogInterface.OnClickListener listener3, boolean cancelable) {
        // Each button is added only when its text resource is non-zero, and it is paired with the
        // listener of the same number.
        if (button1 != 0) builder.setNegativeButton(button1, listener1);
        if (button2 != 0) builder.setPositiveButton(button2, listener2);
        if (button3 != 0) builder.setNeutralButton(button3, listener3);
        // The dialog is shown here, so both showDialog and showCustomDialog display it and return
        // nothing.
        builder.setCancelable(cancelable).show();
    }

    /**
     * Shows a tip for target once: the id is remembered, so later calls with it show nothing.
     */
    public static void showShowcase(Activity activity, View target, int textRes, String id) {
        SharedPreferences prefs = activity.getSharedPreferences("showcase", Context.MODE_PRIVATE);
        // The flag is written before the toast is built, so an id is never offered again after its
        // first call, whatever happens to that toast.
        if (prefs.getBoolean(id, false)) return;
        prefs.edit().putBoolean(id, true).apply();
        Toast toast = makeToast(activity, R.layout.toast, R.id.toast_text, activity.getText(textRes),
                Toast.LENGTH_LONG, ToastType.TOAST_INFO);
        // A null target, or one not laid out yet (height 0), keeps the toast's default place.
        // Otherwise the toast's top-left corner goes just under the target: a target at (40, 200)
        // with height 50 gives offsets x 40 and y 250.
        if (target != null && target.getHeight() > 0) {
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + target.getHeight());
        }
        toast.show();
    }
}
