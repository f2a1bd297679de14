package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

/**
 * What the user does with a project of the cart.
 */
public interface ProjectActionCallback {
    void onQuantityChange(ModelProject project, int quantity);

    void onOrderRemove(ModelProject project);

    void onOrderEdit(ModelProject project);

    void onProjectDuplicate(ModelProject project);

    void onAddRecipient(ModelProject project);
}
