/*
 * Adds an SMB/CIFS share source whose login asks the user for host, user and password in a dialog
 * and checks them against DataSourceSmb. The login task runs in the background and blocks on a
 * future that the dialog completes from its buttons. While the server answers
 * AuthenticationDenied, the dialog is shown again with the last entries. The dialog's search
 * button opens a second dialog that getHostAddress fills by probing addresses 1 to 254 of each
 * local IPv4 network on a 64-thread pool, adding resolved names as hosts answer. Picking a name
 * writes it into the host field, and dismissing the search dialog cancels the scan's future.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.net.UtilNetwork;
import de.brilaro.vfs.smb.ds.DataSourceSmb;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Err;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSLogout;

public class SourceSmb extends BaseSource<DataSourceSmb> {
    public static final String ID = "SourceSmb";

    public SourceSmb() {
        super("cifs", R.string.vfs_smb, R.drawable.vfs_smb);
    }

    @Override
    public Task<None> loginInternal(ContextProvider ctx) {
        // The provider is cast to UIController, so login fails with a ClassCastException for any
        // other provider type.
        final UIController ctrl = (UIController) ctx;

        // Runs in the background because each round blocks on the dialog's future.
        return Task.create(Exec.inBackground(), new Callable<Result<None, ? extends Err<?>>>() {
            @Override
            public Result<None, ? extends Err<?>> call() {
                // shows the dialog again as long as the authentication is denied,
                // until the user cancels or the login succeeds
                String user = "";
                String pwd = "";
                String host = "";
                Result<None, DSErr> errResult = null;
                // Each round opens the dialog with the previous round's entries, so after a denied
                // login the user only has to correct the fields; the first round starts empty.
                do {
                    ViewCifsInfos cifsInfos = null;
                    try {
                        // Blocks until a dialog button completes the future; any failure while
                        // waiting ends the login with that error.
                        cifsInfos = showDialog(ctrl.getContext(), host, user, pwd).get();
                    } catch (Exception e) {
                        LoggerFactory.getLogger(getClass()).warn("failed to dialog", e);
                        return Result.err(DSErr.auto(e));
                    }

                    // Close completes the future with null, which ends the login with an
                    // Interrupted async error.
                    if (cifsInfos == null) {
                        return Result.err(DSErr.auto(new Err.ErrException( new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
                    }

                    user = cifsInfos.getUser();
                    pwd = cifsInfos.getPwd();
                    host = cifsInfos.getHost();
                    // Final copies, because the transaction lambda below captures them.
                    final String finalHost = host;
                    final String finalUser = user;
                    final String finalPwd = pwd;
                    Result<None, DSErr> tmpResult = getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
                        if (transaction.getAbstraction(DSAuthenticationServer.class).isOk()) {
                            // Empty user or password text is passed as null rather than as an
                            // empty string.
                            Result<None, DSErr> simpleErrResult = (transaction.getAbstraction(DSAuthenticationServer.class))
                                    .get().updateAuthentication(finalHost, finalUser.isEmpty() ? null : finalUser, finalPwd.isEmpty() ? null : finalPwd, true);
                            if (simpleErrResult.isOk()) {
                                return Result.none();
                            } else {
                                return Result.err(simpleErrResult.getErr());
                            }
                        } else {
                            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                        }
                    });
                    if (tmpResult.isOk()) {
                        return Result.none();
                    }
                    // Only AuthenticationDenied repeats the dialog; any other error, including a
                    // missing authentication abstraction, leaves the loop and is returned.
                    errResult = tmpResult;
                } while (errResult.getErr().getType() == DSErr.DSErrType.AuthenticationDenied);
                return Result.err(errResult.getErr());
            }
        });
    }

    /**
     * Returns at once with a future: Close sets it to null and Okay sets it to the filled form
     * view. The dialog is not cancelable, so it closes through these buttons.
     */
    private ListenableFuture<ViewCifsInfos> showDialog(Context context, String host, String user, String pwd) {
        SettableFuture<ViewCifsInfos> viewCifsInfosSettableFuture = SettableFuture.create();
        final SettableFuture<ViewCifsInfos> future = viewCifsInfosSettableFuture;
        // The view and dialog are built inside the posted runnable because loginInternal calls
        // this method from a background thread.
        UIProperties.postIfNeeded(new Runnable() {
            @Override
            public void run() {
                final ViewCifsInfos contentView = new ViewCifsInfos(context, host, user, pwd);
                Dlg.buildContent(context)
                        .setContent(contentView)
                        .setTitle(TextRes.from(R.string.pb_cifs_dialog_title))
                        .addButton(TextRes.from(R.string.button_close), new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                future.set(null);
                            }
                        })
                        .addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                // The form view itself is returned, and loginInternal reads its
                                // fields after the dialog is gone.
                                future.set(contentView);
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        });
        return viewCifsInfosSettableFuture;
    }

    /**
     * Three-row form for host (with a search button), user and password; the constructor pre-fills
     * each field and the getters return the current text.
     */
    class ViewCifsInfos extends TableLayout {
        private EditText mEtUser;
        private EditText mEtPwd;
        private EditText mEtHost;

        public ViewCifsInfos(final Context context, String host, String user, String pwd) {
            super(context);
            final int pad = UIProperties.GetPadding();
            setPadding(pad, pad, pad, pad);
            setOrientation(TableLayout.VERTICAL);
            setMinimumWidth(UIProperties.dipToPix(350));
            // hostname
            TableRow tr1 = new TableRow(context);
            TextView tvhost = new TextView(context);
            tvhost.setText(R.string.pb_cifs_dialog_host);
            tr1.addView(tvhost, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            mEtHost = new EditText(context,null,R.attr.editTextStyle);
            mEtHost.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEtHost.setText(host);
            tr1.addView(mEtHost, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));

            ImageButton imgBtnSearch = new ImageButton(context);
            imgBtnSearch.setImageResource(R.drawable.global_ic_action_search);
            // Starts the host search for this form; its checked exceptions are only printed, and
            // the form stays as it is.
            imgBtnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        searchHosts(context, ViewCifsInfos.this);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            });
            tr1.addView(imgBtnSearch, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            addView(tr1, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            // username
            TableRow tr2 = new TableRow(context);
            TextView tvuser = new TextView(context);
            tvuser.setText(R.string.pb_cifs_dialog_user);
            tr2.addView(tvuser, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            mEtUser = new EditText(context);
            mEtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEtUser.setText(user);
            tr2.addView(mEtUser, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            addView(tr2, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            // password
            TableRow tr3 = new TableRow(context);
            TextView tvpwd = new TextView(context);
            tvpwd.setText(R.string.pb_cifs_dialog_pwd);
            tr3.addView(tvpwd, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            mEtPwd = new EditText(context);
            // The password variation hides the typed characters.
            mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEtPwd.setText(pwd);
            tr3.addView(mEtPwd, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            addView(tr3, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Called by the search dialog when a found host is picked.
         */
        public void setHost(String hostname) {
            mEtHost.setText(hostname);
        }

        public String getHost() {
            return mEtHost.getText().toString();
        }

        public String getUser() {
            return mEtUser.getText().toString();
        }

        public String getPwd() {
            return mEtPwd.getText().toString();
        }
    }

    /**
     * Builds the search dialog around a list whose footer shows a progress bar while the scan
     * runs. It then starts getHostAddress with the list's adapter and wires item selection and
     * dismissal.
     */
    private void searchHosts(final Context mContext, final ViewCifsInfos cifsInfos) throws SocketException, ExecutionException, InterruptedException, UnknownHostException {
        // getView is overridden so each row spans the full width of the list.
        final ArrayAdapter<String> adp = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return v;
            }
        };
        ProgressBar pb = new ProgressBar(mContext);
        ListView lv = new ListView(mContext);
        // The progress bar footer stays at the end of the list until the scan future completes.
        lv.addFooterView(pb);
        lv.setAdapter(adp);

        int width = UIProperties.dipToPix(300);
        int height = UIProperties.dipToPix(200);
        FrameLayout frame = new FrameLayout(mContext);
        frame.setMinimumWidth(UIProperties.dipToPix(300));
        frame.setMinimumHeight(UIProperties.dipToPix(200));
        frame.addView(lv, new FrameLayout.LayoutParams(width, height));
        final de.brilaro.android.core.ui.dialogs.Dialog dlg
                = Dlg.buildContent(mContext).setTitle(R.string.pb_cifs_dialog_search_hosts).setContent(frame)
                .addButtonCancel(new OnClickListener() {
                    @Override
                    public void onClick(de.brilaro.android.core.ui.dialogs.Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create().show();
        // Clicking a name copies it into the host field of the login form and closes the search
        // dialog; null entries are ignored.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                          // User clicked on a host...
                                          // insert it into the cifsInfos-Dialog

                                          String host = (String) parent.getItemAtPosition(position);
                                          if (host == null)
                                              return;

                                          cifsInfos.setHost(host);
                                          dlg.dismiss();
                                      }
                                  }

        );

        // Names reach the adapter while the scan runs; the future only reports when the whole scan
        // has ended.
        final ListenableFuture<List<String>> future = getHostAddress(adp);
        future.addCallback(new PostFutureCallback<List<String>>() {
            @Override
            protected void onCompleted(List<String> strings) {
                // On completion the progress footer is removed. When no host was found, a single
                // no-hosts message row is added and clicks are turned off, so the message cannot
                // be copied into the host field.
                lv.removeFooterView(pb);
                if (strings.size() == 0) {
                    lv.setOnItemClickListener(null);
                    adp.add(mContext.getString(R.string.pb_cifs_dialog_no_hosts));
                }
            }
        });
        // Any dismissal, by Cancel or by picking a host, cancels the scan future.
        dlg.setOnDismissListener(new Dialog.ListenerOnDismiss() {
            @Override
            public void onDismiss(de.brilaro.android.core.ui.dialogs.Dialog dialog, boolean canceled) {
                future.cancel(true);
            }
        });
    }

    private ListenableFuture<List<String>> getHostAddress(final ArrayAdapter<String> adp) throws ExecutionException, SocketException {
        return GCD.submit("", () -> {
                // Creates a threadpool with 64 threads
                final ExecutorService pool = Executors.newFixedThreadPool(64);
                // The addresses of this device; only IPv4 ones are scanned below.
                final List<String> ips = UtilNetwork.getIPAddresses(true);
                final ArrayList<Future<ArrayList<String>>> futures = new ArrayList<Future<ArrayList<String>>>();
                for (String ip : ips) {
                    if (ip.contains(":"))
                        continue; // IPV6 not supported

                    // Scan local network only!
                    String myip = ip.substring(0, ip.lastIndexOf('.'));
                    for (int i = 1; i < 255; i++) {
                        final String host = myip + "." + i;
                        // One probe per address, so each IPv4 interface queues 254 tasks, which
                        // run at most 64 at a time.
                        Future<ArrayList<String>> longRunningTaskFuture = pool.submit(new java.util.concurrent.Callable<ArrayList<String>>() {
                            @Override
                            public ArrayList<String> call() {

                                // Each probe uses its own new DataSourceSmb and tries a login to
                                // the host with null user and password.
                                Result<Boolean, DSErr> errResult = new DataSourceSmb().execute(DataSource.IsolationLevel.None, transaction -> {
                                    if (transaction.getAbstraction(DSAuthenticationServer.class).isOk()) {
                                        Result<None, DSErr> simpleErrResult = (transaction.getAbstraction(DSAuthenticationServer.class))
                                                .get().updateAuthentication(host, null, null, true);
                                        if (simpleErrResult.isOk()) {
                                            return Result.ok(Boolean.TRUE);
                                        } else {
                                            return Result.err(simpleErrResult.getErr());
                                        }
                                    } else {
                                        return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                                    }
                                });

                                if (errResult.isOk() || errResult.getErr().getType() == DSErr.DSErrType.AuthenticationDenied) {
                                    // Use the host, if it completed successfully or if the authentication was denied
                                    ArrayList<String> hosts = new ArrayList<String>(1);
                                    hosts.add("smb://" + host + "/");

                                    // Resolves the name on the pool thread, then posts the adapter
                                    // update to the main looper because the adapter backs a
                                    // ListView.
                                    final List<String> r = getHostname(hosts);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adp.addAll(r);
                                        }
                                    });
                                    return hosts;
                                }
                                return new ArrayList<String>(0);
                            }
                        });
                        futures.add(longRunningTaskFuture);
                    }
                }

                List<String> allhosts = new ArrayList<String>();
                // Waits for the probes in submission order, so the result lists hosts by address
                // order and not by completion time.
                for (Future<ArrayList<String>> fut : futures)    //wait for all tasks to finish
                {
                    try {
                        Log.d("cifs", "### cifs: get result ");
                        allhosts.addAll(fut.get());
                    } catch (InterruptedException e) {
                        Log.d("cifs", "### cifs: InterruptedException!");
                        e.printStackTrace();
                        for (Future<ArrayList<String>> fut2 : futures) {
                            fut2.cancel(true);
                        }
                        break;
                    }
                }

                // Lets tasks that are still running finish but accepts no new ones.
                pool.shutdown();

                Log.d("cifs", "### cifs: shutdown ");

                return allhosts;
        });
    }


    private List<String> getHostname(ArrayList<String> hosts) {
        List<String> hostname = new ArrayList<>(hosts.size());

        for (String host : hosts) {
            String ip = host.substring(host.indexOf("smb://") + 6, host.lastIndexOf("/"));
            InetAddress host_addr = null;
            try {
                host_addr = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                continue;
            }
            hostname.add(host_addr.getHostName());
        }
        return hostname;
    }


    @Override
    public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner settingsOwner) {
        return new BaseViewSettings(ctx, this, settingsOwner);
    }

    @Override
    public Task<None> logoutInternal(ContextProvider ctx) {
        // After the shared logout hook, the data source's DSLogout abstraction is called only when
        // it is available; an error is logged and the result is wrapped in a Task.
        Common.onSourceLogout(ctx, getDataSource());
        return Task.create(getDataSource().execute(DataSource.IsolationLevel.None,
                transaction -> transaction.getAbstraction(DSLogout.class).ifOk(DSLogout::logout)).logErr());
    }


    @Override
    protected DataSourceSmb createDataSource() {
        return new DataSourceSmb();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 7;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }
}
