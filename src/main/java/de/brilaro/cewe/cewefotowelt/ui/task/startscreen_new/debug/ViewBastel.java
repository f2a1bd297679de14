/*
 * Builds a scrolling debug screen whose vertical column of buttons opens app screens, runs memory
 * and data-source experiments, and times workspace loading. The constructor creates every view and
 * wires the few buttons whose behaviour lives in this class. These are the bitmap allocation
 * button, the benchmark button and the trash-filling button. All other buttons get their behaviour
 * later, when the owner passes a Runnable to the matching setAction method. The benchmark runs
 * through a background Task, and the trash filler starts its own Thread, so neither blocks the UI
 * thread that handles clicks.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A ScrollView whose single child is a vertical LinearLayout, so the whole button column scrolls
 * when it is taller than the screen. Most button fields are plain Buttons with no listener until
 * the owner calls the setter for that button. Until then, tapping one of them does nothing.
 */
public class ViewBastel extends ScrollView {

    /**
     * Each of these button fields is assigned in the constructor before any setter can be reached,
     * so the setters never see a null field.
     */
    private Button mBtnStartScreen;
    private Button mBtnOldStartScreen;
    private Button mBtnExpressCheckout;
    private Button mBtnEditorPostcard;
    private Button mBtnEditorBook;
    private Button mBtnPrintCreative;
    private Button mBtnPoster;
    private Button mBtnWallDeco;
    private Button mBtnLicenses;
    private Button mBtnServiceDialog;
    private Button mBtnPhotodesk;
    private Button mBtnDFM;
    private Button mBtnLocFinder;
    private Button mBtnCart;
    private Button mBtnNewPostcardFPC52;
    private Button mBtnNewPostcardFPC53;
    private Button mBtnNewBook;
    private Button mBtnAutoGenerator;
    private Button mBtnPriceList;
    private Button mBtnDrawSettings;
    private Button mBtnCrashFuture;
    private Button mBtnLeakDetection;
    private Button mBtnNewCard;
    private Button mBtnCardDesignChooser;
    private Button mBtnNewCalendar;
    private Button mBtnAssistentManager;
    private Button mBtnPhotoscreen;
    private Button mBtnWorkspaceManager;
    /**
     * Shared by every instance and increased once per construction. Nothing in this class resets
     * it, so it counts every ViewBastel built while the class stays loaded.
     */
    private static int mViewCount = 0;
    private Button mNewViews;
    private Button mBtnNewAdventCalendar;
    private Button mBtnTestInternetDialog;
    private Button mBtnTestLocalChannelErrorDialog;

    public ViewBastel(final UIController controller) {
        super(controller.getContext());

        // Logs the controller's activity and context at error level on every construction, so each
        // new instance shows up in the log.
        LoggerFactory.getLogger(getClass()).error("######### {} {}", controller.getActivity(), controller.getContext());

        LinearLayout linearLayout = new LinearLayout(controller.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The post-increment compares the old value, so only the first instance ever built gets
        // this background colour. For example, the first construction reads 0, sets the colour and
        // leaves 1. The second reads 1 and keeps the default background.
        if (mViewCount++ == 0) {
            setBackgroundColor(0xff2a8e26);
        }
        TextView textView = new TextView(getContext());
        textView.setText("BastelStartScreen");
        linearLayout.addView(textView);

        mBtnStartScreen = new Button(getContext());
        mBtnStartScreen.setText("Startscreen");
        linearLayout.addView(mBtnStartScreen);

        mBtnOldStartScreen = new Button(getContext());
        mBtnOldStartScreen.setText("Old Startscreen");
        linearLayout.addView(mBtnOldStartScreen);

        mBtnExpressCheckout = new Button(getContext());
        mBtnExpressCheckout.setText("Express Checkout");
        linearLayout.addView(mBtnExpressCheckout);

        mBtnEditorPostcard = new Button(getContext());
        mBtnEditorPostcard.setText("Editor Postcard");
        // This LayoutParams object adds a 10 dip bottom margin, converted to pixels by
        // UIProperties.dipToPix, under the Editor Postcard button. Width fills the column and
        // height wraps the text.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.bottomMargin = UIProperties.dipToPix(10f);
        linearLayout.addView(mBtnEditorPostcard, param);

        mBtnEditorBook = new Button(getContext());
        mBtnEditorBook.setText("Editor Book");
        // Editor Book gets its own LayoutParams object instead of reusing param. Each child keeps
        // a reference to the object it was added with, so a later change to a shared object would
        // shift both buttons.
        LinearLayout.LayoutParams paramb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramb.bottomMargin = UIProperties.dipToPix(10f);
        linearLayout.addView(mBtnEditorBook, paramb);


        mBtnPrintCreative = new Button(getContext());
        mBtnPrintCreative.setText("Create Creative Print");
        linearLayout.addView(mBtnPrintCreative);

        mBtnPoster = new Button(getContext());
        mBtnPoster.setText("Create Poster 30x90PPP");
        linearLayout.addView(mBtnPoster);

        mBtnWallDeco = new Button(getContext());
        mBtnWallDeco.setText("Create WallDeco 30x90AGP");
        linearLayout.addView(mBtnWallDeco);

        mBtnPriceList = new Button(getContext());
        mBtnPriceList.setText("price list");
        // The explicit params match what a vertical LinearLayout assigns by default, which is full
        // width and wrapped height. The buttons added without params therefore lay out the same
        // way.
        linearLayout.addView(mBtnPriceList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBtnLicenses = new Button(getContext());
        mBtnLicenses.setText("show licenses");
        linearLayout.addView(mBtnLicenses, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBtnServiceDialog = new Button(getContext());
        mBtnServiceDialog.setText("Show Management CONSOLE");
        linearLayout.addView(mBtnServiceDialog);

        mBtnWorkspaceManager = new Button(getContext());
        mBtnWorkspaceManager.setText("Show Workspace Manager");
        linearLayout.addView(mBtnWorkspaceManager);


        mBtnAssistentManager = new Button(getContext());
        mBtnAssistentManager.setText("Show Assistent Manager - Calendar");
        linearLayout.addView(mBtnAssistentManager);


        mBtnPhotodesk = new Button(getContext());
        mBtnPhotodesk.setText("Fototisch");
        linearLayout.addView(mBtnPhotodesk);

        mBtnPhotoscreen = new Button(getContext());
        mBtnPhotoscreen.setText("New Photoscreen");
        linearLayout.addView(mBtnPhotoscreen);

        mBtnDFM = new Button(getContext());
        mBtnDFM.setText("DFM");
        linearLayout.addView(mBtnDFM);

        mBtnLocFinder = new Button(getContext());
        mBtnLocFinder.setText("Location Finder");
        linearLayout.addView(mBtnLocFinder);

        mBtnCart = new Button(getContext());
        mBtnCart.setText("Cart");
        linearLayout.addView(mBtnCart);

        mBtnNewPostcardFPC52 = new Button(getContext());
        mBtnNewPostcardFPC52.setText("New Postcard FPC52");
        linearLayout.addView(mBtnNewPostcardFPC52);

        mBtnNewPostcardFPC53 = new Button(getContext());
        mBtnNewPostcardFPC53.setText("New Postcard FPC53");
        linearLayout.addView(mBtnNewPostcardFPC53);

        mBtnNewBook = new Button(getContext());
        mBtnNewBook.setText("New Book");
        linearLayout.addView(mBtnNewBook);

        mBtnAutoGenerator = new Button(getContext());
        mBtnAutoGenerator.setText("AutoGenerator");
        linearLayout.addView(mBtnAutoGenerator);

        mBtnNewCalendar = new Button(getContext());
        mBtnNewCalendar.setText("Kalendar");
        linearLayout.addView(mBtnNewCalendar);
        // Buttons are visible when created, so this call changes nothing as written. Switching it
        // to GONE removes the button from the column without leaving a gap.
        mBtnNewCalendar.setVisibility(VISIBLE);


        mBtnDrawSettings = new Button(getContext());
        mBtnDrawSettings.setText("Drawing Settings");
        linearLayout.addView(mBtnDrawSettings);
        mBtnDrawSettings.setVisibility(VISIBLE);

        mBtnCrashFuture = new Button(getContext());
        mBtnCrashFuture.setText("Crash in Future");
        linearLayout.addView(mBtnCrashFuture);
        mBtnCrashFuture.setVisibility(VISIBLE);

        mBtnLeakDetection = new Button(getContext());
        mBtnLeakDetection.setText("detect leaks");
        linearLayout.addView(mBtnLeakDetection);

        mBtnNewCard = new Button(getContext());
        mBtnNewCard.setText("Create new greeting card");
        linearLayout.addView(mBtnNewCard);

        mBtnCardDesignChooser = new Button(getContext());
        mBtnCardDesignChooser.setText("Go to card design chooser");
        linearLayout.addView(mBtnCardDesignChooser);

        mBtnNewAdventCalendar = new Button(getContext());
        mBtnNewAdventCalendar.setText("Create new advent calendar");
        linearLayout.addView(mBtnNewAdventCalendar);


        // This button has no setter. Its only behaviour is the allocation listener attached just
        // below.
        mNewViews = new Button(getContext());
        mNewViews.setText("Mein Button");
        linearLayout.addView(mNewViews);

        // keeps the allocated bitmaps reachable to put pressure on memory
        final List mem = new LinkedList();
        // Each click allocates 100 bitmaps through SkiaGraphics and then 100 through
        // AndroidGraphics. Every bitmap stays in the captured mem list, so the held memory grows
        // with each click for as long as this view is alive.
        mNewViews.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 100; i++) {
                    try {
                        // Math.random() is in [0, 1), so the cast adds 0 to 99. Widths fall
                        // between 1000 and 1099 and heights between 100 and 199. For example,
                        // 0.537 gives a width of 1000 + 53 = 1053.
                        ImageBitmap bmp = SkiaGraphics.getInstance().createBitmap(1000 + (int) (Math.random() * 100), 100 + (int) (Math.random() * 100));
                        mem.add(bmp);
                    } catch (OutOfMemoryError ignored) {
                    }
                }


                for (int i = 0; i < 100; i++) {
                    try {
                        // Runs after the Skia loop has finished, so the Android bitmaps are
                        // requested while all Skia bitmaps from this and earlier clicks are still
                        // held.
                        AndroidBitmap bmp = AndroidGraphics.getInstance().createBitmap(1000 + (int) (Math.random() * 100), 100 + (int) (Math.random() * 100));
                        mem.add(bmp);
                    } catch (OutOfMemoryError ignored) {
                    }
                }


            }
        });

        // Two empty image views are placed below the button column, before the benchmark and
        // dialog buttons.
        ImageView imageView = new ImageView(getContext());
        linearLayout.addView(imageView);


        ImageView imageView2 = new ImageView(getContext());
        linearLayout.addView(imageView2);

        // A ScrollView accepts only one direct child, so everything goes inside linearLayout.
        // Buttons added after this call still appear because they join that same layout, which is
        // already attached.
        addView(linearLayout);

        Button benchmark = new Button(getContext());
        benchmark.setText("benchmark the Wiz");
        linearLayout.addView(benchmark);

        // Runs the benchmark on a background executor because runBenchmark blocks on await and
        // get. The lambda returns Result.none() because the task produces no value. Each click
        // starts an independent run.
        benchmark.setOnClickListener(v -> Task.create(Exec.inBackground(), () -> {
            runBenchmark(controller.getWorkspace());
            return Result.none();
        }));

        mBtnTestInternetDialog = new Button(getContext());
        mBtnTestInternetDialog.setText("Test Internet-Dialog");
        linearLayout.addView(mBtnTestInternetDialog);

        mBtnTestLocalChannelErrorDialog = new Button(getContext());
        mBtnTestLocalChannelErrorDialog.setText("Test local channel error dialog");
        linearLayout.addView(mBtnTestLocalChannelErrorDialog);

        Button fillWizWithTrash = new Button(getContext());
        fillWizWithTrash.setText("Fill wiz with trash");
        // The resources data source is looked up from the controller's CWMResources module at
        // click time, not when the view is built. The lookup itself runs on the UI thread; only
        // the simulation runs on the new thread.
        fillWizWithTrash.setOnClickListener(v -> fillWizResourcesWithTrash(controller.getCEWE().getModule(CWMResources.class).getFactory().getResources()));
        linearLayout.addView(fillWizWithTrash);
    }

    /**
     * Fills the wiz resources with trash content on a background thread.
     */
    private void fillWizResourcesWithTrash(final WIZDataSource ds) {

        // Starts a fresh Thread on every click, each with its own WizTrashSimulator over the same
        // data source. Several quick clicks therefore run several simulations at once.
        new Thread() {
            @Override
            public void run() {
                try {
                    WizTrashSimulator sim = new WizTrashSimulator(ds);
                    sim.simulateDLCManager();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }.start();

    }


    /**
     * Measures how long the wiz takes to load the index, the dto index and all projects.
     */
    private void runBenchmark(CWWorkspace workspace) {

        // Times three phases one after another with wall-clock milliseconds: loading the index,
        // listing its DTOs, and loading each project. Each phase logs its duration when it
        // finishes.
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.info("benchmarking wiz start");

        long start = System.currentTimeMillis();
        // await() blocks this background thread until the index load completes, and get() takes
        // the DataSource out of the returned result.
        DataSource index = workspace.getIndexAsync().await().get();
        logger.info("duration to load index {}", System.currentTimeMillis() - start);
        long start2 = System.currentTimeMillis();
        // Lists the DTOs found under an empty Id created from the index's own id. The number of
        // entries returned sets how many projects the third phase loads.
        List<DTO> objects = DS.list(index, Id.createEmpty(index.getId())).get();
        logger.info("duration to load dto index {}", System.currentTimeMillis() - start2);

        long start3 = System.currentTimeMillis();

        // Projects load one at a time in list order, so the measured time is the sum of the
        // sequential loads with no overlap.
        for (DTO object : objects) {
            // The project key passed to load is the last segment of each DTO's DTId.
            workspace.load(object.get(DTId.class, null).getLastSegment()).assertOk();
        }

        long duration = System.currentTimeMillis() - start3;
        // The average uses integer division of milliseconds. For example, 7 projects loaded in
        // 2000 ms log 285. An empty list logs 0 instead of dividing by zero.
        logger.info("duration to load {} projects took {} in avg", objects.size(), objects.isEmpty() ? 0 : duration / objects.size());
        logger.info("benchmarking wiz end");

    }

    /**
     * A View holds one OnClickListener, so calling any setter again replaces the earlier action
     * rather than adding a second one. Android delivers clicks on the main thread, so r runs
     * there.
     */
    public void setActionLeakDetection(final Runnable r) {
        mBtnLeakDetection.setOnClickListener(v -> r.run());
    }

    /**
     * Same pattern as the other setters: the anonymous listener only forwards the click to the
     * stored Runnable, ignoring which view was clicked.
     */
    public void setActionShowServiceDialog(final Runnable r) {
        mBtnServiceDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionWorkspace(final Runnable r) {
        mBtnWorkspaceManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionAssistent(final Runnable r) {
        mBtnAssistentManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionPhotodesk(final Runnable r) {
        mBtnPhotodesk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionDFM(final Runnable r) {
        mBtnDFM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionLocFinder(final Runnable r) {
        mBtnLocFinder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionCart(final Runnable r) {
        mBtnCart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * Wires the Editor Postcard button, which is the button given the extra bottom margin in the
     * constructor.
     */
    public void setActionEditorPostcard(final Runnable r) {
        mBtnEditorPostcard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionEditorBook(final Runnable r) {
        mBtnEditorBook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }


    public void setActionStartScreen(final Runnable r) {
        mBtnStartScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionOldStartScreen(final Runnable r) {
        mBtnOldStartScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewPostcard52(final Runnable r) {
        mBtnNewPostcardFPC52.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewPostcard53(final Runnable r) {
        mBtnNewPostcardFPC53.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewBook(final Runnable r) {
        mBtnNewBook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionAutoGenerator(final Runnable r) {
        mBtnAutoGenerator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewCalendar(final Runnable r) {
        mBtnNewCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * Wires the price list button, added with explicit full-width params in the constructor.
     */
    public void setActionPriceList(final Runnable r) {
        mBtnPriceList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionLicenses(final Runnable r) {
        mBtnLicenses.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionExpressCheckout(final Runnable r) {
        mBtnExpressCheckout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * Any exception thrown by r passes straight out of onClick, because this listener does not
     * catch it.
     */
    public void setActionCrashFuture(final Runnable r) {
        mBtnCrashFuture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionPoster(final Runnable r) {
        mBtnPoster.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionWallDeco(final Runnable r) {
        mBtnWallDeco.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionPrintCreative(final Runnable r) {
        mBtnPrintCreative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewPhotoscreen(final Runnable r) {
        mBtnPhotoscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * Wires the Drawing Settings button, which the constructor explicitly marks visible.
     */
    public void setActionDrawingSettings(final Runnable r) {
        mBtnDrawSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionGoToCardDesignChooser(final Runnable r) {
        mBtnCardDesignChooser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewCard(final Runnable r) {
        mBtnNewCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionNewAdventCalendar(final Runnable r) {
        mBtnNewAdventCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void setActionTestInternetDialog(final Runnable r) {
        mBtnTestInternetDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    /**
     * The last of the setters, for the button placed just above the trash-filling button. It
     * follows the same forwarding pattern under a different parameter name.
     */
    public void setActionTestLocalChannelErrorDialog(final Runnable runnable) {
        mBtnTestLocalChannelErrorDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable.run();
            }
        });
    }
}
