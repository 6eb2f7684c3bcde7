/*
 * Groups Diagnose.Item price entries into five category lists, each item holding a code, title,
 * fee and description.
 */
package com.telvitra.kongdoctor.bean;

import java.util.ArrayList;

public class Diagnose {
    public ArrayList<Item> 空调拆装机;
    public ArrayList<Item> 备品配件;
    public ArrayList<Item> 服务费;
    public ArrayList<Item> 清洗保养;
    public ArrayList<Item> 材料;

    public static class Item {
        public String code;
        public String title;
        /**
         * OrderItem.getTotal_fee adds these fee values to build an order total.
         */
        public float fee;
        public String desc;
    }
}
