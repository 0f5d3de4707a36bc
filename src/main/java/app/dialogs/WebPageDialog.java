/*
 * Shows a full-screen dialog that loads a page, whose address comes from the settings map, into a
 * WebView with a title and a progress bar. onCreate applies the style, onCreateView inflates the
 * layout and calls setupWebView, and onStart sizes the window to fill the screen. The two WebView
 * clients keep the progress bar and title in step with loading, close the dialog on a main-frame
 * error and hand link navigations to another app through an Intent.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.mytcomuserapp.R;

public class WebPageDialog extends DialogFragment {

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View dynamicView) {
        MaterialButton closeButton = dynamicView.findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        TextView fullTitle = dynamicView.findViewById(R.id.titleFull);
        // Reads the initial title from the settings map under a key chosen by comparing the locale
        // resource. A missing entry throws NullPointerException while the view is being created.
        fullTitle.setText(Objects.requireNonNull(LaunchActivity.settingsMap
                .get(StringDecoder.decode(this.getString(R.string.locale)
                        .equals(StringDecoder.decode(""))
                        ? ""
                        : ""))).toString());

        ProgressBar progressBar = dynamicView.findViewById(R.id.progressBar);
        WebView contentWeb = dynamicView.findViewById(R.id.contentWebView);
        // JavaScript is on and caching is off, so each load fetches the page from the network.
        contentWeb.getSettings().setJavaScriptEnabled(true);
        contentWeb.getSettings().setAppCacheEnabled(false);
        contentWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        contentWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Switches to determinate mode so the 0 to 100 value is visible. onPageFinished
                // switches back to indeterminate and hides the bar.
                progressBar.setIndeterminate(false);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Once the page reports its own title, it replaces the one taken from settings.
                fullTitle.setText(title);
            }
        });
        contentWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources are ignored. Only a main-frame failure shows a toast
                // and closes the dialog, and only while the fragment still has a context.
                if (!request.isForMainFrame() || WebPageDialog.this.getContext() == null) {
                    return;
                }
                UiUtils.showToastOnUi(WebPageDialog.this.requireContext(), StringDecoder.decode(""));
                WebPageDialog.this.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true keeps the WebView from loading the URL itself. Instead the URL
                // goes to an Intent with a decoded action, started from the WebView's context. If
                // no activity can handle it, startActivity throws ActivityNotFoundException.
                Intent openLink = new Intent(StringDecoder.decode(""), request.getUrl());
                view.getContext().startActivity(openLink);
                return true;
            }
        });
        contentWeb.loadUrl(Objects.requireNonNull(LaunchActivity.settingsMap
                .get(StringDecoder.decode(""))).toString());
    }

    private void onCloseClicked(View btn) {
        this.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog currentDialog = this.getDialog();
        Objects.requireNonNull(currentDialog);
        // Unlike the registration dialog, this one fills the height as well as the width.
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which is why this call sits in
        // onCreate rather than in onCreateView.
        super.setStyle(STYLE_NORMAL, R.style.AlertDialog_AppCompat);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dynamicView = inflater.inflate(R.layout.dynamic_view, container, false);
        this.setupWebView(dynamicView);
        return dynamicView;
    }
}
