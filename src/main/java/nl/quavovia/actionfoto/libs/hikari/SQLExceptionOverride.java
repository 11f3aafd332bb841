package nl.quavovia.actionfoto.libs.hikari;

import java.sql.SQLException;

/**
 * An application-defined override for the {@link SQLException} reporting mechanism.
 *
 * <p>Allows the application to silently ignore certain vendor-specific {@link SQLException} values,
 * which should not result in {@link Connection} eviction.
 *
 */
public interface SQLExceptionOverride
{
   /** Indicates to Hikari whether the {@link Connection} should be evicted, based on the input {@link SQLException}. */
   enum Override {
      /** The {@link Connection} which produced the SQLException should continue to be evicted. */
      CONTINUE_EVICT,
      /** The {@link Connection} which produced the SQLException should <b>not</b> be evicted. */
      DO_NOT_EVICT,
   }

   /**
    * An indicator to the {@link DataSource} whether the {@link Connection} which yielded the {@link SQLException}
    * should be evicted from the pool, based on application-defined parameters.
    *
    * @param sqlException the 'bubbled' exception, thrown by either the JDBC driver,
    * or proxied through delegated classes
    * @return {@link Override#DO_NOT_EVICT}, otherwise {@link Override#CONTINUE_EVICT}
    */
   default Override adjudicate(final SQLException sqlException)
   {
      // By default every exception evicts the connection. Implementations return DO_NOT_EVICT only
      // for exceptions after which the connection should stay in the pool.
      return Override.CONTINUE_EVICT;
   }
}
