/*
 * Probes internet access on a background thread, then opens one of two flows on the main thread.
 * Online, it opens a store-finder dialog that searches printer locations, shows each selected
 * store's prices filtered to supported print formats, and goes on to instant-print photo selection
 * with that store. Offline, it opens a fullscreen dialog that can retry the probe or go to photo
 * selection with no store. A FlatLock shared by both flows lets only the first navigation to photo
 * selection through. setup() clears the view and runs the whole sequence again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.locfinder.AbsExtraBottomView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;

public class ViewFull_FindFilial extends AbsViewSelState<ISelectionState>
{

    ArticleProvider mArticleProvider;
    XTCIService mXtciService;

    /**
     * Taken by the first tryLock that starts photo selection. Nothing in this class releases it,
     * so later clicks, retries and store price loads all see it locked and do nothing.
     */
    FlatLock isGoingToPhotoselection=new FlatLock();

    public ViewFull_FindFilial(ViewContext viewContext, ISelectionState state)
    {
        super(viewContext, state);

        // add background for subviews
        setBackgroundColor(getContext().getResources().getColor(R.color.white));

        init();
    }

    private void init(){
        // The controller is fetched here and captured by the forked lambda for use in the
        // main-thread callback.
        final UIController controller = UIController.getInstance(getContext());

        // The probe blocks on network I/O (it is marked @NotInMain), so it runs forked; main.run
        // hands the result back to the UI thread.
        Forked.fork(()->{

            // check for internet connection

            final boolean connected = connectToInternet();
            main.run(()->{
                if (connected){
                    initMapView(controller);
                } else {
                    initOfflineView(controller);
                }
            });
        });
    }

    private void initOfflineView(UIController controller){
        ViewInstantPrintOffline view = new ViewInstantPrintOffline(getContext());

        // With auto-dismiss off, the dialog closes only when this code dismisses it. Back posts
        // the dismissal and onClickBackButton 10 ms later through the controller.
        Dialog dialog = UtilDialog.createFullscreen(controller, view, getResources().getString(R.string.st_tile_photos_instant_btn_search))
                .setAutoDismiss(false)
                .setBackButtonListener(dialog1 -> controller.postIn(10, () -> {
                    dialog1.dismiss();
                    onClickBackButton();
                }))
                .create()
                .show();

        // Retry disables the button while probing. On success the dialog closes and the finder
        // opens, unless photo selection has already started; on failure the dialog simply stays
        // open.
        view.setReloadClickListener(v -> {
            view.startReloading();
            // check for internet connection

            Forked.fork(()->{
                boolean connected = connectToInternet();
                main.run(()->{
                    view.stopReloading();
                    if(connected && !isGoingToPhotoselection.isLocked()){
                        controller.postIn(10, dialog::dismiss);
                        initMapView(controller);
                    }
                });
            });
        });

        view.setChoosePhotosClickListener(v -> {
            // Only the first click wins. The previous selection state is saved before the dialog
            // closes, and photo selection starts with a null store.
            if(isGoingToPhotoselection.tryLock()){
                UtilSelectionState.saveSelectionState(getContext(), getState().prevChoice());
                controller.postIn(10, dialog::dismiss);
                UtilPhoto.goToInstantPrintPhotoselection(getContext(), null);
            }
        });
    }

    private void initMapView(UIController controller){

        // These services are set only on the online path; getPriceView uses mArticleProvider, and
        // the bottom view is built with mXtciService.
        mXtciService = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();

        mArticleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

        final LocationFinderFactory locationFinderFactory = LocationFinderFactory.getInstance();
        locationFinderFactory.showDialog(controller,
                finder -> {
                    // As soon as the finder is ready, it is searched with a printer-location query
                    // built from the XTCI configuration.
                    LocationQuery query = LocationQuery.queryPrinters(controller.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction());
                    finder.search(query);
                },
                (result, cancelled) -> {
                    // Only cancellation is handled here. Choosing a store goes through the bottom
                    // view's button listener instead.
                    if (cancelled){
                        if (!onClickBackButton()){
                            // if onBackButton does not do anything, set the mainstart view
                            getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
                        }
                    }
                },
                R.string.locfinder_sizes_prices,
                R.string.st_tile_photos_instant_btn_search,
                createExtraBottomView(controller, locationFinderFactory));
    }

    @NonNull
    private AbsExtraBottomView createExtraBottomView(UIController controller, LocationFinderFactory locationFinderFactory)
    {
        return new AbsExtraBottomView(controller, mXtciService)
        {
            @Override
            public boolean showCloseButton()
            {
                // Whether the close button shows is read from a boolean resource.
                return getContext().getResources().getBoolean(R.bool.filial_finder_show_close_button);
            }

            @Override
            public String getButtonText()
            {
                return getContext().getString(R.string.st_tile_photos_instant_btn_select);
            }

            @Override
            public ExtraViewButtonClickListener getButtonClickListener()
            {
                return (view, item) -> {

                    // tryLock keeps a double tap from closing the finder twice or opening photo
                    // selection twice; the chosen store is passed on.
                    if(isGoingToPhotoselection.tryLock()){
                        locationFinderFactory.closeDialog();
                        UtilPhoto.goToInstantPrintPhotoselection(getContext(), item);
                    }
                };
            }

            @Override
            protected boolean hasExtraView()
            {
                return true;
            }

            @Override
            protected Task<View> getExtraStoreView(StoreLocation item, XTCIService xtcis)
            {
                // close keyboard
                UtilsAndroid.closeKeyboard(controller.getContext(), getWindowToken());
                // Returns null when no store is given or navigation has already begun. Otherwise
                // it loads the store's prices and builds the view on the main thread.
                if (item != null && !isGoingToPhotoselection.isLocked()) {
                    return UtilPhoto.getPrices(item, xtcis)
                            .whenDone(Exec.inMain(), result -> {
                                // If the main thread's interrupt flag is set, an Interrupted error
                                // is returned instead of a view.
                                if (Thread.currentThread().isInterrupted()) {
                                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                                }

                                // A failed price request still yields ok, carrying a "no prices"
                                // text view, so the finder shows a message instead of an error.
                                if (result.isOk()) {
                                    return Result.ok(getPriceView(result.get(), controller));
                                } else {
                                    return Result.ok(getNoPricesView());
                                }
                            });
                }
                return null;
            }
        };
    }


    /**
     * Returns true only for HTTP status 200; any other status or an IOException gives false. The
     * connection is always closed in finally, and connecting is limited to 1500 ms.
     */
    @NotInMain
    private boolean connectToInternet()
    {
        // check internet connection
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("http://www.google.com");
            urlc = (HttpURLConnection)
                    url.openConnection();
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                return true;
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }

        return false;
    }

    private View getPriceView(PricelistResponse pricelistResponse, UIController controller)
    {

        // A null response gives a null view, which the caller still wraps in Result.ok.
        if (pricelistResponse == null)
            return null;

        List<Article> articles = pricelistResponse.getContent().getArticles().getArticles();

        // keep only articles of supported print formats

        List<String> supportedPrintFormats = new ArrayList<>();
        // Keeps the part of each print type id after its first ':'. For example, "abc:def" gives
        // "def", and an id with no ':' gives indexOf -1 + 1 = 0, so the whole id is kept.
        for (PrintType printType : UIS_DFMPrintList.getSupportedPrintFormats(getContext()))
        {
            supportedPrintFormats.add(printType.getId().substring(printType.getId().indexOf(':') + 1));
        }

        List<Article> chosenArticles = new ArrayList<>();

        for (Article article : articles)
        {
            // Articles are kept in their original order, and only when the article type exactly
            // equals one of the supported format strings.
            if (supportedPrintFormats.contains(article.getType()))
            {
                chosenArticles.add(article);
            }
        }

        return new ViewInstantPrintCosts(controller.getContext(), chosenArticles, mArticleProvider);
    }

    private View getNoPricesView()
    {
        // A centered message with 20 dp of padding on every side.
        int padding = UIProperties.dipToPix(20);
        TextView text = new TextView(getContext());
        text.setText(R.string.locfinder_filial_has_no_prices);
        text.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padding, padding, padding, padding);

        return text;
    }

    @Override
    public void setup()
    {
        // clear view, init again
        removeAllViews();
        init();
    }

}
