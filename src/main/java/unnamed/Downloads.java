package unnamed;

/**
 * The one connection pool: Downloads.connectionPool.execute(request) downloads in the background.
 */
public final class Downloads
{
	public static final ConnectionPool connectionPool = new ConnectionPool();
}
