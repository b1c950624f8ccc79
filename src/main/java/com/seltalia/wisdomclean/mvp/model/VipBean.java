/*
 * Getter-only product list. VipActivity sends pid when paying and shows title and price as
 * strings, exactly as received.
 */
package com.seltalia.wisdomclean.mvp.model;

import java.util.List;

/**
 * The membership products on sale.
 */
public class VipBean {
    private List<ProductBean> products;

    public List<ProductBean> getProducts() {
        return products;
    }

    public static class ProductBean {
        private String pid;
        private String title;
        private String price;

        public String getPid() {
            return pid;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }
    }
}
