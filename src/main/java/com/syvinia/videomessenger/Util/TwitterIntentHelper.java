/*
 * Finds an installed app that can take a plain-text share and whose package starts with one of a
 * fixed list of client prefixes, and returns the intent aimed at that package, or null when none
 * matches.
 */
package com.syvinia.videomessenger.Util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.syvinia.videomessenger.RavidApplication;

import java.util.List;

public class TwitterIntentHelper {

    public static Intent findTwitterClient() {

        String[] twitterApps = { "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android" };

        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = RavidApplication.getContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop follows list order, so an earlier prefix wins when several clients are
        // installed; prefix matching also accepts packages whose names extend a listed one.
        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }

        return null;
    }

}
