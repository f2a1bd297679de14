package de.brilaro.property;

/**
 * Implemented by every auto implemented object; the capitalised name keeps it apart from contract
 * methods.
 */
public interface AutoPropertiesProxy {
    Properties.Runtime GetRuntime();
}
