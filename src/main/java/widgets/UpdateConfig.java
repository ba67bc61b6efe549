/*
 * The hook an update session runs when it ends. It captures nothing, so it has no step to run.
 */
package widgets;

public final class UpdateConfig implements Runnable {
	public final int kind;

	public UpdateConfig(int kind) {
		this.kind = kind;
	}

	@Override
	public final void run() {
	}
}
