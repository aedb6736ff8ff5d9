/*
 * Forwards info, warning and error messages, the last two with their Throwable, to the
 * java.util.logging logger named "unnamed".
 */
package unnamed;

import java.util.logging.Level;

public final class Logger
{
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("unnamed");

	public static void logInfo(String message)
	{
		LOG.info(message);
	}

	public static void logWarning(Throwable e, String message)
	{
		LOG.log(Level.WARNING, message, e);
	}

	public static void logError(Throwable e, String message)
	{
		LOG.log(Level.SEVERE, message, e);
	}
}
