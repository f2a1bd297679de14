/*
 * Builds the instant-print teaser tile on the start screen. The constructor forks work that sets
 * the tile image and reads the optional brand drawable. That work then hands a block to main.run,
 * which attaches the footer, sets its label and adds one or two buttons keyed by string. The
 * forked thread is kept in mInit so that detaching the view can interrupt it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTeaserFooterButton;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_InstantPrint extends ViewTeaser {

    /**
     * Thread returned by Forked.fork in the constructor; onDetachedFromWindow interrupts it.
     */
    Thread mInit;
    /**
     * Field initializers run after super(...) returns, so getContext() here already sees the
     * context handed to the super constructor.
     */
    ViewTeaserFooterButton mFooter = new ViewTeaserFooterButton(getContext());

    /**
     * Keys for footer buttons: addButton, setButtonText, setButtonEnabled and
     * setButtonClickListener must all get the same key to reach one button.
     */
    private final String mOpenFinder = "openFinder";
    private final String mChoosePhotos = "coosePhotos";

    public ViewTeaser_InstantPrint(ViewContext viewContext, SelectionStateInstantPrint selectionState) {
        super(viewContext.getContext());


        mInit = Forked.fork(() -> {

            isLoaded();
            setImage(R.drawable.prod_sub_sofort);
            Drawable brand = null;
            if (getResources().getBoolean(R.bool.startscreen_show_instantprint_brand_flag)) {
                brand = getResources().getDrawable(R.drawable.start_brand_instant);
            }

            mFooter.isLoaded();

            // The lambda below may only capture effectively final locals, and brand is reassigned
            // above, so it is copied into this final local first.
            final Drawable finalBrand = brand;

            main.run(() -> {
                setFooter(mFooter);
                if (finalBrand != null) {
                    setImageBrandFlag(finalBrand);
                }

                mFooter.setText(getResources().getString(R.string.startscreen_instant_prints_category));

                mFooter.addButton(mOpenFinder);
                // The same flag chooses the first button's label here and, further down, whether
                // the second button is added at all.
                if (getResources().getBoolean(R.bool.filial_finder_show_option_choose_photos_directly)) {

                    mFooter.setButtonText(mOpenFinder, viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_search));

                } else {
                    mFooter.setButtonText(mOpenFinder, viewContext.getContext().getString(R.string.locfinder_get_started));
                }


                mFooter.setButtonEnabled(mOpenFinder,true);

                // Each click asks the selection state for a new full view and moves that view on
                // to its next choice.
                mFooter.setButtonClickListener(mOpenFinder,v -> {
                    ((AbsViewSelState) selectionState.createFullView(viewContext)).switchToNextChoice();
                });
                if (getResources().getBoolean(R.bool.filial_finder_show_option_choose_photos_directly)) {
                    mFooter.addButton(mChoosePhotos);

                    mFooter.setButtonText(mChoosePhotos, viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_select));

                    mFooter.setButtonEnabled(mChoosePhotos, true);

                    mFooter.setButtonClickListener(mChoosePhotos,v -> {
                        UtilPhoto.goToInstantPrintPhotoselection(getContext(),null);
                    });
                }

            });
        });

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mInit.interrupt();
    }

}
