/*
 * Builds one onboarding slide whose subtitle text is chosen by its index and whose click and touch
 * handlers come from the host. The index and bottom spacing travel in the arguments bundle made by
 * newInstance and are read back in onCreate. The listeners must be set before onCreateView,
 * because that is the only place they are attached.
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

public class OnboardingSlideFragment extends BaseFragment {
    private int position = 0;
    private TextView subtitleView;
    private View containerView;
    SlideListener slideListener;
    View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private int bottomSpacingSize = 0;

    public static OnboardingSlideFragment newInstance(int idx, int bottomSpacingSize){
        OnboardingSlideFragment slideFragment = new OnboardingSlideFragment();

        Bundle extras = new Bundle();
        extras.putInt("idx", idx);
        extras.putInt("bottomSpacingSize", bottomSpacingSize);

        slideFragment.setArguments(extras);

        return slideFragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            // Uses the same "idx" and "bottomSpacingSize" keys as the arguments bundle.
            outState.putInt("idx", position);
            outState.putInt("bottomSpacingSize", bottomSpacingSize);
        } catch (Exception e){
            CrashReporter.logException(e);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        // Without arguments both values keep their default of 0, which gives the first slide's
        // text.
        if (extras != null) {
            position = extras.getInt("idx", 0);
            bottomSpacingSize = extras.getInt("bottomSpacingSize", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_onboarding_slide_new, container, false);

        containerView = view.findViewById(R.id.container_view);
        // Listeners set after this point are not applied, because they are only read here; a null
        // listener leaves the view without a handler.
        containerView.setOnClickListener(clickListener);
        containerView.setOnTouchListener(touchListener);

        // The spacer is twice the three-quarter inset, plus the double inset, plus two toolbar
        // heights; with 12, 32 and 56 px that is 24 + 32 + 112 = 168 px.
        int extraSize = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_three_quarter) * 2;
        extraSize += AppResources.getDimensionPixelSize(R.dimen.spacing_inset_double);

        int buttonHeight = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);
        buttonHeight *= 2;

        view.findViewById(R.id.bottom_spacing_view).getLayoutParams().height = extraSize + buttonHeight;

        subtitleView = view.findViewById(R.id.subtitle_text_view);

        // Any index other than 0, 1 or 2 keeps whatever text the layout defines.
        if (position == 0) {
            subtitleView.setText(R.string.onboarding_step_1_body);
        } else if (position == 1) {
            subtitleView.setText(R.string.onboarding_step_2_body);

        } else if (position == 2) {
            subtitleView.setText(R.string.onboarding_step_3_body);
        }

        return view;
    }

    public void setSlideListener(final SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    public void setClickListener(final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTouchListener(final View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Moves only the subtitle, and works only after onCreateView has set subtitleView; called
     * earlier, it throws a NullPointerException.
     */
    public void setTranslationX(int translationX){
        subtitleView.setTranslationX(translationX);
    }

    public interface SlideListener {
    }
}
