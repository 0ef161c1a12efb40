/*
 * Shows one onboarding slide. The factory stores a slide index and a bottom spacing in the
 * arguments, onCreate copies them into fields, and onCreateView inflates the slide, picks the
 * subtitle text by index and sizes a bottom spacer from dimension resources. Click and touch
 * listeners are attached to the container only when the view is created, so the host must set them
 * beforehand. setSubtitleTranslationX works only after the view exists.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.CrashReporter;

public class OnboardingFragment extends BaseFragment {
    private int index = 0;
    private int bottomSpacing = 0;

    /**
     * Arguments survive fragment re-creation, so the index and spacing travel there rather than
     * through constructor parameters.
     */
    public static OnboardingFragment newInstance(int idx, int bottomSpacingInPixels) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("idx", idx);
        bundle.putInt("bottomSpacingSize", bottomSpacingInPixels);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("idx", index);
            outState.putInt("bottomSpacingSize", bottomSpacing);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Values come only from the arguments, not from savedInstanceState; a missing key falls
        // back to 0, which selects the first slide.
        Bundle bundle = getArguments();
        if (bundle != null) {
            index = bundle.getInt("idx", 0);
            bottomSpacing = bundle.getInt("bottomSpacingSize", 0);
        }
    }

    private View container;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_onboarding_slide_new, container, false);

        this.container = rootView.findViewById(R.id.container_view);
        // The listener fields are read at this moment, so a listener passed to setClickListener or
        // setTouchListener afterwards does not reach the view.
        this.container.setOnClickListener(clickListener);
        this.container.setOnTouchListener(touchListener);

        // The height comes from resources alone. For example, a 12px three-quarter inset, a 32px
        // double inset and a 56px toolbar give 12*2 + 32 + 56*2 = 168px.
        int spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_three_quarter) * 2
                + AppResources.getDimensionPixelSize(R.dimen.spacing_inset_double);
        int extraSpacing = AppResources.getDimensionPixelSize(R.dimen.toolbar_size) * 2;
        View bottomSpacingView = rootView.findViewById(R.id.bottom_spacing_view);
        ViewGroup.LayoutParams layoutParams = bottomSpacingView.getLayoutParams();
        layoutParams.height = spacing + extraSpacing;

        subtitleView = (TextView) rootView.findViewById(R.id.subtitle_text_view);
        // An index outside 0 to 2 leaves the subtitle text as the layout defines it.
        if (index == 0) {
            subtitleView.setText(R.string.onboarding_step_1_body);

        } else if (index == 1) {
            subtitleView.setText(R.string.onboarding_step_2_body);

        } else if (index == 2) {
            subtitleView.setText(R.string.onboarding_step_3_body);
        }

        return rootView;
    }

    private TextView subtitleView;

    OnboardingCallback callback;

    public void setCallback(OnboardingCallback callback) {
        this.callback = callback;
    }

    public interface OnboardingCallback {
    }

    View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    private View.OnTouchListener touchListener;

    public void setTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    public void setSubtitleTranslationX(int translationX) {
        subtitleView.setTranslationX(translationX);
    }
}
