/*
 * Builds the optional logo header shown on the start-screen choice page. getDecorLogo renders the
 * key-account menubar logo at the header height and falls back to a 1x1 bitmap on any failure.
 * addDecorViewToPageLayout uses the bitmap's width to detect an empty logo, inflates the header
 * layout and picks one of two variants depending on whether the layout has a customer-care text
 * line. In the customer-care variant, hotline contact data is read on a forked thread, and the
 * text and visibility changes are posted back through main.run.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineEmailDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlinePhoneDynamic;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import javax.annotation.Nullable;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class UtilProductsDecor
{
   /**
    * When true, an empty (1x1) logo suppresses the whole header, and addDecorViewToPageLayout
    * returns false.
    */
   private static boolean DONT_SHOW_HEADER_IF_LOGO_IS_EMPTY = true;

   /**
    * Return the decor logo as a bitmap
    */
   public static Bitmap getDecorLogo(ViewContext ctx)
   {
      Context context = ctx.getContext();
      try
      {
         // load the keyaccount menubar logo scaled to the header height
         AbsApplicationCewe application = (AbsApplicationCewe) context.getApplicationContext();
         ServiceProvider    sp          = ctx.getResources().getServiceProvider();
         Id                 refKeyacc   = sp.getKeyaccountLogo(ServiceProvider.LogoType.Menubar);

         // The logo's dimensions are read first; they only feed the height-based scaling below.
         Dimension bounds = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), application.getVFSPool(), refKeyacc, VFS.getCache(), false).get();

         int       targetHeight = context.getResources().getDimensionPixelSize(R.dimen.startscreen_list_header_height);
         Dimension headerSize   = Scale.scaleToMatchHeight(targetHeight).apply(bounds);

         // Any exception or error anywhere in this render chain lands in the catch below and
         // produces the fallback bitmap.
         AndroidBitmap bmp = (AndroidBitmap) BitmapLookAndFeelFactory
               .fitInside(AndroidGraphics.getInstance(), headerSize.getWidth(), headerSize.getHeight())
               .execute(application.getVFSPool(), refKeyacc, StandardBitmapLoader.EXACT)
               .getBitmap()
               .get();


         return bmp.unwrap();
      }
      catch (Throwable e)
      {
         Log.e(UtilProductsDecor.class, e);
      }

      // in any error case, return a 1x1 pixel bitmap
      return AndroidBitmap.create(1, 1).unwrap();
   }

   /**
    * Add a decor view to the layout.
    *
    * @return true if the header was added, false if the config disables the logo or the logo is empty
    */
   public static boolean addDecorViewToPageLayout(ViewContext ctx, ViewChoicePageLayout layout, @Nullable Runnable customerCareClicked)
   {
      Context context = ctx.getContext();

      if (!context.getResources().getBoolean(R.bool.startscreen_show_logo_on_teaser))
      {
         return false;
      }

      Bitmap  logoBitmap = getDecorLogo(ctx);
      // A width of 1 or less is the signature of the fallback bitmap, so a failed load counts as
      // an empty logo.
      boolean isEmptyLogo = logoBitmap.getWidth() <= 1;

      if (DONT_SHOW_HEADER_IF_LOGO_IS_EMPTY && isEmptyLogo)
      {
         return false;
      }


      ViewGroup layoutRoot = layout.getOuterContentFrame();

      // Inflating against the outer frame without attaching gives the view layout params of that
      // frame's type, which the old variant casts to FrameLayout.LayoutParams.
      View dynContainer = LayoutInflater.from(context).inflate(R.layout.startscreen_choice_products_decor, layoutRoot, false);

      DecorViewBinding viewRoot = new DecorViewBinding(dynContainer);

      // The layout resource itself chooses the variant: only a layout containing
      // customer_care_first_line gets the clickable customer-care header.
      if (viewRoot.customer_care_headline == null)
      {
         // old variant of the header: simply add a view
         main.run(() ->
         {
            viewRoot.image.setImageBitmap(logoBitmap);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dynContainer.getLayoutParams();

            layout.addDecorView(dynContainer, params);
         });
      }
      else
      {
         // new variant of the header: add a clickable customer care area
         main.run(() ->
         {
            viewRoot.client_area.setOnClickListener(v -> Runnables.runIfNotNull(customerCareClicked));
            viewRoot.image.setImageBitmap(logoBitmap);
            layout.getContent().addView(dynContainer);
         });

         // The hotline lookup runs on a thread forked into the caller's thread group, so this
         // method returns true before the second line is known.
         Forked.forkInto(Thread.currentThread().getThreadGroup(), () ->
         {
            UIController       cewe       = (UIController) UIController.getInstance(context);
            HotlineDynamic     hotlineDynamic = new HotlineDynamic(cewe);
            String             secondLine;
            boolean            hasPhone;

            // The first non-blank phone number wins. Only when there is none is the first
            // non-blank email address used, and the phone icon is added only for a number.
            Iterable<String> number = Collections.map(hotlineDynamic.getPhones(), HotlinePhoneDynamic::getNumber);
            String           phone  = Collections.first(number, UtilText::isNotBlank);
            if (phone != null)
            {
               secondLine = phone;
               hasPhone = true;
            }
            else
            {
               Iterable<String> address = Collections.map(hotlineDynamic.getEmails(), HotlineEmailDynamic::getAddress);
               secondLine = Collections.first(address, UtilText::isNotBlank);
               hasPhone = false;
            }

            // and let update/visibility of the UI on the main thread
            main.run(() ->
                     {
                        // With contact text, the second line is set. Without it, the whole header
                        // is hidden for an empty logo, which is reachable only when the flag at
                        // the top is false, or else just the clickable area becomes invisible
                        // while the logo keeps its space.
                        if (secondLine != null)
                        {
                           viewRoot.customer_care_second_line.setText(secondLine);
                           if (hasPhone)
                           {
                              // The phone icon is sized to 10 dp converted to pixels and placed at
                              // the start of the text.
                              Drawable icon = UtilDrawable.getSizedDrawable(context, R.drawable.ic_phone_white_48dp, UIProperties.dipToPix(10));
                              viewRoot.customer_care_second_line.setCompoundDrawables(icon, null, null, null);
                           }
                        }
                        else if (isEmptyLogo)
                        {
                           // if the logo is empty and the hotline is anyhow not configured, hide the header
                           dynContainer.setVisibility(View.GONE);
                        }
                        else
                        {
                           // the logo is not empty but the hotline is not configured.
                           // Then at least hide the clickable area from the customer care view
                           viewRoot.client_area.setVisibility(View.INVISIBLE);
                        }
                     }
            );
         });
      }

      // True means the header view was handed to the layout; in the customer-care variant the
      // forked update may still hide it later.
      return true;
   }

   // ----------------- BUTTER KNIFE ---------------------------------------------------------------------------
   static class DecorViewBinding
   {
      /**
       * Only image is required. The other three views are marked nullable so one binding class
       * serves both header layouts, and those absent from the inflated layout stay null.
       */
      @BindView(R.id.image)
      ImageView image;
      @BindView(R.id.client_area)
      @Nullable
      ViewGroup client_area;
      @BindView(R.id.customer_care_first_line)
      @Nullable
      TextView customer_care_headline;
      @BindView(R.id.customer_care_second_line)
      @Nullable
      TextView customer_care_second_line;

      public DecorViewBinding(View view)
      {
         ButterKnife.bind(this, view);
      }
   }
}
