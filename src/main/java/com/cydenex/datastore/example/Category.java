/*
 * Maps a category to the categories table and to JSON, with a generated long key and a lazily
 * loaded foreign collection of items. The identity methods report the key and its column name, so
 * generic resource code can address a category by its category_id attribute.
 */
package com.cydenex.datastore.example;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

import java.util.Date;

/**
 * The example's category, holding a foreign collection of items.
 */
@DatabaseTable(tableName = "categories")
public class Category extends Model<Category, Long> implements Identity<Long>
{
    /**
     * Used as column name, JSON key and the request attribute read by CategoryServerResource.
     */
    public static final String ID_FIELD_NAME = "category_id";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    @SerializedName(ID_FIELD_NAME)
    @Expose
    private long categoryId;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    @Expose
    private String name;

    /**
     * With eager false, ORMLite loads the items from the database only when the collection is
     * used.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName("items")
    @Expose
    private ForeignCollection<Item> items;

    /**
     * Dates are stored as text in this format; the creation date may be null, but the
     * last-modified date must be set before a row is written.
     */
    @DatabaseField(columnName = "createddate", canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("createddate")
    @Expose
    private Date createdDate;

    @DatabaseField(columnName = "lastmoddate", canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("lastmoddate")
    @Expose
    private Date lastModifiedDate;

    @Override
    public Long getIdentity() {
        // Autoboxes the primitive key, so a category not yet created reports 0.
        return categoryId;
    }

    @Override
    public String getIdentityAttribute() {
        return ID_FIELD_NAME;
    }
}
