/*
 * Shows a message and a single button chosen from the preview state, and forwards each click to
 * the hosting context. The host becomes the listener in onAttach, the view reads the state in
 * onCreateView, and onDetach drops the reference again.
 */
package com.fenrilix.clouddrive.ui.folders

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenrilix.procloud.R

/**
 * Shown in place of a preview: says why the file cannot be shown and offers one action. For a
 * network problem the action retries the preview (onNetworkError); otherwise it leaves (onRetry).
 */
class FilePreviewInformationFragment(private val state: PreviewState) : Fragment() {

    enum class PreviewState {
        PREVIEW_NOT_SUPPORTED,
        REQUIRES_INTERNET_CONNECTION,
        NETWORK_ERROR
    }

    interface FilePreviewListener {
        fun onRetry()
        fun onNetworkError()
    }

    private var listener: FilePreviewListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Casting the host here makes a host that lacks FilePreviewListener fail as soon as it
            // is attached, not later on the first click.
            listener = context as FilePreviewListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FilePreviewListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_file_preview_information, container, false)

        val messageTextView = view.findViewById<TextView>(R.id.messageTextView)
        val actionButton = view.findViewById<Button>(R.id.actionButton)

        // The when is used as an argument, so it must cover every PreviewState constant; adding a
        // constant breaks compilation until it gets a message.
        messageTextView.setText(when (state) {
            PreviewState.PREVIEW_NOT_SUPPORTED -> R.string.preview_not_supported
            PreviewState.REQUIRES_INTERNET_CONNECTION -> R.string.preview_requires_internet_connection
            PreviewState.NETWORK_ERROR -> R.string.preview_network_error
        })

        // Only PREVIEW_NOT_SUPPORTED gets the close label with onRetry;
        // REQUIRES_INTERNET_CONNECTION and NETWORK_ERROR both show retry and call onNetworkError.
        if (state == PreviewState.PREVIEW_NOT_SUPPORTED) {
            actionButton.setText(R.string.close)
            actionButton.setOnClickListener { listener?.onRetry() }
        } else {
            actionButton.setText(R.string.retry)
            actionButton.setOnClickListener { listener?.onNetworkError() }
        }

        return view
    }

    override fun onDetach() {
        // After this, a late click finds a null listener, and the safe calls above do nothing.
        listener = null
        super.onDetach()
    }
}
