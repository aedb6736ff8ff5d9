package unnamed;

import java.net.URL;

/**
 * One URL to download. Timeouts of 0 or less take DownloadTask's defaults. When the download
 * finishes, responseData holds the body and responseLength its size.
 */
public class DownloadRequest
{
	public URL url;
	public DownloadListener listener;
	public int connectTimeout;
	public int readTimeout;
	public boolean longPoll;
	public byte[] responseData;
	public long responseLength;

	public DownloadRequest(URL url, DownloadListener listener)
	{
		this.url = url;
		this.listener = listener;
	}

	public void notifyFinished()
	{
		if (listener != null)
		{
			listener.onConnectionFinished(this);
		}
	}
}
