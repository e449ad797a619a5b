/*
 * A loading-overlay fragment showing a GIF icon and a title line, in a box sized from
 * DimensionInfo page dimensions. The show and hide animations run on its parent FrameLayout, which
 * initSpinner captures. The shown flag stops start from replaying the show animation while the
 * overlay is visible. start, stop and update all post their work to Main.mActivity's UI thread, so
 * any thread may call them. update rewrites the title as a label plus a percentage and can bring a
 * hidden spinner back.
 */
package com.velnetia.meshcanvas.components;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.WordingModels;

import pl.droidsonroids.gif.GifTextView;

public class Spinner extends Fragment {
    View mView;
    FrameLayout mSpinner = null;
    String mTitle;
    public boolean shown;
    /**
     * windowSize is the box height, one tenth of the page height; iconSize is 60% of it, rounded.
     * A 1920 px page gives 192 and 115.
     */
    int windowSize;
    int iconSize;

    public Spinner() {
        windowSize = DimensionInfo.layout.pageHeight / 10;
        iconSize = Math.round(windowSize * 0.6f);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.spinner, container, false);

        updateSpinnerSize(Main.localStorage.getString("localeCountry", ""));

        GifTextView spinnerView = mView.findViewById(R.id.spinner_image);
        FrameLayout.LayoutParams sLayoutParams = (FrameLayout.LayoutParams) spinnerView.getLayoutParams();
        sLayoutParams.width = iconSize;
        sLayoutParams.height = iconSize;
        spinnerView.setLayoutParams(sLayoutParams);

        TextView titleView = mView.findViewById(R.id.spinner_text);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.spinnerFont);

        // A freshly created view starts hidden, so the next start call animates it in.
        shown = false;

        return mView;
    }

    /**
     * Must run after onCreateView and before start, stop or a recovering update, since those use
     * mSpinner without a null check; the parent is looked up once and cached.
     */
    public void initSpinner() {
        if (mView != null) {
            if (mSpinner == null) {
                mSpinner = (FrameLayout) mView.getParent();
            }
            mSpinner.startAnimation(AnimationModel.SpinnerInit());
            mSpinner.setClickable(false);
        }
    }

    /**
     * Width is windowSize times 4.6, or 5.0 for "JP", capped at 90% of page width; height is
     * windowSize. For example, windowSize 192 and page width 1080 give 883 under a cap of 972, or
     * 960 for "JP".
     */
    public void updateSpinnerSize(String country) {
        if (mView != null) {
            FrameLayout.LayoutParams tLayoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
            float scale = 4.6f;
            switch (country) {
                case "JP":
                    scale = 5.0f;
                    break;
            }
            int newWidth = Math.round(windowSize * scale);
            int maxWidth = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
            tLayoutParams.width = newWidth > maxWidth ? maxWidth : newWidth;
            tLayoutParams.height = windowSize;
            mView.setLayoutParams(tLayoutParams);
        }
    }

    public void start() {
        start(null);
    }

    /**
     * Does nothing if there is no view or the spinner is already shown. A null or empty title
     * falls back to the current default wording and is kept in mTitle for later percentage
     * updates.
     */
    public void start(final String title) {
        Main.mActivity.runOnUiThread( new Runnable() {
            public void run() {
                if (mView != null && !shown) {
                    shown = true;
                    String tempTitle = title;
                    if (tempTitle == null) {
                        tempTitle = WordingModels.wordingCurrent.spinner_defaultTitle;
                    }
                    if (tempTitle.length() == 0) {
                        tempTitle = WordingModels.wordingCurrent.spinner_defaultTitle;
                    }
                    TextView titleView = mView.findViewById(R.id.spinner_text);
                    mTitle = tempTitle;
                    titleView.setText(mTitle);

                    mSpinner.startAnimation(AnimationModel.SpinnerShow());
                    // Making the container clickable lets it take touches while visible; stop
                    // clears this again.
                    mSpinner.setClickable(true);

                    FrameLayout.LayoutParams tLayoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
                    // The uploading title pushes the box down by 38.75% of the page height, e.g.
                    // 744 px on a 1920 px page; any other title resets the margin to zero.
                    if (tempTitle.equals(WordingModels.wordingCurrent.spinner_uploading)) {
                        tLayoutParams.setMargins(0, Math.round(DimensionInfo.layout.pageHeight * 0.3875f), 0, 0);
                    }
                    else {
                        tLayoutParams.setMargins(0, 0, 0, 0);
                    }
                    mView.setLayoutParams(tLayoutParams);
                }
            }
        });
    }

    /**
     * Plays the hide animation only when shown, but always clears shown and clickability, so a
     * repeated call just rewrites those two values.
     */
    public void stop() {
        Main.mActivity.runOnUiThread( new Runnable() {
            public void run() {
                if (mView != null) {
                    if (shown) {
                        mSpinner.startAnimation(AnimationModel.SpinnerHide());
                    }
                    shown = false;
                    mSpinner.setClickable(false);
                }
            }
        });
    }

    public void update(final int percent) {
        update(percent, -1);
    }

    public void update(final int percent, final int stringId) {
        update(percent, stringId, false);
    }

    public void update(final int percent, final String title) {
        update(percent, title, false);
    }

    /**
     * A stringId of -1 keeps mTitle as the label: mTitle "Loading" and percent 42 give "Loading
     * 42%". getActivity() is checked because getString needs an attached fragment. With recover
     * set, a hidden spinner is shown again without changing mTitle.
     */
    public void update(final int percent, final int stringId, final boolean recover) {
        Main.mActivity.runOnUiThread( new Runnable() {
            public void run() {
                if (mView != null && getActivity() != null) {
                    TextView titleView = mView.findViewById(R.id.spinner_text);
                    if (stringId != -1) {
                        titleView.setText(getString(stringId) + " " + percent + "%");
                    }
                    else {
                        titleView.setText(mTitle + " " + percent + "%");
                    }

                    if (recover && !shown) {
                        shown = true;

                        mSpinner.startAnimation(AnimationModel.SpinnerShow());
                        mSpinner.setClickable(true);
                    }
                }
            }
        });
    }

    /**
     * A null title keeps mTitle as the label; a given title is not stored, so later updates
     * without one go back to mTitle.
     */
    public void update(final int percent, final String title, final boolean recover) {
        Main.mActivity.runOnUiThread( new Runnable() {
            public void run() {
                if (mView != null && getActivity() != null) {
                    TextView titleView = mView.findViewById(R.id.spinner_text);
                    if (title != null) {
                        titleView.setText(title + " " + percent + "%");
                    }
                    else {
                        titleView.setText(mTitle + " " + percent + "%");
                    }
                    if (recover && !shown) {
                        shown = true;

                        mSpinner.startAnimation(AnimationModel.SpinnerShow());
                        mSpinner.setClickable(true);
                    }
                }
            }
        });
    }
}
