package app.util.common.base;

/**
 * Owner of the process-wide {@link Store} (the Application), handed to the Tracker when it starts.
 */
public interface StoreHost {

    Store getStore();
}
