package com.brilaro.wiz;

public enum VisitResult {
    Continue,
    Stop
}
