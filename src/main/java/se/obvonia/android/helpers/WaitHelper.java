/*
 * Blocks callers of Wait on a shared lock until Notify sets a one-way complete flag; after that,
 * Wait returns at once.
 */
package se.obvonia.android.helpers;

public class WaitHelper {
	
	private final Object LOCK;
	private boolean complete;
	
	
	public WaitHelper(final Object lock) {
		this.LOCK = lock;
	}
	
		
	public void Wait() {
		synchronized (LOCK) {
			while (!complete) {
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public void Notify() {
		synchronized (LOCK) {
			complete = true;
			LOCK.notifyAll();
		}
	}

}
