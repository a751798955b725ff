package com.fenrilix.clouddrive.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.procloud.R;

import org.robolectric.RuntimeEnvironment;

import app.folderselector.FolderSelectFragment;
import app.folderselector.FolderSelectorBaseActivity;
import app.folderselector.ShareSelectFragment;

/** Finds and taps list rows of the screens, as a user's finger would. */
public final class Screens {
    private Screens() {
    }

    /** The row of list whose text view nameId reads name, or null while it is not listed. */
    public static View row(RecyclerView list, int nameId, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(nameId);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The list the folder picker shows now: shares or the entries of a folder. */
    public static RecyclerView pickerList(FolderSelectorBaseActivity picker) {
        Fragment shown = picker.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return shown instanceof FolderSelectFragment ? ((FolderSelectFragment) shown).recyclerView : ((ShareSelectFragment) shown).recyclerView;
    }

    /** A finger down and up in the middle of view. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started last (Robolectric hands them out newest first); the queue is emptied. */
    public static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older ones are dropped
        }
        return last;
    }
}
