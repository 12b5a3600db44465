/*
 * Shows a bottom dialog holding a swipeable gallery of images loaded from URLs. Before the dialog
 * is shown, the caller passes a comma-separated URL string to setImgs and a starting position to
 * setImgIndex. onCreateView splits that string, percent-encodes each file name and gives the list
 * to the gallery's URL pager adapter, opening at the chosen page.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.pridetro.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class ImgBrowseFragment extends DialogFragment {

    private Dialog dialog;

    private int width;
    private int height;

    private GalleryViewPager imgViewer;
    private UrlPagerAdapter pagerAdapter;

    private String imgs;
    private int imgIndex;

    /**
     * Takes height before width, the reverse of FileSelectFragment's order for the same pair of
     * sizes.
     */
    public ImgBrowseFragment(int height, int width){
        this.height = height;
        this.width = width;
    }

    /**
     * The system uses this to recreate the dialog, e.g. after a rotation. The caller's data and
     * listeners are not kept, so a recreated dialog closes at once.
     */
    public ImgBrowseFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // 重建的对话框没有数据，正在关闭
        if(savedInstanceState != null){
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_imgbrowse, 
                container, false);
        LinearLayout base = (LinearLayout)view.findViewById(R.id.imgbrowse_base);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        base.setLayoutParams(lp);


        imgViewer = (GalleryViewPager) view.findViewById(R.id.imgviewer);

        // URL-encode the file name part of each image URL
        String[] urls = imgs.split(",");
        for(int i = 0; i < urls.length; i++){
        	String url = urls[i];
        	try {
        		urls[i] = url.substring(0,url.lastIndexOf("/") + 1) + URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1),"utf-8");
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        	}
        }
        Log.i("urls",urls[0]);
        // The start index must fall inside the URL count; otherwise the gallery gets no adapter
        // and the dialog shows empty.
        if(urls != null && imgIndex >= 0 && imgIndex < urls.length){
            List<String> data = new ArrayList<String>();
            Collections.addAll(data, urls);
            pagerAdapter = new UrlPagerAdapter(getActivity(), data);
            // Keeps up to three pages on each side of the current one loaded, so nearby images are
            // ready when swiped to.
            imgViewer.setOffscreenPageLimit(3);
            imgViewer.setAdapter(pagerAdapter);
            // Passing false jumps straight to the start page without a scroll animation.
            imgViewer.setCurrentItem(imgIndex,false);
        }


        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(),R.style.bottomdialog);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
        return dialog;
    }

    public String getImgs() {
        return imgs;
    }

    public void setImgs(String imgs) {
        this.imgs = imgs;
    }

    public int getImgIndex() {
        return imgIndex;
    }

    public void setImgIndex(int imgIndex) {
        this.imgIndex = imgIndex;
    }
}
