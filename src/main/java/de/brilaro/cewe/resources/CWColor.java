package de.brilaro.cewe.resources;

public class CWColor {
}
