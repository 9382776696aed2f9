// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

/** Moving a stack out of one slot into another container: the removal and the add that followed. */
public class MoveTransaction<T extends Transaction> implements Transaction {
    private final boolean succeeded;
    private final SlotTransaction removeTransaction;
    private final T addTransaction;

    public MoveTransaction(boolean succeeded, SlotTransaction removeTransaction, T addTransaction) {
        this.succeeded = succeeded;
        this.removeTransaction = removeTransaction;
        this.addTransaction = addTransaction;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    /** Whether the source slot changed (the destination is another container). */
    @Override
    public boolean wasSlotModified(short slot) {
        return removeTransaction.wasSlotModified(slot);
    }

    public SlotTransaction getRemoveTransaction() {
        return removeTransaction;
    }

    public T getAddTransaction() {
        return addTransaction;
    }
}
