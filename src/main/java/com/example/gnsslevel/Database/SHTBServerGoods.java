package com.example.gnsslevel.Database;

/**
 * One row of the server's goods list (id, name, price), as shown in BuyGoodsActivity and passed
 * on to WorkActivity.getPayInfo.
 */
public class SHTBServerGoods {
    private String id;
    private String name;
    private double price;

    public SHTBServerGoods(String id, String name, double price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}
