package unnamed;

/**
 * Removes its subscription from the owning registry when the event fires.
 */
public final class ItemRemovalListener implements EventCallback {
    public final Subscription subscription;

    public final Registry owner;

    @Override
    public final void unsubscribe(Event event) {
        owner.subscriptions.remove(subscription);
    }

    public ItemRemovalListener(Registry registry, Subscription subscription) {
        this.owner = registry;
        this.subscription = subscription;
    }
}
