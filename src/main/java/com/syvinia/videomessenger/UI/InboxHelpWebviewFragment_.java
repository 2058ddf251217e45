/*
 * Shows the inbox help page in a web view. onCreate runs the empty init_ hook and then the
 * parent's onCreate. onCreateView takes the parent's view, or inflates inbox_help_webview_fragment
 * when there is none. It then binds inboxHelpWebview and calls renderWebView. The builder is the
 * way to get an instance, with an empty argument bundle.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvinia.videomessenger.R;

public final class InboxHelpWebviewFragment_
    extends InboxHelpWebviewFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins. The layout is inflated only when the parent returns null, and
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.inbox_help_webview_fragment, container, false);
        }
        // Binding must come before renderWebView, which reads inboxHelpWebview.
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        inboxHelpWebview = ((WebView) findViewById(R.id.inbox_help_webview));
        renderWebView();
    }

    /**
     * Searches only this fragment's content view, not the activity's. It returns null until
     * onCreateView has set contentView_.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Every call returns a new fragment sharing this builder's args bundle.
         */
        public InboxHelpWebviewFragment build() {
            InboxHelpWebviewFragment_ fragment_ = new InboxHelpWebviewFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
