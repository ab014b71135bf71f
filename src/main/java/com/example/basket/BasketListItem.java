/*
 * One goods row; the service sends the count as a string.
 */
package com.example.basket;

// строка списка товаров: код, наименование, количество
public class BasketListItem {
    public String id;
    public String name;
    public String count;
}
