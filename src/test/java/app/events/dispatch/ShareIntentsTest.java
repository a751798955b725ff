/*
 * Checks under Robolectric that a content URI with a matching viewer can be opened or shared. It
 * also checks that the share chooser wraps an ACTION_SEND for that URI and adds an "Open with"
 * entry for each viewer.
 */
package app.events.dispatch;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareIntentsTest extends AppTestCase {
    private final Uri uri = Uri.parse("content://com.fenrilix.procloud.provider/files/s1/p1/i1/report.pdf");

    @Test
    public void chooserSharesTheProviderUriAndOffersEachViewer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();

        ComponentName viewer = new ComponentName("org.example.reader", "org.example.reader.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addDataScheme("content");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a fake viewer in the shadow package manager, with a filter for PDF data on
        // content URIs, so exactly one activity can view this URI.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // This holds because of the viewer just registered, whose filter matches the
        // application/pdf type asserted below.
        assertTrue(ShareIntentsKt.canOpenOrShare(ctx, uri));

        Intent chooser = ShareIntentsKt.createShareChooser(ctx, uri);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app read the provider URI without holding a permission
        // of its own.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // There is one initial intent per viewer. With one viewer registered there is exactly one,
        // aimed at that viewer and carrying the URI as its data.
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initial.length);
        LabeledIntent open = (LabeledIntent) initial[0];
        assertEquals(viewer, open.getComponent());
        assertEquals(uri, open.getData());
        // The label ends with the "(Open with)" suffix, which sets this entry apart from the send
        // targets.
        assertTrue(open.getNonLocalizedLabel().toString().endsWith("(Open with)"));
    }
}
