/*
 * Shows one tutorial slide made of an image, a title and an info text, each given as a resource
 * id. newInstance puts the three ids into the fragment arguments, onCreate copies them into
 * fields, and onCreateView binds them to the inflated views. Because the ids live in the
 * arguments, they are still there when the framework recreates the fragment.
 */
package com.lantanix.android.ui.fre;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.android.R;

public class TutorialSlideFragment extends Fragment {

    public static final String IMAGE_ID = "IMAGE_ID";
    public static final String TITLE_ID = "TITLE_ID";
    public static final String INFO_ID = "INFO_ID";

    private int imageId;
    private int tipTitleId;
    private int infoId;

    /**
     * Use this factory rather than the constructor, because the three fields are set only in
     * onCreate, from the arguments bundle built here.
     */
    public static TutorialSlideFragment newInstance(int imageId, int titleId,
            int infoId) {
        TutorialSlideFragment fragment = new TutorialSlideFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_ID, imageId);
        args.putInt(TITLE_ID, titleId);
        args.putInt(INFO_ID, infoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, the three fields keep their default value 0.
        if (args != null) {
            imageId = args.getInt(IMAGE_ID);
            tipTitleId = args.getInt(TITLE_ID);
            infoId = args.getInt(INFO_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fre_page, container, false);

        ImageView image = (ImageView) rootView.findViewById(R.id.fre_image);
        image.setImageResource(imageId);

        TextView title = (TextView) rootView.findViewById(R.id.fre_title);
        title.setText(tipTitleId);

        TextView info = (TextView) rootView.findViewById(R.id.fre_info);
        info.setText(infoId);
        return rootView;
    }

}
