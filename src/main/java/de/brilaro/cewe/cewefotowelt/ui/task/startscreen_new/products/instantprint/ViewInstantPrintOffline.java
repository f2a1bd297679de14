/*
 * Inflates the no-internet layout and exposes its reload and choose-photos buttons. A button is
 * visible only while it has a listener. startReloading and stopReloading animate the reload button
 * and turn it off and on.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;

public class ViewInstantPrintOffline extends FrameLayout
{

    private ImageView mButtonReload;
    private TextView mDescriptionChoosePhotos;
    private Button mButtonChoosePhotos;

    public ViewInstantPrintOffline(Context context)
    {
        super(context);

        // inflate view
        LayoutInflater.from(getContext()).inflate(R.layout.instant_print_no_internet_error, this);

        mButtonReload = (ImageView) findViewById(R.id.button_reload);
        mDescriptionChoosePhotos = (TextView) findViewById(R.id.text_description_choose_photos);
        mButtonChoosePhotos = (Button) findViewById(R.id.button_choose_photos);
    }

    /**
     * Passing null hides the reload button.
     */
    public void setReloadClickListener(View.OnClickListener onClickListener){
        mButtonReload.setOnClickListener(onClickListener);
        mButtonReload.setVisibility(onClickListener == null ? View.GONE : View.VISIBLE);
    }

    public void startReloading(){
        // The animation is loaded again on every call.
        Animation scaleDown = AnimationUtils.loadAnimation(getContext(), R.anim.shrink_rotate);
        mButtonReload.startAnimation(scaleDown);
        mButtonReload.setEnabled(false);               // disable to block multiclicking
    }

    public void stopReloading(){
        // The animation is cleared 500 ms later, but the button is re-enabled at once.
        main.runDelayed(() -> mButtonReload.clearAnimation(), 500);

        mButtonReload.setEnabled(true);
    }

    public void setChoosePhotosClickListener(View.OnClickListener onClickListener){
        mButtonChoosePhotos.setOnClickListener(onClickListener);
        // The description text is shown or hidden together with the button.
        mButtonChoosePhotos.setVisibility(onClickListener == null ? View.GONE : View.VISIBLE);
        mDescriptionChoosePhotos.setVisibility(onClickListener == null ? View.GONE : View.VISIBLE);
    }

}
