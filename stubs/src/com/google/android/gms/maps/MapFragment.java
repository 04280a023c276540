// Stand-in for Google Play services' MapFragment (the real library needs Google's on-device
// services and is not served by the registries here).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The map's fragment. Its view is a plain light area (no map tiles are drawn); the GoogleMap it
 * hands out keeps the markers, circles, camera and listeners.
 */
public class MapFragment extends Fragment {
    private final GoogleMap _map = new GoogleMap();
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        _map.setView(view);
        return view;
    }

    /** Calls back with the map on the main thread, as the real fragment does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        _handler.post(new Runnable() {
            public void run() {
                callback.onMapReady(_map);
            }
        });
    }
}
