/*
 * Binds a five-star rating display found inside a root view and colours each star from an integer
 * rating.
 */
package com.bribero.android.home;

import android.view.View;
import android.widget.ImageView;

import com.bribero.android.R;

public class Stars {
    View mContainer;
    ImageView mStar1;
    ImageView mStar2;
    ImageView mStar3;
    ImageView mStar4;
    ImageView mStar5;

    public Stars(View root) {
        mContainer = root.findViewById(R.id.star_container);
        mStar1 = (ImageView) root.findViewById(R.id.star_1);
        mStar2 = (ImageView) root.findViewById(R.id.star_2);
        mStar3 = (ImageView) root.findViewById(R.id.star_3);
        mStar4 = (ImageView) root.findViewById(R.id.star_4);
        mStar5 = (ImageView) root.findViewById(R.id.star_5);
    }

    /**
     * Star i (counting from 0) is lit when i+1 <= rating, and the rest are gray. Ratings of 4 or
     * more use red and lower ones yellow. So 4 gives four red and one gray, 3 gives three yellow
     * and two gray, 0 or below gives all gray, and above 5 gives all red.
     */
    public void setRating(int rating) {
        ImageView stars[] = new ImageView[]{
            mStar1, mStar2, mStar3, mStar4, mStar5
        };
        if (rating >= 4) {
            // red
            for (int i=0;i<5;i++) {
                stars[i].setBackgroundResource((i+1 <= rating) ? R.drawable.star_red : R.drawable.star_gray);
            }
        } else {
            // yellow
            for (int i=0;i<5;i++) {
                stars[i].setBackgroundResource((i+1 <= rating) ? R.drawable.star_yellow : R.drawable.star_gray);
            }
        }
    }

    public void setBackground(int id) {
        mContainer.setBackgroundResource(id);
    }
}
