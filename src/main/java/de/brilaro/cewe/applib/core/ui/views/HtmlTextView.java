/*
 * Shows HTML-formatted text by parsing it off the main thread. Each setText call made outside
 * measurement blanks the view and starts a parser thread, which waits for the previous one,
 * converts the markup with WDYHtml and posts the result back through post. The mMeasuring flag
 * lets setText calls made during measuring, and the final apply, pass straight to the superclass.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class HtmlTextView extends AppCompatTextView
{
    /**
     * Parent group for every parser thread this view starts, created under the constructing
     * thread's group.
     */
    ThreadGroup mThreads;

    /**
     * True while measuring or while a parsed result is applied; setText then passes text directly
     * to the superclass instead of starting another parse.
     */
    boolean mMeasuring = false;


    public HtmlTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "HtmlTextView");
    }

    public HtmlTextView(Context context)
    {
        this(context, null);
    }


    public HtmlTextView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mMeasuring = true;
        try
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        finally
        {
            mMeasuring = false;
        }

    }

    @Override
    public boolean post(Runnable action)
    {
        main.run(action); // in any case, we want to assure, that we are running on the main thread here
        // Always reports the action as accepted, because it is handed to main.run rather than to
        // the view's own queue.
        return true;
    }



    @Override
    public synchronized void setText(final CharSequence text, final TextView.BufferType type)
    {
        if (mMeasuring)
        {
            super.setText(text, type);
            return;
        }


        // Blanks the view at once, so old content is not shown while the new markup parses.
        super.setText("", type);
        // The tag holds the most recently started parser thread. Joining on it keeps results in
        // call order: for setText A then B, B's thread waits for A's thread, so A's result is
        // posted first.
        Thread lastThread = (Thread) getTag(R.id.html_text_view_parser);
        final Thread currentThread = new Thread(mThreads, () ->
        {
            if (lastThread != null)
            {
                try
                {
                    lastThread.join();
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait drops this text without parsing or applying it.
                    return;
                }
            }
            // Null text gives a null Spanned, which clears the view when applied.
            Spanned spanned = text != null ? WDYHtml.fromHtml(text.toString(), 63, null, new CustomTagHandler()) : null;
            post(() -> {
                // Raising the flag routes any call back into this setText during the apply
                // straight to the superclass.
                mMeasuring = true;
                try
                {
                    super.setText(spanned, TextView.BufferType.SPANNABLE);
                    requestLayout();
                }
                finally
                {
                    mMeasuring = false;
                }


            });

        });
        // Recorded before starting, so the next setText call chains on this thread.
        setTag(R.id.html_text_view_parser, currentThread);
        currentThread.start();
    }

}
