package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The orders of a cart and the cart's properties (address, delivery, payment ...).
 */
public class Cart {
    private final List<Order> mOrders = new ArrayList<>();
    private TypedMap mProperties;
    private File mFile;

    public Cart() {
        mProperties = TypedMap.copy(TypedMap.loadOrCreate(new File("")));
    }

    /**
     * The cart kept in the given file (its properties) and the file "&lt;name&gt;.orders" beside it (one order a
     * line: id, content id, count, tab-separated); missing files give an empty cart bound to them.
     */
    public static Cart loadOrCreate(File file) throws IOException {
        Cart cart = new Cart();
        cart.mFile = file;
        cart.mProperties = TypedMap.loadOrCreate(file);
        File orders = ordersFile(file);
        if (orders.isFile()) {
            for (String line : Files.readAllLines(orders.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length == 3) {
                    cart.mOrders.add(new Order(Long.parseLong(f[0]), f[1], Integer.parseInt(f[2])));
                }
            }
        }
        return cart;
    }

    private static File ordersFile(File file) {
        return new File(file.getPath() + ".orders");
    }

    /**
     * Writes the orders and properties to the cart's files; a copy (not bound to a file) keeps them in memory.
     */
    public synchronized void commit() throws IOException {
        if (mFile == null) {
            return;
        }
        mProperties.commit();
        StringBuilder sb = new StringBuilder();
        for (Order o : new ArrayList<>(mOrders)) {
            sb.append(o.getId()).append('\t').append(o.getContentId()).append('\t').append(o.getCount()).append('\n');
        }
        Files.write(ordersFile(mFile).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A copy with its own order list and properties.
     */
    public Cart(Cart other) {
        for (Order o : other.mOrders) {
            mOrders.add(new Order(o));
        }
        mProperties = TypedMap.copy(other.mProperties);
    }

    /**
     * The live list of orders.
     */
    public List<Order> getOrders() {
        return mOrders;
    }

    public void setOrders(List<Order> orders) {
        mOrders.clear();
        mOrders.addAll(orders);
    }

    public TypedMap getProperties() {
        return mProperties;
    }

    public void setProperties(TypedMap properties) {
        mProperties = properties;
    }

    @Override
    public String toString() {
        return "Cart(" + mOrders + ")";
    }
}
