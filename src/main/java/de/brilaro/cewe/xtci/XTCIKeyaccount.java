package de.brilaro.cewe.xtci;

/**
 * Keyaccounts the client addresses by name (test clients, developer tools).
 */
public enum XTCIKeyaccount {
    DE_MC(1),
    DE_SC_OFS(2);

    private final int id;

    XTCIKeyaccount(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
