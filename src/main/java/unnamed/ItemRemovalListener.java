/*
 * When the task-done callback fires, removes one fixed subscription from its owning registry's
 * subscriptions; both references are set once in the constructor.
 */
package unnamed;

public final class ItemRemovalListener implements TaskDoneListener {
    public final Subscription subscription;

    public final Registry owner;

    @Override
    public final void unsubscribe(GmsTask event) {
        owner.subscriptions.remove(subscription);
    }

    public ItemRemovalListener(Registry registry, Subscription subscription) {
        this.owner = registry;
        this.subscription = subscription;
    }
}
