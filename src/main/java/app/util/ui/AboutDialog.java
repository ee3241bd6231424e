/*
 * Builds a plain alert showing the app's name and its installed version, which it reads from the
 * package manager for the app's own package.
 */
package app.util.ui;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welmenex.filmaa.Firouzeh.R;

/**
 * The app's name and version.
 */
public class AboutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The version stays empty if the package lookup fails, so the message still formats, just
        // with no version in it.
        String version = "";
        try {
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            // A manifest may leave versionName unset; then the integer versionCode is shown
            // instead, so a code of 42 shows as "42".
            version = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
