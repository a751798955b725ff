/*
 * Shows a download screen for one file. It titles itself from the "file_name" extra, hosts a
 * DownloadProgressFragment given the same intent extras, and listens on the shared main bus for
 * cancel and result events. A result is handled only when its internal name matches this screen's
 * "internal_name" extra, so results for other files are ignored. On failure it shows a toast
 * chosen by exception type; on success it opens an in-app preview or, if there is none, a share
 * chooser for the file's content URI, and then closes. The bus registration made in onCreate is
 * undone in onDestroy.
 */
package com.fenrilix.clouddrive.ui.folders.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.service.PincodeLockCallbacks;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import java.util.Objects;
import java.util.concurrent.CancellationException;

import download.DownloadProgressFragment;
import events.CancelDownloadEvent;
import events.DownloadResultEvent;
import app.events.dispatch.ShareIntentsKt;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import app.model.sync.FileEntry;
import app.preview.PreviewIntents;
import storage.InsufficientSpaceException;
import app.ui.BaseActivity;
import app.ui.CancelClickListener;

public final class DownloadFileActivity extends BaseActivity {
   /**
    * Taken from ServiceGlobals.mainBus at construction, so every instance subscribes to the one
    * shared bus that carries download events.
    */
   public final Bus eventBus;
   public ConstraintLayout backConstraintLayout;
   public TextView titleTextView;

   public DownloadFileActivity() {
      this.eventBus = ServiceGlobals.mainBus;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Window window = this.getWindow();
      if (Build.VERSION.SDK_INT >= 23) {
         // White status bar with dark status bar icons
         window.setStatusBarColor(this.getColor(R.color.white));
         window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_download_file);
      View findViewById = this.findViewById(R.id.backConstraintLayout);

      ConstraintLayout backConstraintL;
      backConstraintL = (ConstraintLayout)findViewById;
      this.backConstraintLayout = backConstraintL;
      findViewById = this.findViewById(R.id.titleTextView);

      TextView titleF;
      titleF = (TextView)findViewById;
      this.titleTextView = titleF;
      final String fileName = this.getIntent().getStringExtra("file_name");
      TextView titleView = this.titleTextView;
      titleView.setText(fileName);
      ViewGroup backView = this.backConstraintLayout;
      backView.setOnClickListener(new CancelClickListener(this));
      // The fragment is added only on a fresh start. After recreation the fragment manager
      // restores the existing one, and adding it again would stack a second progress fragment.
      if (savedInstanceState == null) {
         Fragment fragment = new DownloadProgressFragment();
         fragment.setArguments(this.getIntent().getExtras());
         FragmentManager fragmentM = this.getSupportFragmentManager();
         FragmentTransaction transaction;
         transaction = fragmentM.beginTransaction();
         transaction.add(R.id.fragmentContainer, fragment);
         transaction.commit();
      }

      // Registration comes after the views and fragment are set up, because subscriber methods
      // read the intent and show toasts. onDestroy unregisters, so a destroyed screen no longer
      // gets events.
      this.eventBus.register(this);
   }

   @Override
   public void onDestroy() {
      this.eventBus.unregister(this);
      super.onDestroy();
   }

   /**
    * Any CancelDownloadEvent closes this screen; the event's fields are not checked.
    */
   @Subscribe
   public final void onDownloadFileCancelRequest(CancelDownloadEvent event) {
      this.finish();
   }

   @Subscribe
   public final void onDownloadFileResponse(DownloadResultEvent event) {
      final String internalName = this.getIntent().getStringExtra("internal_name");
      // Objects.equals counts two nulls as equal, so an event with no internal name matches a
      // screen launched without the "internal_name" extra.
      if (Objects.equals(event.internalName, internalName)) {
         Exception error = event.error;
         if (error != null) {
            // The failure branch only picks a message: cancellation, lack of space, or a generic
            // failure. It does not call finish, so the screen stays open after the toast.
            if (error instanceof CancellationException) {
               Toast.makeText(this, R.string.download_was_canceled, Toast.LENGTH_LONG).show();
            } else if (error instanceof InsufficientSpaceException) {
               Toast.makeText(this, R.string.insufficient_space_on_the_device, Toast.LENGTH_LONG).show();
            } else {
               Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }
         } else {
            String shareId = this.getIntent().getStringExtra("share_id");
            String fileName = this.getIntent().getStringExtra("file_name");
            String parentId = event.parentId;
            FileEntry entry = new FileEntry();
            entry.setShareId(shareId);
            entry.setParentId(parentId);
            entry.setInternalName(internalName);
            entry.setPublicName(fileName);
            // Missing extras fall back to defaults: writable is true and IS_FROM_OPTIONS is false.
            final boolean isWritable = this.getIntent().getBooleanExtra("EXTRA_IS_WRITABLE", true);
            boolean isFromOptions = this.getIntent().getBooleanExtra("IS_FROM_OPTIONS", false);
            // A null return means no in-app preview exists for this file, which sends control to
            // the share path below.
            Intent previewIntent = PreviewIntents.createPreviewIntent(this, entry, "public_name COLLATE NOCASE ASC", isWritable);
            // There are three outcomes. With a preview and not from options, the preview starts.
            // With no preview, the share path runs whatever isFromOptions is. With a preview but
            // from options, nothing is launched and the screen just finishes.
            if (previewIntent != null && !isFromOptions) {
               this.startActivity(previewIntent);
            } else {
               if (previewIntent == null) {
                  // No in-app preview: hand the file's content URI to another application
                  Uri uri = ProviderContract.FilesUris.filesUri.buildUpon().appendPath(shareId).appendPath(parentId).appendPath(internalName).appendPath(fileName).build();
                  Context applicationContext = this.getApplicationContext();
                  if (ShareIntentsKt.canOpenOrShare(applicationContext, uri)) {
                     applicationContext = this.getApplicationContext();
                     Intent shareIntent = ShareIntentsKt.createShareChooser(applicationContext, uri);
                     // This throws NullPointerException when PincodeLockCallbacks.instance is
                     // null, so the chooser starts only while that instance exists.
                     Objects.requireNonNull(PincodeLockCallbacks.instance);
                     this.startActivity(shareIntent);
                  } else {
                     // The literal 1 is the value of Toast.LENGTH_LONG.
                     Toast.makeText(this, R.string.cannot_find_application_to_open_this_type_of_file, 1).show();
                  }
               }
            }

            // Runs on every success path, including the ones where no activity was started.
            this.finish();
         }
      }

   }
}
