/*
 * Hosts the settings panel for one image effect inside a black, padded frame. createContent takes
 * the effect's FilterSettings, maps its filter id to an EffectType and builds the matching effect
 * view. It binds the settings as that view's model and switches the frame to show it. Each change
 * the user makes in the view is sent to the IEffectBarGenericFrameLayout set through setListener,
 * carrying the changed settings. Some effect types share one view class, and a type without a view
 * makes createContent throw.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsGenView;
import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * A special Layout (frame layout) class to switch between different views/ effect view representation or rather their
 * associated generic views (AbsGenView). This class provides also the functionality
 * to connect/associate (attach) the model/effect properties/settings and the changes made to the proper settings
 * View to it (MVC). The main purpose is to exchange the right view to the specified layout.
 */
public class GenericFrameLayout extends LayoutFrame {
	/**
	 * Receiver for panel events; in this class only onChangeProperties is called, once per
	 * settings change reported by the current effect view.
	 */
	public interface IEffectBarGenericFrameLayout {
		void onChangeProperties(FilterSettings newProperties);

		void onChangeFooterToSelectColor(View viewTouch);

		void onInvalidate();
	}

	/**
	 * Only the BoostUp view receives this controller.
	 */
	private RecentColorController mRecentColorController;
	private IEffectBarGenericFrameLayout mListener;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public GenericFrameLayout(Context context,
																		RecentColorController recentColorController) {
		super(context);
		mRecentColorController = recentColorController;
		// Opaque black in ARGB: alpha 0xff, red, green and blue 0.
		setBackgroundColor(0xff000000);
		final int padding = UIProperties.GetPadding();
		setPadding(padding, padding, padding, padding);
	}

	public void createContent(FilterSettings newProperties) {
		// The filter id stored in the settings, not a separate argument, decides which view is
		// built.
		final String effectId = newProperties.filterId().get();

		// Every case passes wrap-content layout params and false to switchView, so the views
		// differ only in their class.
		switch (EffectType.fromString(effectId)) {
			case WeightedGrayscale:
				switchView(
						attach(new ViewEffectWeightedGrayscale(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case Grayscale:
				switchView(
						attach(new ViewEffectGrayscale(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case WhiteBalance:
				switchView(
						attach(new ViewEffectWhiteBalance(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case Sepia:
				switchView(
						attach(new ViewEffectSepia(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			// SepiaNew reuses the Sepia view; the two types differ only in the settings passed in.
			case SepiaNew:
				switchView(
						attach(new ViewEffectSepia(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case TuneImage:
				switchView(
						attach(new ViewEffectTuneImage(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			// BoostUp is the only case whose view is built with the recent-colour controller.
			case BoostUp:
				switchView(
						attach(new ViewEffectBoostUp(getContext(), mRecentColorController), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case Vignette:
				switchView(
						attach(new ViewEffectVignette(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case VignetteNew:
				switchView(
						attach(new ViewEffectVignette(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			// The three PerfectlyClear variants share one view and differ only in their settings.
			case PerfectlyClearDefault:
			case PerfectlyClearFixDark:
			case PerfectlyClearFixTint:
				switchView(
						attach(new ViewEffectPerfectClear(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case Hue:
				switchView(
						attach(new ViewEffectHue(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			case FilmStrip:
				switchView(
						attach(new ViewEffectFilmStrip(getContext()), newProperties),
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
						false);
				break;
			// Types without a case here, such as the border types, throw InternalError naming the
			// filter id.
			default:
				throw new InternalError("unsupported " + effectId);
		}
	}

	/**
	 * The change listener is registered before the model is set. Each reported change calls
	 * mListener directly, so setListener must run before the user edits the view.
	 */
	private View attach(AbsViewEffect view, FilterSettings model) {
		view.setListenerSettingsChanged(new AbsGenView.ListenerSettingsChanged<FilterSettings>() {
			@Override public void onSettingsChanged(FilterSettings model) {
				mListener.onChangeProperties(model);
			}
		});
		view.setModel(model);
		return view;
	}

	/**
	 * Replaces any earlier listener; the views already attached call whichever listener is current
	 * when a change is reported.
	 */
	public void setListener(IEffectBarGenericFrameLayout listener) {
		mListener = listener;
	}
}
