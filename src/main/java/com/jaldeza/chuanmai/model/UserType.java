/*
 * The two account kinds that User.initWith chooses between from its type key.
 */
package com.jaldeza.chuanmai.model;

public enum UserType {
    INDIVIDUAL,
    COMPANY
}
