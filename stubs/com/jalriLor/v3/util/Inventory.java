package com.jalriLor.v3.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the Play billing helper (see IabHelper): the purchases owned.
 */
public class Inventory {

    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
