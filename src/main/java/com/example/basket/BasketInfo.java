/*
 * Holds one scan reply parsed by Gson: error flag and text, current cell and mode, last item's
 * name, message, and the cell's goods.
 */
package com.example.basket;

import java.util.ArrayList;

// ответ сервиса 1С на сканирование, Gson заполняет его из json
public class BasketInfo {
    public boolean error;
    public String errordesc;

    public int cell; // номер ячейки (корзины)
    public int mode;
    public String mode_name;

    public String name; // наименование товара
    public String message;

    public ArrayList<BasketListItem> list; // товары в ячейке
}
