/*
 * Shows a download percentage on the update overlay's progress bar; kind 0 is the only kind the
 * update task posts.
 */
package app.update;

public final class ProgressRunnable implements Runnable {
	public final int value;
	public final int kind;
	public final Object target;

	public ProgressRunnable(int value, int kind, Object target) {
		this.value = value;
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		((UpdateManager) target).progressBar.setProgress(value);
	}
}
