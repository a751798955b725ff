/*
 * Displays read-only details of one file, taken from a Bundle nested under "EXTRA_FILE_DETAILS" in
 * the launching intent's extras. onCreate binds each view and copies the name, size, last-updated,
 * by-user and created strings into their text views. It turns the boolean sync flag into an image
 * level, a label and a colour, and it shows the locked-by row only when a locker name is present.
 * When there are no extras or no nested bundle, every text view gets empty text, and the sync and
 * lock views stay as the layout defines them. The cancel button closes the screen.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilix.procloud.R;

import app.ui.BaseActivity;
import app.ui.CancelClickListener;

public final class FileDetailsActivity extends BaseActivity {
   public Button cancelButton;
   public TextView syncStatusTextView;
   public ImageView syncStatusImageView;
   public TextView lastUpdatedTextView;
   public TextView byUserTextView;
   public TextView createdTextView;
   /**
    * Bound to separatorView3; it is made visible together with the two locked-by text views, never
    * on its own.
    */
   public View lockedBySeparator;
   public TextView lockedByTextView;
   public TextView lockedByValueTextView;
   public TextView fileNameTextView;
   public TextView fileSizeTextView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Window window = this.getWindow();

      if (Build.VERSION.SDK_INT >= 23) {
         // Light status bar with dark status bar icons
         window.setStatusBarColor(this.getColor(R.color.coolGray100));
         window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_file_details);
      this.fileNameTextView = findViewById(R.id.fileNameTextView);
      this.fileSizeTextView = findViewById(R.id.sizeTextView);
      this.syncStatusTextView = findViewById(R.id.syncStatusTextViewValue);
      this.syncStatusImageView = findViewById(R.id.syncStatusImageView);
      this.lastUpdatedTextView = findViewById(R.id.lastUpdatedValueTextView);
      this.byUserTextView = findViewById(R.id.byUserValueTextView);
      this.createdTextView = findViewById(R.id.createdValueTextView);
      this.cancelButton = findViewById(R.id.cancelButton);
      this.lockedBySeparator = findViewById(R.id.separatorView3);
      this.lockedByTextView = findViewById(R.id.lockedByTextView);
      this.lockedByValueTextView = findViewById(R.id.lockedByValueTextView);
      // getExtras can return null, and so can getBundle. In either case details stays null, and
      // every read below checks for that before touching it.
      Bundle details = this.getIntent().getExtras();
      if (details == null) {
         details = null;
      } else {
         details = details.getBundle("EXTRA_FILE_DETAILS");
      }

      TextView textView = this.fileNameTextView;
      String value;
      if (details == null) {
         value = null;
      } else {
         value = details.getString("EXTRA_FILE_NAME");
      }

      textView.setText(value);
      textView = this.fileSizeTextView;
      if (details == null) {
         value = null;
      } else {
         value = details.getString("EXTRA_FILE_SIZE");
      }

      textView.setText(value);
      if (details != null) {
         // getBoolean returns false for a missing key, so a bundle without a sync status is shown
         // as the cloud state.
         boolean isSynced = details.getBoolean("EXTRA_SYNC_STATUS");
         int level;
         // Level 1 means synced and 0 means not synced. The image's drawable picks its state from
         // this level, and the label and colour below are derived from the same value, so all
         // three always agree.
         if (isSynced) {
            level = 1;
         } else {
            level = 0;
         }

         ImageView imageView = this.syncStatusImageView;
         imageView.setImageLevel(level);
         int statusText;
         if (level != 0) {
            statusText = R.string.always_available;
         } else {
            statusText = R.string.cloud;
         }

         syncStatusTextView.setText(statusText);
         int statusColor;
         if (level != 0) {
            // Synced files get teal600 with the "always available" label; the others get
            // branded_main with the "cloud" label.
            statusColor = this.getResources().getColor(R.color.teal600);
         } else {
            statusColor = this.getResources().getColor(R.color.branded_main);
         }

         syncStatusTextView.setTextColor(statusColor);
      }

      textView = this.lastUpdatedTextView;
      if (details == null) {
         value = null;
      } else {
         value = details.getString("EXTRA_LAST_UPDATED");
      }

      textView.setText(value);
      textView = this.byUserTextView;
      if (details == null) {
         value = null;
      } else {
         value = details.getString("EXTRA_BY_USER");
      }

      textView.setText(value);
      textView = this.createdTextView;
      if (details == null) {
         value = null;
      } else {
         value = details.getString("EXTRA_CREATED");
      }

      textView.setText(value);
      if (details != null) {
         CharSequence lockedByName = details.getString("EXTRA_LOCKED_BY");
         boolean isLocked;
         // A null name and an empty name both count as unlocked, e.g. "" leaves the locked-by row
         // hidden at its layout visibility.
         if (lockedByName != null && lockedByName.length() > 0) {
            isLocked = true;
         } else {
            isLocked = false;
         }

         // The "locked by" row is only shown for locked files
         if (isLocked) {
            View lockedBySeparatorView = this.lockedBySeparator;
            lockedBySeparatorView.setVisibility(View.VISIBLE);
            TextView lockedByLabelView = this.lockedByTextView;
            lockedByLabelView.setVisibility(View.VISIBLE);
            TextView lockedByValueView = this.lockedByValueTextView;
            lockedByValueView.setVisibility(View.VISIBLE);
            lockedByValueView = this.lockedByValueTextView;
            lockedByValueView.setText(lockedByName);
         }
      }

      Button cancelButtonValue = this.cancelButton;
      // The listener receives this activity, which it needs in order to close the screen.
      cancelButtonValue.setOnClickListener(new CancelClickListener(this));
   }
}
