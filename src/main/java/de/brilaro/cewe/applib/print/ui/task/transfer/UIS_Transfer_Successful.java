/*
 * Closing UI state after a transfer: it shows a success view on the light background and offers a
 * button that switches forward to the project's start state. Each time the state appears, it asks
 * HelperUIDFM to restore the device's Wi-Fi. Back and the action bar's up action both leave the
 * state backwards. Layout and measurement are passed straight to the single success view.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer;

import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.transfer.view.ViewTransferSuccessful;
import de.brilaro.core.log.Log;
import de.brilaro.dfm.HelperUIDFM;

public class UIS_Transfer_Successful<UICtrl extends UIController<?>,Activity extends WDYActivity> extends AbsUIS<UICtrl,Activity>
{
    ViewTransferSuccessful mView;

    public UIS_Transfer_Successful(UICtrl controller,String tag,View... inflate) throws SwitchingException
    {
        super(controller,tag, inflate);

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
        mView = new ViewTransferSuccessful(controller);
        addView(mView);

        setActionbarTitle(getContext().getResources().getString(R.string.pn_msg_success_title));

        mView.setStartScreenButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start screen is entered with the forward direction rather than by going back
                // up.
                ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, (UIController) mController);
            }
        });
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        // Runs on every appearance, not only the first, and passes null for both of the last two
        // arguments.
        HelperUIDFM.restoreWifi(getContext(), null, null);
    }
    private void setActionbarTitle(String title){
        Log.w(this.getClass(), "Setting ActionBarCustomViewTitle from UIS_Transfer_Successful! (Title: " + title + ")");
        // Clears the action bar configuration before setting the title and up action.
        getActionbarConfigurator().clear()
                .setHierarchyUpAction(title, new StandardActionbarConfigurator.OnMenuItemClicked()
                {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem) {
                        goBackUpAction();
                    }
                })
                .apply();
    }
    @Override
    public boolean dispatchBackButtonClick() {
        // Unlike the download state, back leaves directly without a confirmation dialog and
        // reports the event as handled.
        goBackUpAction();
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mView.layout(left,top,right,bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mView.measure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }
}
