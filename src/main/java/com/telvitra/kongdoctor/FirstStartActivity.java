/*
 * Shows a three-page welcome pager the first time the app runs and leads into the main screen.
 * Each page is inflated on demand with its own image, and only the third page has the button that
 * leaves. That button records in the "first_pref" preferences that the first start is done, opens
 * MainActivity and finishes this screen. A page-change listener moves the highlighted dot among
 * the three indicator images.
 */
package com.telvitra.kongdoctor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.facebook.drawee.view.SimpleDraweeView;

public class FirstStartActivity extends Activity {
    /**
     * These are the three page-indicator dots, updated from onPageSelected.
     */
    private ImageView oneInd,twoInd,threeInd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_start_layout);
        initPageView();
    }

    private void initPageView(){
        oneInd = (ImageView)findViewById(R.id.one_ind);
        twoInd = (ImageView)findViewById(R.id.two_ind);
        threeInd = (ImageView)findViewById(R.id.three_ind);

        final LayoutInflater myinflater = getLayoutInflater();
        AutoScrollViewPager viewPager = (AutoScrollViewPager)findViewById(R.id.firststart_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count is fixed at 3, and it has to match the three cases in
                // instantiateItem and onPageSelected.
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is inflated without a parent and added to the container by hand further
                // down, as PagerAdapter requires.
                View layout = myinflater.inflate(R.layout.firststart_img_item, null);
                SimpleDraweeView simpleDraweeView= (SimpleDraweeView) layout.findViewById(R.id.firststart_draweeView);
                if (position==0){
                    simpleDraweeView.setImageResource(R.drawable.one);
                }else if (position==1){
                    simpleDraweeView.setImageResource(R.drawable.two);
                }else{
                    simpleDraweeView.setImageResource(R.drawable.three);
                    // Only the last page (any position from 2 up) shows and wires the enter-app
                    // button.
                    layout.findViewById(R.id.gotoApp).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.gotoApp).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences sp = FirstStartActivity.this.getApplication().getSharedPreferences("first_pref",MODE_PRIVATE);
                            SharedPreferences.Editor ed = sp.edit();
                            // The flag isFirstIn is stored as false in the "first_pref" file;
                            // commit() writes it before the next screen starts.
                            ed.putBoolean("isFirstIn",false);
                            ed.commit();
                            Intent intent = new Intent(FirstStartActivity.this,MainActivity.class);
                            startActivity(intent);
                            // Finishing this activity keeps the back key from returning to the
                            // welcome pages.
                            finish();
                        }
                    });
                }
                container.addView(layout);
                return layout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view that instantiateItem added, since the view itself is the
                // page's key object.
                container.removeView((View)object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view as the key, so identity comparison is enough
                // here.
                return view==object;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is highlighted: position 0, position 1, or otherwise the third
                // dot.
                if (position==0){
                    oneInd.setImageResource(R.drawable.point_select);
                    twoInd.setImageResource(R.drawable.point_normal);
                    threeInd.setImageResource(R.drawable.point_normal);
                }else if(position==1){
                    oneInd.setImageResource(R.drawable.point_normal);
                    twoInd.setImageResource(R.drawable.point_select);
                    threeInd.setImageResource(R.drawable.point_normal);
                }else{
                    oneInd.setImageResource(R.drawable.point_normal);
                    twoInd.setImageResource(R.drawable.point_normal);
                    threeInd.setImageResource(R.drawable.point_select);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The interval is in milliseconds, so 1,000,000,000 ms is more than eleven days, and the
        // pages in practice move only when swiped.
        viewPager.setInterval(1000000000);
        viewPager.startAutoScroll();
    }
}
