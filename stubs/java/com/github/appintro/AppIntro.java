// Stand-in for the AppIntro library (com.github.appintro), which no registry here serves.
// Written from its caller (mamba/tutorial/TutorialActivity).
package com.github.appintro;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veldevan.mamba.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An intro activity: a pager of slides (added with {@link #addSlide}) above a bar with skip, a
 * dot indicator, next, and done on the last slide. Subclasses react to {@link #onDonePressed},
 * {@link #onSkipPressed} and {@link #onPageSelected}.
 */
public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private PagerAdapter adapter;
    private LinearLayout indicator;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private View separator;

    private boolean systemBackButtonLocked;
    private boolean skipButtonEnabled = true;
    private int selectedIndicatorColor = 0xFFFFFFFF;
    private int unselectedIndicatorColor = 0x80FFFFFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_appintro);
        pager = findViewById(R.id.stub_appintro_pager);
        indicator = findViewById(R.id.stub_appintro_indicator);
        skipButton = findViewById(R.id.stub_appintro_skip);
        nextButton = findViewById(R.id.stub_appintro_next);
        doneButton = findViewById(R.id.stub_appintro_done);
        separator = findViewById(R.id.stub_appintro_separator);

        adapter = new PagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
                AppIntro.this.onPageSelected(position);
            }
        });
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
        updateControls();
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateControls();
    }

    public boolean isSystemBackButtonLocked() {
        return systemBackButtonLocked;
    }

    /** When locked, the system back button does nothing on this screen. */
    public void setSystemBackButtonLocked(boolean locked) {
        systemBackButtonLocked = locked;
    }

    public boolean isSkipButtonEnabled() {
        return skipButtonEnabled;
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipButtonEnabled = enabled;
        updateControls();
    }

    public void showSeparator(boolean show) {
        separator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setNextArrowColor(@ColorInt int color) {
        nextButton.setTextColor(color);
    }

    public void setColorDoneText(@ColorInt int color) {
        doneButton.setTextColor(color);
    }

    public void setIndicatorColor(@ColorInt int selectedColor, @ColorInt int unselectedColor) {
        selectedIndicatorColor = selectedColor;
        unselectedIndicatorColor = unselectedColor;
        updateIndicator();
    }

    /** Called when a slide becomes the current one. */
    protected void onPageSelected(int position) {
    }

    /** Called by the done button (shown on the last slide). */
    protected void onDonePressed(Fragment currentFragment) {
    }

    /** Called by the skip button; by default the intro ends. */
    protected void onSkipPressed(Fragment currentFragment) {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (systemBackButtonLocked) {
            return;
        }
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    private Fragment currentSlide() {
        int position = pager.getCurrentItem();
        return position >= 0 && position < slides.size() ? slides.get(position) : null;
    }

    private void updateControls() {
        if (pager == null) {
            return;
        }
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator == null) {
            return;
        }
        indicator.removeAllViews();
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < slides.size(); i++) {
            View dot = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == pager.getCurrentItem() ? selectedIndicatorColor : unselectedIndicatorColor);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, params);
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return slides.get(position);
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
