/*
 * Renders one page of the welcome slider, chosen by the "page" argument. Pages 0 to 2 show a
 * banner image, page 3 adds a register button that opens sign-up and closes the welcome screen,
 * and any other number shows the first slide's layout without an image. setLanding decodes the
 * page's banner once into bmp, and onDestroyView recycles it. readBitMap is a static decoder that
 * the user profile page also calls.
 */
package com.tallevia.smartairshow.welcome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.signup.SignUpActivity;

import java.io.IOException;
import java.io.InputStream;

public class ScreenSlidePageFragment extends Fragment {

    int position;
    Bitmap bmp;

    public ScreenSlidePageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arg = getArguments();
        // Arguments must be set; a missing "page" key reads as 0, the first page.
        position = arg.getInt("page");
        View view = null;

        switch (position) {
            case 0:
                // Inflate the layout for this fragment
                view = setLanding(R.drawable.welcome3,inflater.inflate(R.layout.welcome_slide_3, container, false));
                break;
            case 1:
                // Inflate the layout for this fragment
                view = setLanding(R.drawable.welcome1,inflater.inflate(R.layout.welcome_slide_1, container, false));
                break;
            case 2:
                // Inflate the layout for this fragment
                view = setLanding(R.drawable.welcome4,inflater.inflate(R.layout.welcome_slide_4, container, false));
                break;
            case 3:
                // Inflate the layout for this fragment
                view = inflater.inflate(R.layout.welcome_slide_5, container, false);
                view.findViewById(R.id.bRegister).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().startActivity(new Intent(getActivity(),SignUpActivity.class));
                        // Finishing the host means Back from sign-up does not return to the
                        // welcome slides.
                        getActivity().finish();
                    }
                });

                // Page 3's view is already inflated above, so setLanding is called here only for
                // its banner and its return value is not needed.
                setLanding(R.drawable.welcome5,view);
                break;
            default:
                // Inflate the layout for this fragment
                view = inflater.inflate(R.layout.welcome_slide_1, container, false);
                break;
        }
        return view;
    }

    private View setLanding(int res,View inflate){

        // The bitmap stays until onDestroyView clears it, so a page decodes its image at most once
        // per view lifetime.
        if(bmp == null){
            bmp = readBitMap(getContext(),res);
        }

        ImageView ivLanding = (ImageView)inflate.findViewById(R.id.ivLanding);
        ivLanding.setImageBitmap(bmp);

        return inflate;
    }

    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 and keeps no alpha, halving the memory for
        // each banner.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // Decoding from the raw stream skips the density scaling that resource decoding applies,
        // so the bitmap has the file's own pixel size.
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
        // The stream is closed after decoding; a close failure is only logged and the decoded
        // bitmap is still returned.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycled once the view is gone; resetting to null lets the next onCreateView decode
        // again.
        if(bmp!=null)bmp.recycle();
        bmp = null;
    }
}
