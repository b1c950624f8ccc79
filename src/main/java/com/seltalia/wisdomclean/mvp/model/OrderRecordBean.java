/*
 * Read side of the order list reply; only getters exist, so the fields are set by whatever
 * deserialises it. agreement is null when nothing is signed, and records may be null as well as
 * empty.
 */
package com.seltalia.wisdomclean.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * The order list: the paid orders and, when one is signed, the auto-renew agreement.
 */
public class OrderRecordBean {
    private AgreementDTO agreement;
    private List<RecordsBean> records;

    public AgreementDTO getAgreement() {
        return agreement;
    }

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String title;
        private String time;
        private String balance;
        private String orderid;

        public String getTitle() {
            return title;
        }

        public String getTime() {
            return time;
        }

        public String getBalance() {
            return balance;
        }

        public String getOrderid() {
            return orderid;
        }
    }

    /**
     * Serializable so it can travel in a Bundle; ManageOrderActivity reads it back with
     * getSerializable under the key "agreement".
     */
    public static class AgreementDTO implements Serializable {
        private String title;
        private String amount;
        private String signTime;
        private String nextTime;

        public String getTitle() {
            return title;
        }

        public String getAmount() {
            return amount;
        }

        public String getSignTime() {
            return signTime;
        }

        public String getNextTime() {
            return nextTime;
        }
    }
}
