package com.fenrilix.clouddrive.ui.upload.queue;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.ui.ClickListeners;
import app.storage.NotEnoughSpaceEvent;
import app.ui.BaseActivity;
import app.ui.CancelClickListener;
import app.ui.UploadQueueNotifier;
import app.uploadqueue.UploadQueueFragment;

import com.google.android.material.snackbar.Snackbar;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import com.squareup.otto.Subscribe;

public final class UploadQueueActivity extends BaseActivity {
    public ConstraintLayout mainHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Context.getColor and the light status bar flag need API 23.
        if(Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(this.getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_queue);
        View view = findViewById(R.id.mainHolder);
        mainHolder = (ConstraintLayout)view;
        view = this.findViewById(R.id.backConstraintLayout);
        ((ConstraintLayout)view).setOnClickListener(new CancelClickListener(this));
        view = this.findViewById(R.id.titleTextView);
        ((TextView)view).setText(this.getString(R.string.uploads));
        // Added only on first creation, because the fragment manager restores the fragment after
        // recreation.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragmentContainer, new UploadQueueFragment());
            fragmentTransaction.commit();
        }

        // Registered here and released in onDestroy, so space warnings are received even while the
        // activity is paused or stopped.
        ServiceGlobals.mainBus.register(this);
    }

    @Override
    public void onDestroy() {
        ServiceGlobals.mainBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public final void onNotEnoughSpaceOnDevice(NotEnoughSpaceEvent event) {
        Snackbar snackbar = Snackbar.make(this.mainHolder, R.string.insufficient_space_on_the_device, -2);
        snackbar.setAction(R.string.OK, ClickListeners.QUEUE_NOOP);
        snackbar.show();
    }

    @Override
    public void onPause() {
        // Upload notifications are dismissed every time this screen leaves the foreground.
        UploadQueueNotifier.instance.dismissAll();
        super.onPause();
    }

}
