/*
 * Shows the app's online help page in a WebView with JavaScript turned on. Any load error is
 * reported to the user as a short toast. The layout and view injection come from the
 * AndroidAnnotations subclass.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvinia.videomessenger.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.widget.Toast;

@EFragment(R.layout.inbox_help_webview_fragment)
public class InboxHelpWebviewFragment extends Fragment
{
    @ViewById(R.id.inbox_help_webview)
    WebView inboxHelpWebview;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after injection, so inboxHelpWebview is non-null here.
     */
    @AfterViews
    public void renderWebView()
    {
        // Enable javascript for the help page.
        inboxHelpWebview.getSettings().setJavaScriptEnabled(true);

        // Setting a client keeps navigation inside this WebView, and its onReceivedError turns
        // failures into a toast that shows the description.
        inboxHelpWebview.setWebViewClient(new WebViewClient()
        {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Handle the error
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        inboxHelpWebview.loadUrl("http://www.app-help.example/android/help");
    }
}
