package de.brilaro.cewe.resources.designstyle.V2.exceptions;

public class InvalidLengthException extends Exception {
}
