package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

/*
 * Abstract class for UIS that represent some info
 */
public abstract class AbsUISInfo<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {
	/**
     * View holding the displayed content.
	 */
	private LayoutFrame mViewContent;


	/**
	 * The base title is the hotline string. Subclasses may call setupActionBar again with their
	 * own title after this constructor returns.
	 */
	public AbsUISInfo(UICtrl controller) throws SwitchingException {
		super(controller, "info");
		setupActionBar(controller, R.string.nav_hotline);
		mViewContent = new LayoutFrame(mContext);
		addView(mViewContent);
	}

	// Shared part of setting up the action bar for the info sub-views of this UIS
	protected void setupActionBar(UICtrl controller, int title) {
		// Set Custom Action Bar
		UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
		// set text
		Log.w(this.getClass(), "Setting ActionBarCustomViewTitle from AbsUISInfo! (Title: " + getRString(R.string.nav_hotline) + ")");
		// The up action goes through dispatchBackButtonClick, so subclasses that override back
		// handling treat up the same way.
		actionbarConfigurator.setHierarchyUpAction(title, new StandardActionbarConfigurator.OnMenuItemClicked() {
			@Override
			public void onMenuItemClicked(MenuItem menuItem) {
				AbsUISInfo.this.dispatchBackButtonClick();
			}
		});
		Log.w(this.getClass(), "Setting ActionBarCustomView from AbsUISInfo! (No title)");
		// Custom view without logos, respected in the layout
		actionbarConfigurator.setCustomView(ViewActionbarCustomSC.createWithoutLogos(controller));
		actionbarConfigurator.setRespectInLayout(true);
		// apply() comes last so the title, custom view and layout flag take effect together.
		actionbarConfigurator.apply();
	}

	// Let the internal layout fill the whole width and height from 0/top to size/size
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// The size comes from the controller, not from the l/r/b bounds passed in. Only the top
		// offset t is used.
		int w = ((UIController)mController).getWidth();
		int h = ((UIController)mController).getHeight();
		// The frame is assigned only in the constructor, so null here means it has not been
		// created yet.
		if (mViewContent != null) {
			mViewContent.layout(0, t, w, h);
		}
	}

	// Let the internal layout fill the whole available width and height
	@Override
	public void onMeasure(int widthMS, int heightMS) {
		if (mViewContent != null) {
			// The parent's measure specs are passed to the content frame unchanged.
			mViewContent.measure(widthMS, heightMS);
		}
	}

    /**
     * Shows the given view as content, filling the content area.
     */
	public void setContentView(View view) {
		mViewContent.switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT), false);
	}

	@Override
	protected void release() {
		super.release();
	}

	public FutureManager getFutureManager() {
		return ((UIController)mController).getFutureManager();
	}

	/**
	 * Writes html to the public Downloads directory as <app>_<subject>.html, with spaces turned
	 * into underscores. It then opens a share chooser with that file attached and the rendered
	 * html as text. For example, app "My App" and subject "Legal notice" give
	 * "My_App_Legal_notice.html". Every failure ends in a long toast; nothing is thrown to the
	 * caller.
	 */
	static void sendHtml(Context context, String html, String subject) {
		try {
			// Null or empty html shows a toast, and no file or intent is created.
			if (html==null || html.isEmpty()) {
				Toast.makeText(context, "Error: No content available", Toast.LENGTH_LONG).show();
				return;		// no content to be sent
			}
			File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The mkdirs result is ignored. The existence check below decides whether to go on.
			downloadDir.mkdirs();
			if (!downloadDir.exists()) {
				Toast.makeText(context, "Error: Download directory is not accessible", Toast.LENGTH_LONG).show();
				return;	// no download directory exists
			}
			// The application context must be an AbsApplicationCewe. A failed cast, or a null
			// subject on the next line, lands in the outer catch.
			String appName = context.getString(((AbsApplicationCewe)(context.getApplicationContext())).getAppNameResource());
			File dataFile = new File(downloadDir, appName.replace(' ', '_') + "_" + subject.replace(' ', '_') + ".html");
			try {
				UtilText.writeUTF(dataFile, html);
			} catch (IOException e) {
				LoggerFactory.getLogger(AbsUISInfo.class).error("failed to write", e);
				Toast.makeText(context, "Error: Download directory not writeable", Toast.LENGTH_LONG).show();
				return;	  // no write access
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			// The recipient list is empty, so the user chooses the address.
			intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{});
			intent.putExtra(Intent.EXTRA_SUBJECT, appName + " " + subject);
			intent.putExtra(Intent.EXTRA_TEXT   , WDYHtml.fromHtml(html, 63, null, new CustomTagHandler()));
			// The authority is the package name plus ".provider". It must match a FileProvider
			// declared for this app, otherwise getUriForFile throws.
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider",dataFile));
			// This lets the chosen app read the content URI of the attached file.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(intent, null));
		} catch (Exception e) {
			LoggerFactory.getLogger(AbsUISInfo.class).warn("failed to open intent", e);
			Toast.makeText(context, "Error: Intent impossible: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Nothing to release before a state change.
	 *
	 * @param target the target to run for the state change
	 * @return always false
	 */
	@Override
	protected boolean releasePriorStateChange(Runnable target) {
		return false;
	}
}
