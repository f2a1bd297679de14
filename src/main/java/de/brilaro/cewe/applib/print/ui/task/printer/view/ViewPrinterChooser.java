/*
 * Vertical layout that hosts a scrolling list of printer rows backed by one DFMListAdapter,
 * created on first use and reused afterwards. Callers pass discovered printers through
 * setAdapterData and read a tapped entry back with getPrinter using the same position. Click
 * handling is attached through setOnItemClickListener.
 */
package de.brilaro.cewe.applib.print.ui.task.printer.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brilaro.dnssd.DNSSD_Info;

import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.printer.adapter.DFMListAdapter;

import java.util.List;

/**
 * Shows the list of available printers to choose from.
 */
public class ViewPrinterChooser extends LinearLayout
{

    private MVW_ScrollListVert<DFMListAdapter> mScrollList;
    private Context                        mContext;
    private DFMListAdapter                 mAdapter;

    public ViewPrinterChooser(Context context, List<DNSSD_Info> printers) {
        super(context);
        mContext = context;

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background));
        setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding of 60 raw pixels on each side and no vertical padding.
        setPadding(60,0,60,0);

        mScrollList = new MVW_ScrollListVert<DFMListAdapter>(mContext);
        mScrollList.setChildrenClickable(true);
        mScrollList.setPaddingBetweenChildreen(10);

        mScrollList.setGravity(Gravity.FILL);
        // This listener ignores clicks; real handling is registered later through
        // setOnItemClickListener on the same handler.
        mScrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener()
        {

            @Override
            public void onClicked(View v, int index) {
                // do nothing
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The list is filled with the initial printers before it is attached to this layout.
        setAdapterData(printers);
        addView(mScrollList, lp);
    }

    /**
     * This sets the printers to show and refreshes the list.
     */
    public void setAdapterData(List<DNSSD_Info> printers) {
        // The adapter is built once. Later calls swap its backing list, set it on the scroll list
        // again and notify it, so one adapter instance serves every update.
        if (mAdapter == null) {
            mAdapter = new DFMListAdapter(mContext, printers);
        } else {
            mAdapter.setModel(printers);
        }
        mScrollList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Gets the printer at the specified position.
     */
    public DNSSD_Info getPrinter(int position) {
        // The position indexes the list most recently passed to setAdapterData.
        return mAdapter.getItem(position);
    }

    /**
     * This sets the on item click listener
     */
    public void setOnItemClickListener(MCSHClicked.MCSHClickedListener listener) {
        // Child clicks are switched on again, and the listener is registered through the same
        // handler the constructor used.
        mScrollList.setChildrenClickable(true);
        mScrollList.getClickedHandler().registerListner(listener);
    }

}
