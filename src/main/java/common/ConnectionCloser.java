/*
 * Runs one deferred step chosen by kind: 8 disconnects an HttpURLConnection (the update manager
 * hands it over on a thread of its own), and 9 ends the intro of a MainActivity whose page never
 * called introComplete.
 */
package common;

import com.fendalin.app.MainActivity;

import java.net.HttpURLConnection;

public final class ConnectionCloser implements Runnable {
	public final int kind;
	public final Object target;

	public ConnectionCloser(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 8:
				((HttpURLConnection) target).disconnect();
				return;
			default:
				((MainActivity) target).finishIntro();
				return;
		}
	}
}
