/*
 * Shows a swipeable set of image URLs, one page per URL, each page being an inflated layout with a
 * zoomable PhotoView and a progress bar. Glide loads each page's image. Its listener hides the
 * progress bar when loading ends and also hides the image if the load fails. Outside
 * FullscreenImageActivity, tapping a page opens that activity with the large rendition of the same
 * URL. The page object handed to the pager is the page's view itself, which destroyItem and
 * isViewFromObject rely on.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.activities.FullscreenImageActivity;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * The constructor copies the given URLs into this list, so later changes to the caller's list
     * do not change the page count.
     */
    private List<String> urls = new ArrayList<>();
    private boolean zoomable;

    public PhotoPagerAdapter(Context context, List<String> images, boolean zoomable){
        super();
        this.context = context;
        this.zoomable = zoomable;
        urls.addAll(images);
    }

    private void openFullscreen(int position, View v){
        Log.d("HackyViewPager", "on touch imageview");
        Intent intent = new Intent(context, FullscreenImageActivity.class);
        // The URL is lowercased, then "_small" becomes "_large". This reverses the "_max" to
        // "_small" swap made when the list was built.
        intent.putExtra("image", urls.get(position).toLowerCase().replace("_small", "_large"));
        context.startActivity(intent);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the layout returned by instantiateItem, so removing it detaches the page.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets an empty title.
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.pager_view, container, false);

        final PhotoView photoView = layout.findViewById(R.id.zoomableImage);
        photoView.setZoomable(zoomable);
        final ProgressBar progressBar = layout.findViewById(R.id.imageProgress);
        Glide.with(context)
                .load(urls.get(position))
                .format(DecodeFormat.PREFER_RGB_565)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        photoView.setVisibility(View.GONE);
                        // Returning false leaves Glide's normal failure handling in place after
                        // the views are hidden.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide set the drawable into the PhotoView as usual.
                        return false;
                    }
                })
                .into(photoView);
        container.addView(layout);
        // The zoomable flag is set again once the page is in the pager.
        photoView.setZoomable(zoomable);
        // Inside the fullscreen activity, no tap listener is set, so tapping an image there does
        // not open another copy of the same screen.
        if(!(context instanceof FullscreenImageActivity)) {
            photoView.setOnClickListener((v) -> {
                openFullscreen(position, v);
            });
        }
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches the instantiateItem contract, where the page key is the view itself.
        return view == object;
    }
}
