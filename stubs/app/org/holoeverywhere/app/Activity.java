/*
 * Stand-in for HoloEverywhere's Activity (not served by any registry): a thin layer over
 * ActionBarSherlock's SherlockFragmentActivity, which gives the support menu inflater, the action
 * bar and the support fragment manager.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {
}
