package download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.procloud.R;

import app.events.dispatch.MediaFileManager;
import events.CancelDownloadEvent;
import events.DownloadRequestEvent;

/**
 * Body of DownloadFileActivity: starts the download of the file described by its arguments (the
 * activity's extras), shows its size while it runs and lets the user cancel it. The result reaches
 * the activity as a DownloadResultEvent; a cancel reaches it as a CancelDownloadEvent.
 */
public final class DownloadProgressFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; a recreated fragment's download is still running.
        if (savedInstanceState == null) {
            Bundle args = requireArguments();
            ServiceGlobals.mainBus.post(new DownloadRequestEvent(
                    args.getString("download_name"),
                    args.getString("internal_name"),
                    args.getString("parent_id"),
                    args.getString("share_id"),
                    args.getLong("content_length")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_progress, container, false);
        TextView sizeTextView = view.findViewById(R.id.sizeTextView);
        sizeTextView.setText(MediaFileManager.instance.formatSize(requireArguments().getLong("content_length")));
        // DownloadService stops the transfer and the activity closes on the same event.
        view.findViewById(R.id.cancelButton).setOnClickListener(v ->
                ServiceGlobals.mainBus.post(new CancelDownloadEvent(requireArguments().getString("internal_name"))));
        return view;
    }
}
