/*
 * Shows a single intro image scaled to the view's width, under an action bar whose up button
 * closes the screen. When launched with the fullscreen extra set to true, tapping the image also
 * closes it.
 */
package com.bribero.android.mypage;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;

public class IntroStepsActivity extends DHCBaseActivity {

    public final static String EXTRA_FULLSCREEN = "fullscreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_yogiyo);
        initActionBarView();

        final ImageView img = (ImageView) findViewById(R.id.splashimg);
        ViewTreeObserver vto = img.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Runs before each draw and scales the image uniformly so its intrinsic width
                // fills the view, anchored at the top-left. For example, a 540-pixel-wide drawable
                // in a 1080-pixel view gets a factor of 2.0, and its height scales the same.
                // Returning true lets the draw go ahead.
                Matrix matrix = img.getImageMatrix();
                float scaleFactor = img.getWidth() /
                        (float)img.getDrawable().getIntrinsicWidth();
                matrix.setScale(scaleFactor, scaleFactor, 0, 0);
                img.setImageMatrix(matrix);
                return true;
            }
        });
        // Defaults to false when the extra is absent, so the tap-to-close listener is only added
        // when the launcher asks for it.
        boolean fullscreen = getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false);
        if (fullscreen) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void initActionBarView() {
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        getActionBar().setTitle(getResources().getString(R.string.intro));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
