package con.tube.video.download.mp3.music.fun;

import android.os.Binder;

import java.lang.ref.WeakReference;

/* The binder a local service returns: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
