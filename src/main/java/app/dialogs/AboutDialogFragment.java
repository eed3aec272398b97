/*
 * Shows an about box with the app's version name and a bundled open-source licenses page. One view
 * builder serves both display modes. As a dialog, onCreateDialog puts that view inside an
 * AlertDialog whose OK button only closes it. Otherwise onCreateView returns the same view.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

public class AboutDialogFragment extends DialogFragment {

    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    /**
     * Inflates without attaching to the parent because the fragment or the dialog builder adds the
     * view to its container. The parent is passed in only so layout parameters can resolve.
     */
    private View createAboutView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.fragment_about, parent, false);

        WebView webView = view.findViewById(R.id.web_view);
        // The page is read from the APK's assets folder, so no network is involved.
        webView.loadUrl("file:///android_asset/open_source_licenses/open_source_licenses.html");

        String versionName;
        try {
            // Reads the version name of this app's own package with flags 0, so no extra package
            // data is requested.
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A null version leaves the version text empty, since TextView shows null as an empty
            // string.
            versionName = null;
        }
        TextView versionText = view.findViewById(R.id.version);
        versionText.setText(versionName);

        return view;
    }

    /**
     * Shown as a dialog, the view is built by onCreateDialog alone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getShowsDialog() ? null : createAboutView(inflater, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view has no parent here, which is why createAboutView receives null.
        return new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok, null)
                .setView(createAboutView(inflater, null))
                .create();
    }
}
