package de.brilaro.slf4jandroidlogback;

public final class R {
}
