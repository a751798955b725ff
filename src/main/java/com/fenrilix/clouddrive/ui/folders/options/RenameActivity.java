/*
 * Hosts a RenameFragment for one file and acts as its listener. On first creation it copies four
 * string extras (internal name, share id, file name, parent id) into the fragment's arguments
 * under the same keys. The fragment reports back through onRenameSkipped or onRenameSucceeded.
 * Each of these posts a DispatchRunnable on the focused view, if there is one, and then finishes
 * the activity; success also shows a toast first.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenrilix.procloud.R;

import app.dispatch.DispatchRunnable;
import app.fileoptions.RenameFragment;
import app.ui.BaseActivity;

public final class RenameActivity extends BaseActivity implements RenameFragment.OnRenameListener {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      Window window = this.getWindow();
      if (Build.VERSION.SDK_INT >= 23) {
         // Light status bar with dark status bar icons
         window.setStatusBarColor(this.getColor(R.color.coolGray100));
         window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_rename);
      // Adding the fragment only on a fresh start stops a second RenameFragment from stacking on
      // the one the fragment manager restores after recreation.
      if (savedInstanceState == null) {
         String internalName = this.getIntent().getStringExtra("EXTRAS_INTERNAL_NAME");
         String shareId = this.getIntent().getStringExtra("EXTRAS_SHARE_ID");
         String fileName = this.getIntent().getStringExtra("EXTRAS_FILE_NAME");
         String parentId = this.getIntent().getStringExtra("EXTRAS_PARENT_ID");
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         FragmentTransaction transaction;
         transaction = fragmentManager.beginTransaction();
         Fragment fragment = new RenameFragment();
         Bundle bundle = new Bundle();
         bundle.putString("EXTRAS_FILE_NAME", fileName);
         bundle.putString("EXTRAS_SHARE_ID", shareId);
         bundle.putString("EXTRAS_INTERNAL_NAME", internalName);
         bundle.putString("EXTRAS_PARENT_ID", parentId);
         fragment.setArguments(bundle);
         transaction.add(R.id.container, fragment);
         transaction.commit();
      }
   }

   @Override
   public void onRenameSkipped() {
      View currentFocus = this.getCurrentFocus();
      if (currentFocus != null) {
         // Posting puts the runnable on the view's message queue instead of running it at once,
         // and it is skipped when no view has focus. finish is still called straight after.
         currentFocus.post(new DispatchRunnable(this, currentFocus));
      }

      this.finish();
   }

   @Override
   public void onRenameSucceeded() {
      Toast.makeText(this, R.string.file_was_successfully_renamed, Toast.LENGTH_SHORT).show();
      View currentFocus = this.getCurrentFocus();
      if (currentFocus != null) {
         currentFocus.post(new DispatchRunnable(this, currentFocus));
      }

      this.finish();
   }
}
