package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.core.i18n.Money;

/**
 * A step of a product assistant: the step's content above a bar with the button that goes on
 * (to {@link #nextView}); up and back go to the step before ({@link #goBackToPriorUIState}).
 * The choices made so far travel from step to step in the settings.
 */
public abstract class AbsUISAssistent<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {

	/**
	 * A choice an assistant step offers (a paper, a cover ...): its id, its price, the order it is
	 * preferred in and whether it is chosen.
	 */
	public static class AssistentItem {
		private final String mId;
		private final Money mMoney;
		private int mSelectionOrder = Integer.MAX_VALUE;
		private boolean mSelected;

		public AssistentItem(String id, Money money) {
			mId = id;
			mMoney = money;
		}

		public String getId() {
			return mId;
		}

		public Money getMoney() {
			return mMoney;
		}

		/** Lower comes first when the best candidate is chosen. */
		public int getSelectionOrder() {
			return mSelectionOrder;
		}

		public void setSelectionOrder(int selectionOrder) {
			mSelectionOrder = selectionOrder;
		}

		public boolean isSelected() {
			return mSelected;
		}

		public void setSelected(boolean selected) {
			mSelected = selected;
		}
	}

	protected InfoAssistent mSettings;
	private final LinearLayout mRoot;
	private final FrameLayout mContent;
	private final Button mNext;

	/**
	 * @param structuredAction whether the step shows its own bar with the next button; without it
	 *                         the step goes on from its content alone (e.g. by choosing an item)
	 */
	public AbsUISAssistent(UICtrl controller, InfoAssistent settings, boolean structuredAction) throws SwitchingException {
		super(controller, "assistent", new View[0]);
		mSettings = settings;
		mRoot = new LinearLayout(getContext());
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mContent = new FrameLayout(getContext());
		mRoot.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		mNext = new Button(getContext());
		mNext.setText(R.string.assistant_next);
		mNext.setOnClickListener(this::nextView);
		if (structuredAction) {
			LinearLayout bar = new LinearLayout(getContext());
			bar.setGravity(Gravity.END);
			bar.addView(mNext);
			mRoot.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		addView(mRoot);
		getController().getActionbarConfigurator().clear()
				.setTitle(getContext().getString(getResIdActionBar()))
				.setHierarchyUpAction(item -> goBackToPriorUIState())
				.apply();
		createContentView();
	}

	/** Builds the step's content and hands it to {@link #setContentView}. */
	protected abstract void createContentView();

	protected void setContentView(View view) {
		mContent.removeAllViews();
		mContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Goes on to the next step with the choice of this one. */
	protected abstract void nextView(View view);

	/** The title of the step in the action bar. */
	protected abstract int getResIdActionBar();

	/** The step's place in the assistant's timeline, from 1. */
	public abstract int getTimelineProgress();

	/** Whether the step shows the product's price beside its content. */
	protected boolean isPriceInformationVisible() {
		return true;
	}

	protected void goBackToPriorUIState() {
		mController.switchToPriorState(UIStates.UIDirection.Backward);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		goBackToPriorUIState();
		return true;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mRoot.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mRoot.layout(left, top, right, bottom);
	}
}
