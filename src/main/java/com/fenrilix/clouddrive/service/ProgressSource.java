/*
 * Wraps a download body's source and, after every read, tells the body's progress listener the
 * running byte count, the content length and whether the end was reached.
 */
package com.fenrilix.clouddrive.service;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public final class ProgressSource extends ForwardingSource {

	public final DownloadService.ProgressResponseBody responseBody;
	public final Source source;

	public long bytesRead;

	public ProgressSource(Source delegate, DownloadService.ProgressResponseBody responseBody) {
		super(delegate);
		this.source = delegate;
		this.responseBody = responseBody;
	}

	@Override
	public long read(Buffer sink, long byteCount) throws IOException {
		long bytesRead = super.read(sink, byteCount);

		// read() returns the number of bytes read, or -1 if this source is exhausted.
		this.bytesRead += bytesRead != -1 ? bytesRead : 0;

		responseBody.getProgressListener().onProgress(this.bytesRead, responseBody.getResponseBody().contentLength(), bytesRead == -1);

		return bytesRead;
	}
}
