/*
 * Hosts a ShareOptionsFragment for one share and closes when the fragment asks. The "shareId"
 * extra is copied into the fragment's arguments under the same key. The fragment is added only on
 * first creation, so after recreation the restored fragment is kept rather than doubled.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenrilix.procloud.R;

import app.fileoptions.ShareOptionsFragment;
import app.ui.BaseActivity;

public final class ShareOptionsActivity extends BaseActivity implements ShareOptionsFragment.ShareOptionsFragmentListener {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      Window window = this.getWindow();
      if (Build.VERSION.SDK_INT >= 23) {
         // Light status bar with dark status bar icons
         window.setStatusBarColor(this.getColor(R.color.coolGray100));
         window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_options);
      if (savedInstanceState == null) {
         // getStringExtra returns null when the extra is missing, and that null is passed on to
         // the fragment unchanged.
         String shareId = this.getIntent().getStringExtra("shareId");
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         FragmentTransaction transaction;
         transaction = fragmentManager.beginTransaction();
         Fragment fragment = new ShareOptionsFragment();
         Bundle bundle = new Bundle();
         bundle.putString("shareId", shareId);
         fragment.setArguments(bundle);
         transaction.add(R.id.container, fragment);
         transaction.commit();
      }
   }

   /**
    * The fragment calls this through the listener interface; closing the activity is the only
    * response.
    */
   @Override
   public void onCloseRequested() {
      this.finish();
   }
}
