/*
 * Runnable that, when run, reports a failure code to an ad listener over a binder; a null listener
 * makes it do nothing.
 */
package ads.client;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.vj0;
import com.google.android.gms.internal.ads.vn0;

public final class RemoteCallTask implements Runnable {
	  public final vj0 listener;

	  public RemoteCallTask(vj0 listener) {
	    this.listener = listener;
	  }

	  @Override
	  public final void run() {
	    vj0 listener = this.listener;
	    if (listener != null) {
	      try {
	        // report the failure to the remote listener
	        listener.D(1);
	      } catch (RemoteException e) {
	        // A failing remote call is logged rather than rethrown, so run returns normally.
	        vn0.i("#007 Could not call remote method.", e);
	      }
	    }
	  }
	}
