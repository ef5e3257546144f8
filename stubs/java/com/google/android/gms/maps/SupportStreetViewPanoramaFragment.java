package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's SupportStreetViewPanoramaFragment (Street View needs Google Play
 * services, which cannot run here): a plain view that hands out its StreetViewPanorama once the
 * view exists. It shows no imagery.
 */
public class SupportStreetViewPanoramaFragment extends Fragment {

    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private StreetViewPanorama panorama;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.DKGRAY);
        view.setClickable(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        panorama = new StreetViewPanorama();
        for (OnStreetViewPanoramaReadyCallback callback : waiting) {
            callback.onStreetViewPanoramaReady(panorama);
        }
        waiting.clear();
    }

    /**
     * Accepts calls from any thread without a check, unlike the SDK, which requires this to be
     * called on the main thread.
     */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama != null) {
            callback.onStreetViewPanoramaReady(panorama);
        } else {
            waiting.add(callback);
        }
    }
}
