/*
 * When run, hands a new GuardedWork for its owner to the owner's guard executor.
 */
package unnamed;

public final class DispatchTask implements Runnable {
	public final DeferredWork owner;

	public DispatchTask(DeferredWork owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.guard.execute(new GuardedWork(this.owner));
	}
}
