package de.brilaro.athentech;

public final class R {

}
