/*
 * Opens the location finder dialog so the user can pick a store, and pre-searches stores from the
 * XTCI configuration; constructing the view only starts the dialog. When a store with a location
 * id is chosen, a forked thread records it as the user's last location on the service. If a cart
 * with properties exists, the same thread writes the id as the point-of-sale location and commits
 * the cart, then runs onSuccess on the main thread. Any other outcome runs onNoSelection on the
 * main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.Cart;

import java.io.IOException;

public class ViewMyAccountSelectFilial extends View {
    public ViewMyAccountSelectFilial(UIController controller, XTCIService service,
                                     Runnable onError, Runnable onSuccess, Runnable onNoSelection) {
        super(controller.getContext());

        LocationFinderFactory.getInstance().showDialog(controller,
                R.string.my_account_change_last_store_button_text,
                R.string.my_account_overview_change_last_shop,
                finder -> {
                    CWMXTCIService xtciMoudle = controller.getCEWE().getModule(CWMXTCIService.class);
                    LocationQuery query = LocationQuery.queryStores(xtciMoudle.getConfigurationAbstraction());
                    finder.search(query);
                }, (locationOptional, b) -> {

                    // The second callback argument must be false for the selection to count. When
                    // it is true, or when no store or id is present, the no-selection path runs.
                    if (locationOptional.isPresent() && locationOptional.get().getLocId() != null && !b) {
                        final int locId = locationOptional.get().getLocId().getValue();
                        // The service update and the cart commit run off the main thread; their
                        // outcomes return through main.run.
                        Forked.fork(() -> {
                            try {
                                service.updateUserLastLocationId(service.getLoginName(), locId);

                                Cart cart = controller.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
                                if (cart != null && cart.getProperties() != null) {
                                    TypedMap map = cart.getProperties();
                                    // The properties map is wrapped, given the new location id and
                                    // set back on the cart before commit.
                                    CEWECartProperties properties = new CEWECartProperties(map);
                                    properties.setPointOfSalesLocationId((long) locId);
                                    cart.setProperties(properties.getProperties());
                                    cart.commit();
                                }
                                main.run(onSuccess);
                            } catch (XTCIServiceException
                                    | XTCIException | IOException e) {
                                // Service and IO errors show the exception dialog on the main
                                // thread and then run onError if it is given; onSuccess is not
                                // run.
                                main.run(() -> {
                                    DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                                    if (onError != null) {
                                        onError.run();
                                    }
                                });
                            }
                        });
                    } else {
                        main.run(onNoSelection);
                    }

                });
    }
}
