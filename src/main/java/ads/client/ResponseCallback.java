package ads.client;

import android.os.IInterface;

import javax.annotation.Nullable;

/** Callback interface that receives an {@link AdResponseParcel}. */
public interface ResponseCallback extends IInterface {
    /**
     * Called with the result parcel, which may be null.
     */
    void onResponse(@Nullable AdResponseParcel response);
}
