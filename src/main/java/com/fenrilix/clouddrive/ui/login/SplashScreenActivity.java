package com.fenrilix.clouddrive.ui.login;

import android.content.Intent;
import android.os.Bundle;

import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;

import androidx.appcompat.app.AppCompatActivity;

public final class SplashScreenActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards straight to the file browser and finishes, so this screen is not left on the
        // back stack.
        startActivity((new Intent(this, FileBrowserActivity.class)));
        finish();
    }
}
