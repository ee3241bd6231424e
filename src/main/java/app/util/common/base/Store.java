package app.util.common.base;

/**
 * In-process state of the current tracking session, kept by the {@link StoreHost} and filled in by
 * the Tracker when it starts.
 */
public class Store {

    public String appId;
    public String installId;
    public int sessionCount;
    public long sessionStart;
}
