package de.brilaro.cewe.xtci.model;

public class ShipmentMethodFee {
}
