package com.evbelia.btnotes.activities.note;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.activeandroid.Model;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Image;
import com.evbelia.btnotes.model.Paragraf;

import java.util.List;

/**
 * Shows the images of one paragraf full screen, one per page, opening at the 1-based "position"
 * the thumbnails pass.
 */
public class FullScreenViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen_view);

        Paragraf paragraf = Model.load(Paragraf.class, getIntent().getLongExtra("paragraf_id", -1));
        final List<Image> images = Image.getImages(paragraf);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                String path = images.get(position).imageid;
                // Decoded at about the screen's width, as the thumbnails are at theirs.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = options.outWidth / getResources().getDisplayMetrics().widthPixels;
                ImageView image = new ImageView(FullScreenViewActivity.this);
                image.setImageBitmap(BitmapFactory.decodeFile(path, options));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("position", 1) - 1);
    }
}
