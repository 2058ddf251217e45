/*
 * Subclass of UpgradeActivity that binds its button whenever content is set. onCreate sets
 * R.layout.upgrade after super.onCreate, and every setContentView overload then runs
 * afterSetContentView_, which routes upgrade_button clicks to upgradeButtonClicked. No other state
 * is kept. IntentBuilder_ builds and starts Intents for this subclass.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syvinia.videomessenger.R;

public final class UpgradeActivity_
    extends UpgradeActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        {
            View view = findViewById(R.id.upgrade_button);
            // Without the button nothing is wired and no error is raised.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        // Called on the enclosing activity. upgradeButtonClicked is
                        // package-private, which is reachable here because this class is in the
                        // same package.
                        upgradeButtonClicked();
                    }

                }
                );
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Binding needs the content in place first, so the superclass call comes before
        // afterSetContentView_.
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, UpgradeActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags overwrites, so only the last call's flags remain.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // From a non-Activity Context the request code is ignored and a plain start is made.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
