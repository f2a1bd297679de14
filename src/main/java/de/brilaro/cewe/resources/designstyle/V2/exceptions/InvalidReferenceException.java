package de.brilaro.cewe.resources.designstyle.V2.exceptions;

public class InvalidReferenceException extends Exception {
}
