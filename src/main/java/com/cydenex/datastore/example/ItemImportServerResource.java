/*
 * Turns each CSV row into a new Item, with the name in the first cell and the quantity in the
 * second.
 */
package com.cydenex.datastore.example;

import com.cydenex.datastore.resource.ImportDataObjectServerResource;

import java.sql.SQLException;

/**
 * Imports items from CSV rows of name and quantity.
 */
public class ItemImportServerResource extends ImportDataObjectServerResource<Item, Long>
{
    @Override
    protected Class<Item> getResourceType() {
        return Item.class;
    }

    @Override
    protected Long getId() {
        // An import addresses no single item, so there is no id.
        return null;
    }

    @Override
    protected void processLine(String[] line) throws SQLException {
        // A row with fewer than two cells throws ArrayIndexOutOfBoundsException; a non-integer
        // quantity throws NumberFormatException.
        new Item(line[0], Integer.parseInt(line[1])).create(getConnectionSource());
    }
}
