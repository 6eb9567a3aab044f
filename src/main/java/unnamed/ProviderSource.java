package unnamed;

/**
 * Exposes a status, a callback hook, two stores and settings.
 */
public interface ProviderSource extends BaseStore {

    int getStatus();

    void setCallback(Callback cb);

    Store getPrimaryStore();

    Store getSecondaryStore();

    ItemEntry getSettings();
}
