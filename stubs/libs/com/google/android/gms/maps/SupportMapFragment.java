// Stand-in for Google Play services' SupportMapFragment: a fragment that holds a map. Written for
// this project from its call sites; its view is a plain FrameLayout with a watermark view tagged
// "GoogleWatermark" inside a box of its own, which the project hides and shows.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The map fragment. Its one GoogleMap is made with its view; getMapAsync hands it to the callback
 * on the main looper, once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a frame and watermark here; the real fragment builds a map view that draws the map.
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout watermarkBox = new FrameLayout(inflater.getContext());
        TextView watermark = new TextView(inflater.getContext());
        watermark.setText("Google");
        watermark.setTag("GoogleWatermark");
        watermarkBox.addView(watermark);
        root.addView(watermarkBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map == null) {
            map = new GoogleMap(view);
        }
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                map.settle();
            }
        });
    }
}
