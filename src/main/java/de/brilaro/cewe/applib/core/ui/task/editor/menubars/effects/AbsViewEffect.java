package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsGenView;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.PropertyWrite;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The settings of an effect as sliders: one for each number the effect's settings define (with
 * its range), labelled with the setting's name. Moving a slider sets the value and reports the
 * change, so the preview follows.
 */
public abstract class AbsViewEffect extends AbsGenView<FilterSettings> {

	/** Steps of a slider over the setting's range. */
	static final int STEPS = 200;

	protected AbsViewEffect(Context context) {
		super(context);
	}

	@Override
	protected void onModelSet(FilterSettings model) {
		for (Class<?> itf : model.getClass().getInterfaces()) {
			if (!FilterSettings.class.isAssignableFrom(itf)) {
				continue;
			}
			Method[] methods = itf.getMethods();
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method m : methods) {
				DefineFloat def = m.getAnnotation(DefineFloat.class);
				if (def != null && m.getParameterCount() == 0 && PropertyWrite.class.isAssignableFrom(m.getReturnType())) {
					addSlider(model, m, def);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addSlider(FilterSettings model, Method m, DefineFloat def) {
		final PropertyWrite<Float> p;
		try {
			p = (PropertyWrite<Float>) m.invoke(model);
		} catch (Exception e) {
			return;
		}
		final float min = def.min() == -Float.MAX_VALUE ? 0 : def.min();
		final float max = def.max() == Float.MAX_VALUE ? 100 : def.max();
		TextView label = new TextView(getContext());
		label.setText(m.getName());
		label.setTextColor(0xFFFFFFFF);
		addView(label);
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(STEPS);
		Float v = p.get();
		bar.setProgress(Math.round(((v == null ? def.value() : v) - min) / (max - min) * STEPS));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				try {
					p.set(min + (max - min) * progress / STEPS);
				} catch (Exception e) {
					return;
				}
				notifySettingsChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		addView(bar);
	}
}
