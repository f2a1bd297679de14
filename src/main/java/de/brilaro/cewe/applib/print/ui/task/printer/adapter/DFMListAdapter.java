/*
 * Adapts a list of DNSSD_Info entries for a list widget, showing each as a ViewPrinterRow labelled
 * with its "desc" info value. Item ids equal positions. After setModel swaps the list, the caller
 * has to notify observers, as ViewPrinterChooser does.
 */
package de.brilaro.cewe.applib.print.ui.task.printer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilaro.dnssd.DNSSD_Info;

import de.brilaro.cewe.applib.print.ui.task.printer.view.ViewPrinterRow;

import java.util.List;

/**
 * Backes the list which shows all available printers
 */
public class DFMListAdapter extends BaseAdapter
{
    private Context          mContext;
    private List<DNSSD_Info> mDfms;

    public DFMListAdapter(Context context, List<DNSSD_Info> printers) {
        mContext = context;
        mDfms = printers;
    }

    @Override
    public int getCount() {
        return mDfms.size();
    }

    @Override
    public DNSSD_Info getItem(int position) {
        return mDfms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.out.println("getView " + position + " " + convertView);
        ViewPrinterRow entry;
        View result;

        // A new row stores itself as its own tag, so a recycled convertView gives back its
        // ViewPrinterRow through getTag; convertView is expected to be a row this adapter created.
        if (convertView == null) {
            entry = new ViewPrinterRow(mContext);
            entry.setTag(entry);
            result = entry;
        } else {
            entry = (ViewPrinterRow) convertView.getTag();
            result = convertView;
        }

        DNSSD_Info archive = mDfms.get(position);
        // A null entry leaves the text unchanged, so a recycled row keeps its earlier label.
        if (archive != null) {
            entry.setText(archive.getInfo("desc"));
        }

        return result;
    }

    public void setModel(List<DNSSD_Info> model) {
        mDfms = model;
    }
}
