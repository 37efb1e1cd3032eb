package com.selvivia.android.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Common base for the app's DAOs.
 *
 * @param <T>
 * @param <X>
 * @see FeedDao
 */
public abstract class BaseDAO<T, X> extends BaseDaoImpl<T, X> {
    //archive
    public static int TRUE = 1;
    /**
     * TRUE and FALSE are the int values stored in the "archive" column; queries below keep only
     * rows where archive equals FALSE.
     */
    public static int FALSE = 0;

    protected BaseDAO(ConnectionSource connectionSource, Class<T> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Creates all items in a single batch.
     *
     * @param items
     * @throws SQLException
     */
    protected final void saveAllItems(final List<T> items) throws SQLException {
        // callBatchTasks runs every create in one ORMLite batch, so a large list avoids one commit
        // per row; an exception from any create propagates out as SQLException.
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (T item : items) {
                    create(item);
                }
                return null;
            }
        });
    }

    /**
     * Creates each item that does not exist yet, in a single batch.
     *
     * @param items
     * @throws SQLException
     * @see #saveAllItems
     */
    protected final void creatIfNotExistsAllItems(final List<T> items) throws SQLException {
        // Same batching as saveAllItems, but rows whose id already exists are left as they are and
        // not overwritten.
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (T item : items) {
                    createIfNotExists(item);
                }
                return null;
            }
        });
    }

    protected final T getItemById(X id) throws SQLException {
        return queryForId(id);
    }

    // Updates the item when its id already exists, otherwise creates it.
    protected final int save(T item) throws SQLException {
        // An item with a null id is always created, never updated.
        X id = extractId(item);
        // Returns the row count reported by update or create, normally 1.
        return id != null && idExists(id) ? update(item) : create(item);
    }
}
