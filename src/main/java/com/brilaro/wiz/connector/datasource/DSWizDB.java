package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.relational.WizDBTransaction;

/**
 * Abstraction of a WIZTransaction giving the relational view of the transaction's data.
 */
public interface DSWizDB {
    WizDBTransaction getTransaction();
}
