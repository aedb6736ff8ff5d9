package unnamed;

/**
 * Told how a DownloadRequest ended: the finished request, or a failure code (the HTTP status when
 * it is not 200, -2 when the body cannot be read, -1 for anything else).
 */
public interface DownloadListener
{
	void onConnectionFinished(DownloadRequest req);

	void onConnectionFailed(int code);
}
