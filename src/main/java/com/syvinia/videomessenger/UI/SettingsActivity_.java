/*
 * Subclass of SettingsActivity that adds handling for the home button to option selection.
 * onCreate only runs init_ before the superclass and leaves the content to the superclass.
 * IntentBuilder_ starts this subclass.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public final class SettingsActivity_
    extends SettingsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is asked first. If it reports the item handled, homeMenuItem is not
        // called, even for the home id.
        boolean result_ = super.onOptionsItemSelected(item);
        if (result_) {
            return true;
        }
        switch (item.getItemId()) {
            // The action bar's home item is handled here and reported as consumed. Any other id
            // the superclass did not handle returns false.
            case android.R.id.home:
                homeMenuItem();
                return true;
        }
        return false;
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SettingsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
