package io.agora.advancedvideo.externvideosource;

import android.content.Intent;
import android.os.RemoteException;

/**
 * What the external video input service's binder offers: switch the engine's video to the input
 * of the given type, described by the intent.
 */
public interface IExternalVideoInputService {
    void setExternalVideoInput(int type, Intent intent) throws RemoteException;
}
