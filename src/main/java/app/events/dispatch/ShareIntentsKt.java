/*
 * Builds intents that open or share a file URI, typing each one with MediaFileManager.getMimeType
 * applied to the URI's last path segment. canOpenOrShare reports whether some activity accepts
 * either a view or a send of the file. createShareChooser returns a send chooser that, when any
 * viewer exists, also lists each viewer as its own entry. Both methods throw through checkNotNull
 * if the URI has no last path segment.
 */
package app.events.dispatch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import kotlin.jvm.internal.Intrinsics;

import com.fenrilix.procloud.R;

import java.util.List;

public final class ShareIntentsKt {
    /**
     * Returns false only when neither the VIEW intent nor the SEND intent resolves to an activity;
     * a single match from either is enough for true.
     */
    public static final boolean canOpenOrShare(Context ctx, Uri uri) {
        boolean success = true;
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        MediaFileManager fm = MediaFileManager.instance;
        String lastPathSegment = uri.getLastPathSegment();
        Intrinsics.checkNotNull(lastPathSegment);
        viewIntent.setDataAndType(uri, fm.getMimeType(lastPathSegment));

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.STREAM", uri);
        String lastPathSegment1 = uri.getLastPathSegment();
        Intrinsics.checkNotNull(lastPathSegment1);
        shareIntent.setType(fm.getMimeType(lastPathSegment1));

        if (
            viewIntent.resolveActivity(ctx.getPackageManager()) == null
                && shareIntent.resolveActivity(ctx.getPackageManager()) == null
        ) {
            success = false;
        }

        return success;
    }

    /**
     * The chooser wraps the SEND intent, so picking a normal entry shares the file. The per-viewer
     * VIEW intents are added as initial intents only when at least one viewer resolves; otherwise
     * the chooser shows just the share targets.
     */
    public static final Intent createShareChooser(Context ctx, Uri uri) {
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        MediaFileManager fm = MediaFileManager.instance;
        String lastPathSegment = uri.getLastPathSegment();
        Intrinsics.checkNotNull(lastPathSegment);
        viewIntent.setDataAndType(uri, fm.getMimeType(lastPathSegment));

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.STREAM", uri);
        String lastPathSegment1 = uri.getLastPathSegment();
        Intrinsics.checkNotNull(lastPathSegment1);
        shareIntent.setType(fm.getMimeType(lastPathSegment1));
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read a content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(shareIntent, ctx.getString(R.string.share));
        if (viewIntent.resolveActivity(ctx.getPackageManager()) != null) {
            PackageManager pm = ctx.getPackageManager();
            int i = 0;

            SpannableString openWithLabel = new SpannableString(" (" + ctx.getString(R.string.open_with) + ')');
            openWithLabel.setSpan(
                new ForegroundColorSpan(Color.CYAN),
                0,
                openWithLabel.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            List<ResolveInfo> resInfo = pm.queryIntentActivities(viewIntent, 0);

            // Adds an "open with" entry for every app that can view the file.
            Intent[] intents = new Intent[resInfo.size()];
            for (i = 0; i < resInfo.size(); ++i) {
                ResolveInfo ri = resInfo.get(i);
                // Each target names one resolved activity by package and class, so choosing it
                // opens the file in that activity directly. It carries the same read grant as the
                // share intent, and its label appends the "open with" text to the app's own label.
                Intent target = new Intent("android.intent.action.VIEW");
                target.setClassName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                MediaFileManager fm1 = MediaFileManager.instance;
                String lastPathSegment2 = uri.getLastPathSegment();
                Intrinsics.checkNotNull(lastPathSegment2);
                target.setDataAndType(uri, fm1.getMimeType(lastPathSegment2));
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                CharSequence label = TextUtils.concat(ri.loadLabel(pm), openWithLabel);
                LabeledIntent lil = new LabeledIntent(
                    target,
                    ri.activityInfo.applicationInfo.packageName,
                    label.toString(),
                    ri.icon);
                intents[i] = lil;
            }

            chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intents);
        }

        return chooserIntent;
    }
}
