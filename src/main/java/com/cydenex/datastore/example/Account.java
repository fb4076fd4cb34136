package com.cydenex.datastore.example;

import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.security.User;

/**
 * The example's user, as configured by credentials/user[@type] in datastore.xml.
 */
@DatabaseTable(tableName = "accounts")
public class Account extends User {
}
