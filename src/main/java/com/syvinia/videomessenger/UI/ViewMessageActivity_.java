/*
 * Extends ViewMessageActivity with view binding, listener wiring and thread routing. onCreate runs
 * init_, then the superclass onCreate, then setContentView, whose overrides call
 * afterSetContentView_. That method looks up the views into the superclass fields, attaches click
 * and touch handlers that call superclass methods, and then fills the recipients, action bar and
 * caption. Several superclass methods are overridden so that calling them only schedules the real
 * work: UI work goes on a Handler, one call delayed, and other work goes on BackgroundExecutor,
 * with runtime exceptions logged instead of thrown. IntentBuilder_ builds the explicit intent that
 * opens this activity.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.Util.UserChipView;

import org.androidannotations.api.BackgroundExecutor;

public final class ViewMessageActivity_ extends ViewMessageActivity {

    /**
     * Created when the activity is constructed, so it is tied to that thread's Looper, normally
     * the main thread. Every Runnable posted below runs there, after the message currently being
     * handled finishes.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The view fields stay null through super.onCreate. They are assigned only inside
        // afterSetContentView_, which this setContentView call triggers.
        setContentView(R.layout.view_message);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Must run after the layout is inflated, since findViewById returns null before then. A field
     * is also left null when its id is absent from the layout.
     */
    private void afterSetContentView_() {
        pauseImageButton = ((ImageButton) findViewById(R.id.pause));
        captionText = ((TextView) findViewById(R.id.caption_text));
        viewMessageToList2 = ((TextView) findViewById(R.id.view_message_to_list_2));
        viewMessageToList1 = ((TextView) findViewById(R.id.view_message_to_list_1));
        playImageButton = ((ImageButton) findViewById(R.id.play));
        userChip = ((UserChipView) findViewById(R.id.user_chip));
        videoView = ((VideoView) findViewById(R.id.surface_view));
        playOverlayImageView = ((ImageView) findViewById(R.id.view_message_play_overlay));
        {
            View view = findViewById(R.id.play);
            // Each listener is attached only when its view exists, so a layout without, for
            // example, the delete button simply skips that handler.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewMessageActivity_.this.playClicked();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.delete);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewMessageActivity_.this.deleteMessageItem();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.view_message_play_overlay);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewMessageActivity_.this.playOverlayOnClick();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.pause);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewMessageActivity_.this.pauseClicked();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fullscreen);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewMessageActivity_.this.fullscreenMenuItem();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.surface_view);
            if (view != null) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        ViewMessageActivity_.this.videoSurfaceTouched(event);
                        // Returning true consumes every touch event, so the VideoView's own
                        // onTouchEvent never receives them. videoSurfaceTouched gets each event,
                        // including moves and releases.
                        return true;
                    }
                });
            }
        }
        // These run after all fields and listeners are set, and run again on every later
        // setContentView call.
        setRecipientsToList();
        setActionBar();
        setCaptionText();
    }

    /**
     * All three setContentView overloads rebind the views and listeners, so a later layout change
     * re-runs afterSetContentView_ against the new view hierarchy.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * Entry point for opening this activity, for example intent(context).start().
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.view_message_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the item first. Only when it returns false is the home button routed
        // to homeMenuItem; any other unhandled item returns false.
        boolean result = super.onOptionsItemSelected(item);
        if (result) {
            return true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    homeMenuItem();
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public void prepareVideoView() {
        // Returns at once. The superclass method runs later on the handler's thread, and any
        // RuntimeException it throws is logged rather than reaching the caller. showThumbnail and
        // the two progress methods follow the same pattern.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.prepareVideoView();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showIndeterminateProgress() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.showIndeterminateProgress();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void hideIndeterminateProgress() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.hideIndeterminateProgress();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void setupVideoViewControlBar() {
        // Same as the posted methods, but delayed by 500 ms. Two calls within that window schedule
        // two runs, each half a second after its own call.
        handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.setupVideoViewControlBar();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
                                 , 500);
    }

    @Override
    public void showThumbnail() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.showThumbnail();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void saveThumbnailFile(final Bitmap bitmap, final String fullPathAndFilename) {
        // Returns immediately. The save runs later on a BackgroundExecutor thread with the
        // captured bitmap and path, and a RuntimeException there is only logged. markMessageRead
        // and prepareThumbnail below work the same way.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.saveThumbnailFile(bitmap, fullPathAndFilename);
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void markMessageRead() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.markMessageRead();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void prepareThumbnail() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewMessageActivity_.super.prepareThumbnail();
                } catch (RuntimeException e) {
                    Log.e("ViewMessageActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Wraps one explicit Intent targeting ViewMessageActivity_. The same object is returned by
     * get() and started by start(), so extras added through get() go with it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ViewMessageActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags already set instead of adding to them.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Only an Activity can receive a result. From any other Context the intent is started
         * plainly and requestCode is ignored.
         */
        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
