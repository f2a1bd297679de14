package de.brilaro.vfs;

/**
 * Create, read, update (write) and delete in one abstraction.
 */
public interface OperationCRUD extends OperationCreate, OperationStreamRead, OperationStreamWrite, OperationDelete {
}
