/*
 * Maps an item to the items table and to JSON: a generated long key, a name, a quantity, a foreign
 * category reference, a picture path and dates stored as text. The identity methods expose the key
 * and its column name for generic resource code, and the two-argument constructor serves the CSV
 * importer.
 */
package com.cydenex.datastore.example;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.BlobDatabaseField;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

import java.util.Date;

/**
 * The example's item: a foreign category, a counter for atomic updates and a picture blob stored
 * as a file under the webapp.
 */
@DatabaseTable(tableName = "items")
public class Item extends Model<Item, Long> implements Identity<Long>
{
    public static final String ID_FIELD_NAME = "item_id";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    @SerializedName(ID_FIELD_NAME)
    @Expose
    private long itemId;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    @Expose
    private String name;

    @DatabaseField(columnName = "quantity")
    @SerializedName("quantity")
    @Expose
    private int quantity;

    /**
     * Stored as the category's key in column category_id but serialized under "category"; by
     * ORMLite's default a read fills only the key of the foreign object.
     */
    @DatabaseField(columnName = "category_id", foreign = true)
    @SerializedName("category")
    @Expose
    private Category category;

    /**
     * Stored as a plain string column; BlobDatabaseField with base URI /pictures/ marks it for the
     * store's blob handling.
     */
    @DatabaseField(columnName = "picture")
    @BlobDatabaseField(baseURI = "/pictures/")
    @SerializedName("picture")
    @Expose
    private String picture;

    @DatabaseField(columnName = "createddate", canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("createddate")
    @Expose
    private Date createdDate;

    @DatabaseField(columnName = "lastmoddate", canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("lastmoddate")
    @Expose
    private Date lastModifiedDate;

    /**
     * ORMLite and Gson need a no-argument constructor to build instances reflectively.
     */
    public Item() { }

    /**
     * Leaves the key at 0, so the generated id is assigned on create.
     */
    public Item(String name, int quantity) {
        this.name = name;
        this.quantity = quantity;
    }

    @Override
    public Long getIdentity() {
        return itemId;
    }

    @Override
    public String getIdentityAttribute() {
        return ID_FIELD_NAME;
    }
}
