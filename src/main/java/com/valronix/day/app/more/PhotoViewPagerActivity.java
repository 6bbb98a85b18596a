/*
 * Full-screen, swipeable viewer for a list of image URLs passed in the "photo_url" extra, opening
 * at "select_position". ImagePagerAdapter inflates a zoomable PhotoView for each page and has
 * Picasso load that page's URL into it; a page with an empty URL stays blank. A "current/total"
 * counter is shown only when there is more than one photo, and it updates as pages are selected.
 */
package com.valronix.day.app.more;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.PhotoViewPager;
import com.valronix.day.cam.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoViewPagerActivity extends BaseActivity {

    private ViewPager mViewPager;
    private ArrayList<String> listPhoto;
    private int select_position;
    private TextView mTextImageCount;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        mViewPager = findViewById(R.id.view_pager);

        // The extra must be an ArrayList of strings; if it is missing, listPhoto is null and the
        // size() calls below throw.
        listPhoto = (ArrayList<String>) getIntent().getSerializableExtra("photo_url");
        select_position = getIntent().getIntExtra("select_position",0);
        mViewPager.setAdapter(new ImagePagerAdapter());

        // The start page is set before the listener is attached, so onPageSelected does not run
        // for it; the counter text set further down covers the first page instead.
        mViewPager.setCurrentItem(select_position);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(listPhoto.size() > 1) {
                    // Positions are zero-based, so one is added: the third of five photos shows
                    // "3/5".
                    mTextImageCount.setText((position + 1)+"/"+listPhoto.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mTextImageCount = findViewById(R.id.txt_image_count);
        // With a single photo the counter keeps whatever text the layout gives it.
        if(listPhoto.size() > 1)
            mTextImageCount.setText((select_position+1)+"/"+listPhoto.size());
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }



    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return listPhoto.size();
        }

        @Override
        @NonNull
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_photo_view, container, false);

            PhotoView imageView = view.findViewById(R.id.photoview);
            // A minimum scale of 0.8 lets the user shrink the image a little below its fitted
            // size.
            imageView.setMinimumScale(0.8f);
            if(!TextUtils.isEmpty(listPhoto.get(position))){
                // fit() sizes the image to the view's measured bounds, and centerInside keeps the
                // whole image visible without cropping.
                Picasso.get().load(Uri.parse(listPhoto.get(position))).fit().centerInside().into(imageView);
            }

            // Added with MATCH_PARENT in both directions so each page fills the pager.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem returned, which is why isViewFromObject
            // can compare by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
