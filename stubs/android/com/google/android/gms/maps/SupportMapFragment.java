// Stand-in for the Google Maps SDK's SupportMapFragment (Google Play services is not available
// under Robolectric): shows a plain coloured view and hands out an in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** Used for the visible region while the view has not been laid out yet. */
    static final int DEFAULT_WIDTH = 960;
    static final int DEFAULT_HEIGHT = 540;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Callbacks asked for before the view existed; posted from onViewCreated. */
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFAAD3DF);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : ready) {
            post(callback);
        }
    }

    /** Calls back on the main looper once the fragment's view exists, once per call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here. The SDK's getMapAsync throws when called off the
        // main thread.
        if (getView() != null) {
            post(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (getView() == null) {
                // The view went away before the post ran; wait for the next one.
                waiting.add(callback);
                return;
            }
            if (map == null) {
                map = new GoogleMap(this);
            }
            callback.onMapReady(map);
        });
    }

    int viewWidth() {
        View view = getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    int viewHeight() {
        View view = getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }
}
